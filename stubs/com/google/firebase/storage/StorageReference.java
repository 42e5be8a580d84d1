package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.internal.AppScoped;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.google.firebase.storage.StorageReference (Cloud Storage for Firebase, not
 * served): a path in the bucket; putFile copies the file there, getDownloadUrl gives its URI.
 */
public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        List<String> keys = new ArrayList<>();
        if (!path.isEmpty()) keys.add(path);
        for (String key : pathString.split("/")) if (!key.isEmpty()) keys.add(key);
        return new StorageReference(storage, String.join("/", keys));
    }

    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        File target = storage.file(path);
        try {
            Object app = AppScoped.currentApplication();
            target.getParentFile().mkdirs();
            try (InputStream in = app instanceof Context
                    ? ((Context) app).getContentResolver().openInputStream(uri)
                    : Files.newInputStream(new File(uri.getPath()).toPath())) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            long size = target.length();
            // The task is finished before it is returned, so listeners fire at once, unlike
            // Firebase, whose upload runs in the background.
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(this, metadata, size)));
        } catch (Exception e) {
            return new UploadTask(Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN,
                    "An unknown error occurred, please check the HTTP result code and inner exception for server response.", e)));
        }
    }

    public Task<Uri> getDownloadUrl() {
        File file = storage.file(path);
        if (!file.isFile())
            return Tasks.forException(new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND,
                    "Object does not exist at location.", null));
        return Tasks.forResult(Uri.fromFile(file));
    }
}
