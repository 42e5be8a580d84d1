package com.zalviren.carbon.provider.manager.firestore.crypto;

import android.content.Context;

import io.reactivex.Completable;
import io.reactivex.Single;

public interface CryptoInteractor {

    Completable initClient(Context context);

    /**
     * The text sealed with AES; the associated data (the conversation id) must match to open it.
     */
    Single<String> encrypt(String text, String associatedData);

    /**
     * The opened text, or the input as it is when it cannot be opened.
     */
    Single<String> decrypt(String text, String associatedData);
}
