package com.zalviren.carbon.provider.network.interactor.videochat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.reactivex.Single;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The removal notice's rule: a ban is told for one minute after it arrived. */
@RunWith(RobolectricTestRunner.class)
public class VideoChatInteractorImplTest {

    @Test
    public void aBanIsToldForOneMinute() {
        VideoChatInteractorImpl interactor = new VideoChatInteractorImpl(Single.never());
        long now = System.currentTimeMillis();
        assertTrue(interactor.hasBanIndicator(now - 59_000));
        assertFalse(interactor.hasBanIndicator(now - 61_000));
    }
}
