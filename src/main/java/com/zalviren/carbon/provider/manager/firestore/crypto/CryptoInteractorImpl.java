/*
 * Passes each CryptoInteractor call straight to one CryptoAesClient that is created with the
 * interactor and kept for its lifetime. The text and associated data go through unchanged.
 */
package com.zalviren.carbon.provider.manager.firestore.crypto;

import android.content.Context;

import com.drarerex.frame.provider.manager.crypto.CryptoAesClient;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * Gets the AES client that chat texts go through ready.
 */
public class CryptoInteractorImpl implements CryptoInteractor {

    private final CryptoAesClient cryptoAesClient = new CryptoAesClient();

    @Override
    public Completable initClient(Context context) {
        // The context is not passed on; initialisation is left entirely to initCryptLib.
        return cryptoAesClient.initCryptLib();
    }

    @Override
    public Single<String> encrypt(String text, String associatedData) {
        return cryptoAesClient.encryptAsync(text, associatedData);
    }

    @Override
    public Single<String> decrypt(String text, String associatedData) {
        return cryptoAesClient.decryptAsync(text, associatedData);
    }
}
