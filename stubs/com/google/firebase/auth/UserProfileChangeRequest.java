package com.google.firebase.auth;

import android.net.Uri;

/**
 * Stand-in for com.google.firebase.auth.UserProfileChangeRequest (Firebase Auth, not served): a
 * new display name and photo for the user.
 */
public class UserProfileChangeRequest {

    /**
     * Unlike Firebase's class, which offers public getDisplayName and getPhotoUri, this stub keeps
     * both fields package-private and has no getters.
     */
    final String displayName;
    final Uri photoUri;

    private UserProfileChangeRequest(String displayName, Uri photoUri) {
        this.displayName = displayName;
        this.photoUri = photoUri;
    }

    public static class Builder {
        private String displayName;
        private Uri photoUri;

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setPhotoUri(Uri photoUri) {
            this.photoUri = photoUri;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(displayName, photoUri);
        }
    }
}
