/*
 * Settings screen of the me tab, split into a fragment and a presenter: the fragment shows texts
 * and dialogs, and the presenter runs review, logout, account deletion and sign-in. A Dagger
 * subcomponent injects the presenter that initPresenter hands back, along with a URI opener, a
 * review manager and a telemetry listener. The presenter can ask the user for a password through
 * getPasswordFromUser, which returns a Single. It can also hand a sign-in intent to
 * signInGooglePlus, and that result comes back through onActivityResult. goToSplash restarts the
 * app from its launch activity.
 */
package com.zalviren.carbon.view.home.pages.me.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zalviren.carbon.R;
import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.view.home.HomeActivity;
import com.drarerex.frame.provider.helper.AppInfoHelper;
import com.drarerex.frame.provider.manager.OpenUriProvider;
import com.drarerex.frame.provider.utils.exception.OnPurposeException;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragment;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

import javax.inject.Inject;

import io.reactivex.Single;

/**
 * The settings page of the "me" tab. Its views and clicks are bound by the committed
 * SettingsFragment_ViewBinding, its injected fields by SettingsFragment_MembersInjector.
 */
public class SettingsFragment extends BaseToolbarFragment<SettingsView, SettingsPresenter> implements SettingsView {

    /**
     * Request code for the sign-in screen; onActivityResult passes every result on to the
     * presenter, which can tell this one apart by this code.
     */
    public static final int RC_GOOGLE_SIGN_IN = 9001;

    MultiStateFrameLayout multiStateFrameLayout;
    TextView textVersion;
    TextView textRateUs;
    TextView textLanguageValue;
    TextView textFeedback;
    TextView textCopyright;

    @Inject
    OpenUriProvider openUriProvider;
    @Inject
    SettingsPresenter presenter;
    @Inject
    CarbonReviewManager reviewManager;
    @Inject
    CarbonTelemetryListener telemetry;

    @Override
    protected void initDagger() {
        super.initDagger();
        // initPresenter returns the presenter field, so this injection has to run before the base
        // class asks for the presenter.
        HomeActivity.getHomeControllerComponent().createSettingsSubComponent().inject(this);
    }

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_settings;
    }

    @Override
    protected SettingsPresenter initPresenter() {
        return presenter;
    }

    @Override
    protected SettingsView initBaseView() {
        return this;
    }

    @Nullable
    @Override
    protected MultiStateFrameLayout initMultiStateLayout() {
        return multiStateFrameLayout;
    }

    @Override
    protected String initToolbarTitle() {
        return getString(R.string.settings_title);
    }

    @Override
    public void onNavigationClick() {
        activityBackPress();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Filled on each start rather than once, so the language shown is current after returning
        // from the system locale screen that onFrameLanguageClick opens.
        textVersion.setText(getString(R.string.settings_version, AppInfoHelper.getVersionName()));
        textLanguageValue.setText(AppInfoHelper.getLanguage());
        textCopyright.setText(R.string.settings_copyright);
    }

    void onRateUsClick() {
        // Either answer goes to the presenter as a yes or no review, with null as its second
        // argument. If the dialog is dismissed without an answer, nothing is sent.
        new AlertDialog.Builder(getActivity()).setMessage(R.string.settings_rate_us_question)
                .setPositiveButton(R.string.settings_yes, (d, w) -> presenter.sendAppReview(true, null))
                .setNegativeButton(R.string.settings_no, (d, w) -> presenter.sendAppReview(false, null))
                .show();
    }

    void onFeedbackClick() {
        telemetry.displayMessenger();
    }

    void onLegalClick() {
        openUriProvider.openInAppBrowser(getString(R.string.settings_legal_url));
    }

    void onAcknowledgementsClick() {
        openUriProvider.openInAppBrowser(getString(R.string.settings_acknowledgements_url));
    }

    void onPoweredBySocioClick() {
        openUriProvider.openInAppBrowser(getString(R.string.settings_powered_by_url));
    }

    void onFrameLanguageClick() {
        // The change is tracked before leaving, because the switch itself happens in the system
        // settings screen, not in the app.
        telemetry.trackLanguageChange();
        startActivity(new Intent(Settings.ACTION_LOCALE_SETTINGS));
    }

    void onLogOutClick() {
        presenter.logout();
    }

    void onDeleteAccountClick() {
        // Only Yes starts the deletion check; No has no listener and just closes the dialog.
        new AlertDialog.Builder(getActivity()).setMessage(R.string.settings_delete_account_question)
                .setPositiveButton(R.string.settings_yes, (d, w) -> presenter.checkDelete())
                .setNegativeButton(R.string.settings_no, null)
                .show();
    }

    @Override
    public void goToSplash() {
        // Starts the app's own launch activity with NEW_TASK and CLEAR_TASK, so the current task
        // and all its screens are dropped and start-up runs from scratch.
        Intent intent = requireActivity().getPackageManager().getLaunchIntentForPackage(requireActivity().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void signInGooglePlus(Intent intent) {
        startActivityForResult(intent, RC_GOOGLE_SIGN_IN);
    }

    @Override
    public Single<String> getPasswordFromUser() {
        // The dialog is built inside the Single's subscribe and on the main thread, so nothing
        // shows until the presenter subscribes, and each subscription shows a new dialog.
        return Single.create(emitter -> runOnMainThread(() -> {
            EditText input = new EditText(getActivity());
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // OK emits the typed text, which is empty if nothing was typed. Cancel ends the Single
            // with an OnPurposeException carrying the cancelled message, and tryOnError does
            // nothing if the subscriber is already gone. The dialog is not cancelable, so back or
            // outside taps cannot close it without an answer.
            new AlertDialog.Builder(getActivity()).setMessage(R.string.settings_password_prompt).setView(input)
                    .setPositiveButton(android.R.string.ok, (d, w) -> emitter.onSuccess(input.getText().toString()))
                    .setNegativeButton(android.R.string.cancel, (d, w) -> emitter.tryOnError(
                            new OnPurposeException(getString(R.string.settings_delete_account_cancelled))))
                    .setCancelable(false).show();
        }));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches the presenter, whatever its request code.
        presenter.onActivityResult(requestCode, resultCode, data);
    }
}
