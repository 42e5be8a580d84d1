package com.filestack;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for com.filestack.Client (Filestack Java SDK, not served; the service is online): an
 * upload keeps a copy of the local file and answers with its new handle.
 */
public class Client {

    private final Config config;

    public Client(Config config) {
        this.config = config;
    }

    public FileLink upload(String path, boolean wait, StorageOptions options) throws IOException {
        return new FileLink(config, FileStore.store(new File(path)));
    }
}
