/*
 * Fills the four dependency fields of a SettingsFragment from injection providers. The constructor
 * or create keeps one Provider per dependency. injectMembers then calls get() on each provider in
 * a fixed order: open-URI provider, presenter, review manager, telemetry. It passes each value to
 * the matching static inject method, which writes the fragment field directly. Because these
 * static methods assign SettingsFragment fields from another class, those fields cannot be
 * private.
 */
package com.zalviren.carbon.view.home.pages.me.settings;

import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.drarerex.frame.provider.manager.OpenUriProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsFragment_MembersInjector implements MembersInjector<SettingsFragment> {
  private final Provider<OpenUriProvider> openUriProvider;

  private final Provider<SettingsPresenter> presenterProvider;

  private final Provider<CarbonReviewManager> reviewManagerProvider;

  private final Provider<CarbonTelemetryListener> telemetryProvider;

  public SettingsFragment_MembersInjector(
      Provider<OpenUriProvider> openUriProvider,
      Provider<SettingsPresenter> presenterProvider,
      Provider<CarbonReviewManager> reviewManagerProvider,
      Provider<CarbonTelemetryListener> telemetryProvider) {
    this.openUriProvider = openUriProvider;
    this.presenterProvider = presenterProvider;
    this.reviewManagerProvider = reviewManagerProvider;
    this.telemetryProvider = telemetryProvider;
  }

  public static MembersInjector<SettingsFragment> create(
      Provider<OpenUriProvider> openUriProvider,
      Provider<SettingsPresenter> presenterProvider,
      Provider<CarbonReviewManager> reviewManagerProvider,
      Provider<CarbonTelemetryListener> telemetryProvider) {
    return new SettingsFragment_MembersInjector(openUriProvider, presenterProvider, reviewManagerProvider, telemetryProvider);
  }

  @Override
  public void injectMembers(SettingsFragment instance) {
    // The providers are asked again on every injectMembers call, so each injected fragment gets
    // whatever its provider returns at that moment. Whether that is a fresh or shared object
    // depends on how the provider is bound.
    injectOpenUriProvider(instance, openUriProvider.get());
    injectPresenter(instance, presenterProvider.get());
    injectReviewManager(instance, reviewManagerProvider.get());
    injectTelemetry(instance, telemetryProvider.get());
  }

  public static void injectOpenUriProvider(SettingsFragment instance,
      OpenUriProvider openUriProvider) {
    instance.openUriProvider = openUriProvider;
  }

  public static void injectPresenter(SettingsFragment instance, SettingsPresenter presenter) {
    instance.presenter = presenter;
  }

  public static void injectReviewManager(SettingsFragment instance,
      CarbonReviewManager reviewManager) {
    instance.reviewManager = reviewManager;
  }

  public static void injectTelemetry(SettingsFragment instance,
      CarbonTelemetryListener telemetry) {
    instance.telemetry = telemetry;
  }
}
