/*
 * Runs one image pick and hands the result to PickerBuilder.current, the static builder that
 * start() sets. It reads the pick type from the intent and checks the matching permission: camera
 * for the camera, read storage otherwise. Once the permission is held, it launches the system
 * camera or gallery intent. The reply, either a content Uri or a bitmap in the "data" extra, is
 * copied into a new JPEG-named file in the cache directory, and that file's Uri goes to the image
 * listener. A refused permission calls the refused listener instead, and every path ends with
 * finish().
 */
package com.drarerex.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drarerex.frame.provider.helper.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs one pick for PickerBuilder: asks for the permission, opens the gallery or the camera and
 * copies the image to a file in the cache, whose Uri goes to the builder's listener.
 */
public class PickerActivity extends Activity {

    static final String EXTRA_TYPE = "picker_type";
    private static final String TAG = "PickerActivity";
    private static final int REQUEST_PERMISSION = 1;
    private static final int REQUEST_IMAGE = 2;

    private int type;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra means gallery. Any value other than SELECT_FROM_CAMERA is also treated
        // as gallery by permission() and openPicker().
        type = getIntent().getIntExtra(EXTRA_TYPE, PickerBuilder.SELECT_FROM_GALLERY);
        // Each read of the static builder is null-checked. With no builder, the status bar keeps
        // its colour and no listener is called.
        final PickerBuilder builder = PickerBuilder.current;
        // A colorResId of 0 means no colour was set, since 0 is never a valid resource id.
        if (builder != null && builder.colorResId != 0) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, builder.colorResId));
        }
        // On recreation, the permission request or picker started by the first instance is still
        // pending, and its result comes back to this instance. Starting again here would open a
        // second one.
        if (savedInstanceState != null) {
            return;
        }
        final String permission = permission();
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            openPicker();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISSION);
        }
    }

    private String permission() {
        return type == PickerBuilder.SELECT_FROM_CAMERA ? Manifest.permission.CAMERA : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private void openPicker() {
        final Intent intent = type == PickerBuilder.SELECT_FROM_CAMERA
                ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // If no installed app can handle the intent, the activity closes without calling any
        // listener.
        if (intent.resolveActivity(getPackageManager()) == null) {
            finish();
            return;
        }
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because exactly one permission is requested. An empty
        // array, from an interrupted request, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openPicker();
            return;
        }
        final PickerBuilder builder = PickerBuilder.current;
        if (builder != null && builder.onPermissionRefusedListener != null) {
            builder.onPermissionRefusedListener.onPermissionRefused();
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final PickerBuilder builder = PickerBuilder.current;
        // A cancel, another request code, a null intent or a missing builder all skip the callback
        // and go straight to finish().
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK && data != null && builder != null) {
            try {
                final Uri imageUri = copyToCache(data);
                if (imageUri != null && builder.onImageReceivedListener != null) {
                    builder.onImageReceivedListener.onImageReceived(imageUri);
                }
            } catch (IOException e) {
                // Read or write failures are logged and swallowed, and the listener receives
                // nothing.
                Logger.e(TAG, "onActivityResult: cannot read the image", e);
            }
        }
        finish();
    }

    @Nullable
    private Uri copyToCache(Intent data) throws IOException {
        // The millisecond timestamp gives each pick its own file name.
        final File file = new File(getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // A content Uri is copied byte for byte. Only when there is none does the method fall
            // back to the Bitmap in the "data" extra, which it compresses as JPEG at quality 90 of
            // 100.
            if (data.getData() != null) {
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    if (in == null) {
                        // Returning null makes onActivityResult skip the listener.
                        return null;
                    }
                    final byte[] buffer = new byte[8192];
                    // read returns -1 at end of stream, and with a non-empty buffer it returns at
                    // least one byte otherwise, so the loop ends only when the input is exhausted.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            } else if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                // Neither a Uri nor a Bitmap extra came back, so there is nothing to copy.
                return null;
            }
        }
        return Uri.fromFile(file);
    }
}
