package com.zalviren.carbon.provider.network.interactor.shake;

/**
 * The shake-to-connect calls of the home screen. No screen present calls one yet.
 */
public interface ShakeInteractor {
}
