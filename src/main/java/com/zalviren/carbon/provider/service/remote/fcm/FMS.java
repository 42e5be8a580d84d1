package com.zalviren.carbon.provider.service.remote.fcm;

import android.content.Intent;
import android.os.Bundle;

import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.provider.helper.NotificationHelper;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.drarerex.frame.provider.helper.Logger;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

/**
 * Receives the app's push messages and shows each as a notification; tapping it opens the app
 * with the message's data as extras, which the notification handlers read.
 */
public class FMS extends FirebaseMessagingService {

    static final String KEY_TITLE = "title";
    static final String KEY_BODY = "body";

    /** Waits for the token without blocking, so the splash check may ask for it on the main thread. */
    public static Single<String> getFcmToken() {
        return Single.create(emitter -> FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(emitter::onSuccess).addOnFailureListener(emitter::onError));
    }

    static Bundle toBundle(Map<String, String> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /** A new token of this device is sent to the backend while a user is signed in. */
    @Override
    public void onNewToken(String token) {
        if (SessionManager.getCurrentUser() == null) return;
        CarbonApp.getInstance().getAppComponent().userInteractor().updateNotificationKey(token)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, error -> Logger.e("FMS", "onNewToken: ", error));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Intent openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (openIntent != null) {
            openIntent.putExtras(toBundle(data));
        }
        NotificationHelper.showNotification(this, (int) System.currentTimeMillis(), data.get(KEY_TITLE), data.get(KEY_BODY), openIntent);
    }
}
