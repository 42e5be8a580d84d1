/*
 * Dagger members injector that writes the fragment's injected fields. injectMembers takes one
 * value from each provider, first the presenter and then the telemetry listener, and assigns each
 * one through the matching static inject method. Those static methods also let the assignment of a
 * single field happen on its own. Direct assignment works because both fields are protected and
 * this class sits in the same package as the fragment.
 */
package com.zalviren.carbon.view.home.pages.events.followus;

import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FollowUsListFragment_MembersInjector implements MembersInjector<FollowUsListFragment> {
  private final Provider<FollowUsListPresenter> presenterProvider;

  private final Provider<CarbonTelemetryListener> telemetryProvider;

  public FollowUsListFragment_MembersInjector(Provider<FollowUsListPresenter> presenterProvider,
      Provider<CarbonTelemetryListener> telemetryProvider) {
    this.presenterProvider = presenterProvider;
    this.telemetryProvider = telemetryProvider;
  }

  public static MembersInjector<FollowUsListFragment> create(
      Provider<FollowUsListPresenter> presenterProvider,
      Provider<CarbonTelemetryListener> telemetryProvider) {
    return new FollowUsListFragment_MembersInjector(presenterProvider, telemetryProvider);
  }

  @Override
  public void injectMembers(FollowUsListFragment instance) {
    // The presenter is assigned before telemetry. Each get() call returns whatever the binding's
    // scope supplies at that moment.
    injectPresenter(instance, presenterProvider.get());
    injectTelemetry(instance, telemetryProvider.get());
  }

  public static void injectPresenter(FollowUsListFragment instance,
      FollowUsListPresenter presenter) {
    instance.presenter = presenter;
  }

  public static void injectTelemetry(FollowUsListFragment instance,
      CarbonTelemetryListener telemetry) {
    instance.telemetry = telemetry;
  }
}
