package com.zalviren.carbon.provider.network.interactor.event;

import com.zalviren.carbon.model.entity.realtime.BadgeIdsRealtime;

import java.util.concurrent.Callable;

/**
 * Holds the realtime badge ids until subscription. call returns that same object.
 */
final class BadgeIdsRealtimeCallable implements Callable<BadgeIdsRealtime> {

    private final BadgeIdsRealtime realtime;

    BadgeIdsRealtimeCallable(BadgeIdsRealtime realtime) {
        this.realtime = realtime;
    }

    @Override
    public BadgeIdsRealtime call() {
        return realtime;
    }
}
