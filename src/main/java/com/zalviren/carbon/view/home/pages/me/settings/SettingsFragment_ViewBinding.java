/*
 * Connects a SettingsFragment to its inflated layout with ButterKnife. The constructor looks up
 * every required view by id in source. It stores six of them in fragment fields and attaches click
 * listeners to eight, each forwarding to one of the fragment's click methods. The binding keeps
 * its own references to those eight clickable views so that unbind can detach their listeners.
 * unbind also nulls the fragment fields and may be called only once, after which neither the
 * fragment nor this binding holds the bound views.
 */
package com.zalviren.carbon.view.home.pages.me.settings;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalviren.carbon.R;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

public class SettingsFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, so a null target means the bindings were already cleared.
   */
  private SettingsFragment target;

  /**
   * Each of these eight view fields exists so unbind can remove the listener set on it. Six of
   * them, legal through language, have no field on the fragment at all.
   */
  private View rateUsView;

  private View feedbackView;

  private View legalView;

  private View acknowledgementsView;

  private View logOutView;

  private View deleteAccountView;

  private View poweredBySocioView;

  private View frameLanguageView;

  @UiThread
  public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
    this.target = target;

    View view;
    // The required lookups throw if the id is missing from source, quoting the description string
    // in the error, so every id here must exist in the layout. The AsType and castView forms also
    // fail when the view is not of the given class.
    target.multiStateFrameLayout = Utils.findRequiredViewAsType(source, R.id.multiStateFrameLayout_settings, "field 'multiStateFrameLayout'", MultiStateFrameLayout.class);
    target.textVersion = Utils.findRequiredViewAsType(source, R.id.text_version, "field 'textVersion'", TextView.class);
    // One View object serves two roles here: it is cast into the fragment's textRateUs field and
    // also kept in rateUsView so its listener can be removed later.
    view = Utils.findRequiredView(source, R.id.text_rate_us, "field 'textRateUs' and method 'onRateUsClick'");
    target.textRateUs = Utils.castView(view, R.id.text_rate_us, "field 'textRateUs'", TextView.class);
    rateUsView = view;
    // DebouncingOnClickListener suppresses rapid repeated clicks, so a quick double tap reaches
    // onRateUsClick once rather than twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRateUsClick();
      }
    });
    target.textLanguageValue = Utils.findRequiredViewAsType(source, R.id.text_language_value, "field 'textLanguageValue'", TextView.class);
    view = Utils.findRequiredView(source, R.id.text_feedback, "field 'textFeedback' and method 'onFeedbackClick'");
    target.textFeedback = Utils.castView(view, R.id.text_feedback, "field 'textFeedback'", TextView.class);
    feedbackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFeedbackClick();
      }
    });
    target.textCopyright = Utils.findRequiredViewAsType(source, R.id.text_copyright, "field 'textCopyright'", TextView.class);
    // The legal, acknowledgements, log-out, delete-account, powered-by and language views are
    // looked up only to receive click handlers, not to be stored on the fragment.
    view = Utils.findRequiredView(source, R.id.text_legal, "method 'onLegalClick'");
    legalView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLegalClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.text_acknowledgements, "method 'onAcknowledgementsClick'");
    acknowledgementsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAcknowledgementsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.text_log_out, "method 'onLogOutClick'");
    logOutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLogOutClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.text_delete_account, "method 'onDeleteAccountClick'");
    deleteAccountView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteAccountClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.text_powered_by_socio, "method 'onPoweredBySocioClick'");
    poweredBySocioView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPoweredBySocioClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.frame_language, "method 'onFrameLanguageClick'");
    frameLanguageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFrameLanguageClick();
      }
    });
  }

  /**
   * CallSuper obliges any subclass that overrides unbind to call this implementation.
   */
  @Override
  @CallSuper
  public void unbind() {
    SettingsFragment target = this.target;
    // A second unbind fails here instead of dereferencing view fields that were already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.multiStateFrameLayout = null;
    target.textVersion = null;
    target.textRateUs = null;
    target.textLanguageValue = null;
    target.textFeedback = null;
    target.textCopyright = null;

    // Clearing each listener drops the anonymous listener's reference to target, so a view that
    // outlives this binding no longer keeps the fragment reachable.
    rateUsView.setOnClickListener(null);
    rateUsView = null;
    feedbackView.setOnClickListener(null);
    feedbackView = null;
    legalView.setOnClickListener(null);
    legalView = null;
    acknowledgementsView.setOnClickListener(null);
    acknowledgementsView = null;
    logOutView.setOnClickListener(null);
    logOutView = null;
    deleteAccountView.setOnClickListener(null);
    deleteAccountView = null;
    poweredBySocioView.setOnClickListener(null);
    poweredBySocioView = null;
    frameLanguageView.setOnClickListener(null);
    frameLanguageView = null;
  }
}
