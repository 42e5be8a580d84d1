package com.zalviren.carbon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseUser;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.model.entity.ProviderInfo;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.stub.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's screens under Robolectric as a user meets them: the backend stand-in in this
 * process, activities started when the app starts them, waits for background work.
 */
public final class AppScreens {
    private AppScreens() {}

    /** The screens this test started. */
    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    public static void startBackend() throws Exception {
        BackendServer.startDefault();
    }

    /** Idles the main looper (delayed tasks included) until the condition holds; a condition that throws, on a view not there yet, does not hold. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            RuntimeException notYet = null;
            try {
                if (condition.getAsBoolean()) return;
            } catch (RuntimeException e) { // a view the condition reads is not there yet
                notYet = e;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what, notYet);
            Thread.sleep(20);
        }
    }

    /** Waits for the activity to start another screen and returns its intent. */
    public static Intent nextStarted(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitUntil("a started activity", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
        STARTED.add(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** The controller of a screen this test started, for a test that moves it through its life cycle itself. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> ActivityController<A> controllerOf(A activity) {
        for (ActivityController<?> screen : STARTED) if (screen.get() == activity) return (ActivityController<A>) screen;
        throw new IllegalArgumentException(activity + " was not started through AppScreens.launch");
    }

    /** The user leaves the app: the screens still open are paused and stopped. */
    public static void toBackground() {
        for (ActivityController<?> screen : STARTED) if (!screen.get().isDestroyed()) screen.pause().stop();
    }

    /**
     * Closes the screens still open, as the end of the app's process does: otherwise their views
     * and presenters run on into the next test's application (see TestCarbonAppImpl).
     */
    public static void closeScreens() {
        for (ActivityController<?> screen : STARTED) if (!screen.get().isDestroyed()) screen.close();
        STARTED.clear();
    }

    /** The texts the screen shows, one view a line, with the open dialog last. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append("  ").append(view.getClass().getSimpleName());
                if (view.getId() != View.NO_ID) {
                    try {
                        out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
                    } catch (Resources.NotFoundException ignored) {
                        // a framework view without a named id
                    }
                }
                out.append(view.isEnabled() ? "" : " (disabled)").append(": ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        }
    }

    /** Waits for a shown dialog with the message, under any later one, and presses its positive button. */
    public static void confirmDialog(String message) throws InterruptedException {
        AlertDialog[] found = new AlertDialog[1];
        waitUntil("the dialog \"" + message + "\"", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                StringBuilder texts = new StringBuilder();
                if (dialog instanceof AlertDialog && dialog.isShowing()) describe(dialog.getWindow().getDecorView(), texts);
                if (texts.toString().contains(message)) found[0] = (AlertDialog) dialog;
            }
            return found[0] != null;
        });
        found[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Signs the Firebase account up at the backend, as the profile form does, so that its user exists. */
    public static void createBackendUser(FirebaseUser account, String providerType) throws InterruptedException {
        User user = new User();
        user.setEmail(account.getEmail());
        user.setToken(account.getIdToken(false).getResult().getToken());
        Object[] created = new Object[1];
        CarbonApp.getInstance().getAppComponent().userInteractor().createUser(user, new ProviderInfo(providerType, null, null, null))
                .subscribe(response -> created[0] = response, error -> created[0] = error);
        waitUntil("the backend user", () -> created[0] != null);
        if (created[0] instanceof Throwable) throw new AssertionError("sign-up failed", (Throwable) created[0]);
    }
}
