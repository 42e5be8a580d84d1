package com.zalviren.carbon.provider.network.interactor.wall;

/**
 * The wall calls of the home screen. No screen present calls one yet.
 */
public interface WallInteractor {
}
