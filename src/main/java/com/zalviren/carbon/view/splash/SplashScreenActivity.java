package com.zalviren.carbon.view.splash;

import android.content.Intent;
import android.net.Uri;

import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.view.welcome.WelcomeActivity;
import com.drarerex.frame.provider.builder.AlertDialogBuilder;
import com.drarerex.frame.view.activity.BaseActivity;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import javax.inject.Inject;

/**
 * The launcher. Its presenter runs the start-up checks on attach and ends in goToHome or
 * goToWelcome, or in the update dialog when the backend reports a newer version.
 */
public class SplashScreenActivity extends BaseActivity<SplashActivityView, SplashActivityPresenter>
        implements SplashActivityView {

    // Not yet in the build: Home is a later screen, started by its class name until it exists.
    private static final String HOME_ACTIVITY = "com.zalviren.carbon.view.home.HomeActivity";

    @Inject
    protected SplashActivityPresenter presenter;

    @Override
    protected void initDagger() {
        super.initDagger();
        CarbonApp.getInstance().getAppComponent().inject(this);
    }

    @Override
    protected int initLayoutId() {
        return R.layout.activity_splash_screen;
    }

    @Override
    protected SplashActivityPresenter initPresenter() {
        return presenter;
    }

    @Override
    protected SplashActivityView initBaseView() {
        return this;
    }

    @Override
    public void goToSplash() {
        new Builder().clearTask(true).start(this);
    }

    @Override
    public void goToWelcome() {
        new WelcomeActivity.Builder().start(this);
        presenter.removeSelfDelayed();
    }

    @Override
    public void goToHome() {
        // A tapped notification starts the launcher; its extras go on to Home, which opens what they name.
        startActivity(new Intent().setClassName(this, HOME_ACTIVITY).putExtras(getIntent())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        presenter.removeSelfDelayed();
    }

    /**
     * The dialog cannot be dismissed: Update opens the store page and closes the app, so the
     * returned Completable never ends and the start-up chain stops here.
     */
    @Override
    public Completable showUpdateAppDialog(String storeUrl) {
        return Completable.create(emitter -> getDialogManager().showDialog(new AlertDialogBuilder()
                .cancelable(false)
                .title(getString(R.string.update_app_title))
                .message(R.string.update_app_message)
                .positiveButton(R.string.update_app_button)
                .positiveListener((dialog, which) -> {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                    finishActivity();
                })))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    public static class Builder extends BaseActivity.CoreBuilder<Builder, SplashScreenActivity> {
        @Override
        protected Class<SplashScreenActivity> initClass() {
            return SplashScreenActivity.class;
        }
    }
}
