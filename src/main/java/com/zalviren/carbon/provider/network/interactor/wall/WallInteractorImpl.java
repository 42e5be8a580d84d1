/*
 * Implements WallInteractor, which declares no methods, and stores the Single<WallService> given
 * to its constructor in a final field.
 */
package com.zalviren.carbon.provider.network.interactor.wall;

import com.zalviren.carbon.provider.network.service.WallService;

import io.reactivex.Single;

public class WallInteractorImpl implements WallInteractor {

    private final Single<WallService> wallServiceSingle;

    public WallInteractorImpl(Single<WallService> wallServiceSingle) {
        this.wallServiceSingle = wallServiceSingle;
    }
}
