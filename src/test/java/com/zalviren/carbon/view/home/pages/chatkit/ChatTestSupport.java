package com.zalviren.carbon.view.home.pages.chatkit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalviren.carbon.AppScreens;

import io.reactivex.Completable;
import io.reactivex.Single;

/** The texts of a row, and the result of chat work that answers on the main thread. */
final class ChatTestSupport {
    private ChatTestSupport() {}

    static String textOf(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(textOf(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Task listeners answer on the main thread, which the test runs on: idle it until done. */
    @SuppressWarnings("unchecked")
    static <T> T await(Single<T> single) throws InterruptedException {
        Object[] result = new Object[1];
        Throwable[] error = new Throwable[1];
        single.subscribe(value -> result[0] = value, e -> error[0] = e);
        AppScreens.waitUntil("the result", () -> result[0] != null || error[0] != null);
        if (error[0] != null) throw new AssertionError(error[0]);
        return (T) result[0];
    }

    static void await(Completable completable) throws InterruptedException {
        await(completable.toSingleDefault(Boolean.TRUE));
    }
}
