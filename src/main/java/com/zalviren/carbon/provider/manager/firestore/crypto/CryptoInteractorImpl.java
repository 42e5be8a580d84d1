package com.zalviren.carbon.provider.manager.firestore.crypto;

import android.content.Context;

import com.drarerex.frame.provider.manager.crypto.CryptoAesClient;

import io.reactivex.Completable;

/**
 * Gets the AES client that chat texts go through ready.
 */
public class CryptoInteractorImpl implements CryptoInteractor {

    private final CryptoAesClient cryptoAesClient = new CryptoAesClient();

    @Override
    public Completable initClient(Context context) {
        return cryptoAesClient.initCryptLib();
    }
}
