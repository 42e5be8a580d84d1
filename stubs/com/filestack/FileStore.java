package com.filestack;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the Filestack stand-in (stubs/; the SDK is not served and the service is online): the
 * stored files of this process, in a folder of the temporary directory, by handle.
 */
public final class FileStore {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, File> FILES = new ConcurrentHashMap<>();
    private static File folder;

    private FileStore() {
    }

    /** Keeps a copy of the file under a new handle. */
    public static synchronized String store(File source) throws IOException {
        if (!source.isFile()) throw new IOException("File not found: " + source);
        if (folder == null) folder = Files.createTempDirectory("filestack").toFile();
        StringBuilder handle = new StringBuilder();
        for (int i = 0; i < 20; i++) handle.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        File copy = new File(folder, handle.toString());
        Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        FILES.put(handle.toString(), copy);
        return handle.toString();
    }

    /** Keeps a copy of a stored file under a new handle. */
    public static String copy(String handle) throws IOException {
        File file = FILES.get(handle);
        if (file == null) throw new IOException("No file with handle " + handle);
        return store(file);
    }
}
