/*
 * Wraps a lazily created CryptLib in RxJava Singles that encrypt or decrypt text with associated
 * data. Both async methods return an empty string at once when either argument is null. Otherwise
 * they run the CryptLib call inside fromCallable and resubscribe up to three more times on error.
 * After that, decrypt falls back to the original input while encrypt passes the error on.
 * initCryptLib lets a caller build the CryptLib ahead of time on whatever scheduler it subscribes
 * on.
 */
package com.drarerex.frame.provider.manager.crypto;

import android.util.Log;

import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.utils.CryptLib;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Single;

public class CryptoAesClient {
    private CryptLib cryptLib;

    /**
     * Synchronized so that subscribers on different threads share a single CryptLib; only the
     * first caller pays the construction cost.
     */
    private synchronized CryptLib getCryptLib() {
        if (cryptLib == null) {
            Logger.d("CryptoAesClient", "initInstance: initializing instance");
            cryptLib = new CryptLib();
        }
        return cryptLib;
    }

    private String decryptText(String inputText, String associatedData) throws Exception {
        return getCryptLib().decrypt(inputText, associatedData);
    }

    private String encryptText(String inputText, String associatedData) throws Exception {
        return getCryptLib().encrypt(inputText, associatedData);
    }

    public Single<String> decryptAsync(String inputText, String associatedData) {
        Logger.d("CryptoAesClient", "decrypt() called");

        if (inputText == null || associatedData == null) {
            Log.e("CryptoAesClient", "decrypt: inputText or associatedData is NULL");
            // A null argument yields a successful empty string rather than an error, so the retry
            // and fallback below never run for it.
            return Single.just("");
        }

        // on failure, fall back to the unchanged input
        return Single.fromCallable(() -> decryptText(inputText, associatedData))
                .retry(3)
                .onErrorResumeNext(e -> {
                    // Reached only after four attempts have failed: the first call plus three
                    // retries.
                    Logger.e("CryptoAesClient", "apply: decrypt() failed", e);
                    return Single.just(inputText);
                });
    }

    public Single<String> encryptAsync(String inputText, String associatedData) {
        Logger.d("CryptoAesClient", "encrypt() called");

        if (inputText == null || associatedData == null) {
            Log.e("CryptoAesClient", "encrypt: inputText or associatedData is NULL");
            return Single.just("");
        }

        // on failure, pass the error on to the subscriber
        return Single.fromCallable(() -> encryptText(inputText, associatedData))
                .retry(3)
                .onErrorResumeNext(e -> {
                    Logger.e("CryptoAesClient", "apply: encrypt() failed", e);
                    return Single.error(e);
                });
    }

    public Completable initCryptLib() {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                // getCryptLib already stores the instance; completing afterwards tells the
                // subscriber the library is ready.
                cryptLib = getCryptLib();
                emitter.onComplete();
            }
        });
    }
}
