package com.drarerex.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.ColorRes;

/**
 * Lets the user pick an image from the gallery (type 0) or take one with the camera (type 1).
 * The image arrives as a file Uri; a refused permission is reported instead.
 */
public class PickerBuilder {

    public static final int SELECT_FROM_GALLERY = 0;
    public static final int SELECT_FROM_CAMERA = 1;

    /** The builder of the picker that runs; PickerActivity reports to it. */
    static PickerBuilder current;

    private final Activity activity;
    private final int type;
    @ColorRes
    int colorResId;
    OnImageReceivedListener onImageReceivedListener;
    OnPermissionRefusedListener onPermissionRefusedListener;

    public PickerBuilder(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    public PickerBuilder setOnImageReceivedListener(OnImageReceivedListener onImageReceivedListener) {
        this.onImageReceivedListener = onImageReceivedListener;
        return this;
    }

    /** The colour of the picker's status bar. */
    public PickerBuilder setColor(@ColorRes int colorResId) {
        this.colorResId = colorResId;
        return this;
    }

    public PickerBuilder setOnPermissionRefusedListener(OnPermissionRefusedListener onPermissionRefusedListener) {
        this.onPermissionRefusedListener = onPermissionRefusedListener;
        return this;
    }

    public void start() {
        current = this;
        activity.startActivity(new Intent(activity, PickerActivity.class)
                .putExtra(PickerActivity.EXTRA_TYPE, type));
    }

    public interface OnImageReceivedListener {
        void onImageReceived(Uri imageUri);
    }

    public interface OnPermissionRefusedListener {
        void onPermissionRefused();
    }
}
