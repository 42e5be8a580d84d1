/*
 * Implements ShakeInteractor, which declares no methods, and stores the EventInteractor and
 * RealTimeManager given to its constructor in final fields.
 */
package com.zalviren.carbon.provider.network.interactor.shake;

import com.zalviren.carbon.provider.manager.realtimedatabase.RealTimeManager;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;

public class ShakeInteractorImpl implements ShakeInteractor {

    private final EventInteractor eventInteractor;
    private final RealTimeManager realTimeManager;

    public ShakeInteractorImpl(EventInteractor eventInteractor, RealTimeManager realTimeManager) {
        this.eventInteractor = eventInteractor;
        this.realTimeManager = realTimeManager;
    }
}
