package com.zalviren.carbon.provider.manager.firestore.crypto;

import android.content.Context;

import io.reactivex.Completable;

public interface CryptoInteractor {

    Completable initClient(Context context);
}
