/*
 * Injects AmazonPlayerActivity from AmazonPlayerModule and the home graph it is created from.
 */
package com.zalviren.carbon.dagger.controller.home.amazonplayer;

import com.zalviren.carbon.view.amazon.AmazonPlayerActivity;

import dagger.Subcomponent;

@Subcomponent(modules = AmazonPlayerModule.class)
public interface AmazonPlayerSubComponent {

    void inject(AmazonPlayerActivity amazonPlayerActivity);
}
