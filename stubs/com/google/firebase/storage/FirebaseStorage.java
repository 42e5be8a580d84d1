package com.google.firebase.storage;

import com.google.firebase.internal.AppScoped;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for com.google.firebase.storage.FirebaseStorage (Cloud Storage for Firebase, not
 * served): the running app's bucket, a folder of this machine's temporary directory; a stored
 * file's download URL is its file: URI.
 */
public class FirebaseStorage {

    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static FirebaseStorage getInstance() {
        return AppScoped.get(FirebaseStorage.class, () -> {
            try {
                return new FirebaseStorage(Files.createTempDirectory("firebase-storage").toFile());
            } catch (IOException e) {
                throw new IllegalStateException("No folder for the storage stand-in", e);
            }
        });
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }

    File file(String path) {
        return new File(root, path);
    }
}
