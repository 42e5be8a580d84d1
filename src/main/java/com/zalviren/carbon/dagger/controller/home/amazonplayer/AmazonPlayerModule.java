/*
 * Supplies the Amazon player's interactor and presenter. Neither provider is scoped, so each
 * injection gets new instances, and neither draws anything from the parent graph.
 */
package com.zalviren.carbon.dagger.controller.home.amazonplayer;

import com.zalviren.carbon.provider.manager.amazonplayer.AmazonPlayerInteractor;
import com.zalviren.carbon.provider.manager.amazonplayer.AmazonPlayerManager;
import com.zalviren.carbon.view.amazon.AmazonPlayerActivityPresenter;
import com.zalviren.carbon.view.amazon.AmazonPlayerActivityPresenterImpl;

import dagger.Module;
import dagger.Provides;

@Module
public class AmazonPlayerModule {

    @Provides
    AmazonPlayerInteractor provideAmazonPlayerInteractor() {
        return new AmazonPlayerManager();
    }

    @Provides
    AmazonPlayerActivityPresenter provideAmazonPlayerActivityPresenter() {
        return new AmazonPlayerActivityPresenterImpl();
    }
}
