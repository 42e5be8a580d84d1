package com.segment.analytics.android.integrations.intercom;

import com.segment.analytics.Analytics;
import com.segment.analytics.ValueMap;
import com.segment.analytics.integrations.IdentifyPayload;
import com.segment.analytics.integrations.Integration;
import com.segment.analytics.integrations.Logger;
import com.segment.analytics.integrations.ScreenPayload;
import com.segment.analytics.integrations.TrackPayload;

/**
 * Stand-in for the Segment destination IntercomIntegration (not served; it forwards events to the
 * Intercom service, which cannot be had here): a plain destination of the served Segment library that
 * only logs what it would forward.
 */
public class IntercomIntegration extends Integration<Void> {

    public static final Factory FACTORY = new Factory() {
        @Override
        public Integration<?> create(ValueMap settings, Analytics analytics) {
            return new IntercomIntegration(analytics.logger(key()));
        }

        @Override
        public String key() {
            return "Intercom";
        }
    };

    private final Logger logger;

    IntercomIntegration(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void identify(IdentifyPayload identify) {
        logger.verbose("identify %s", identify.userId());
    }

    @Override
    public void track(TrackPayload track) {
        logger.verbose("track %s", track.event());
    }

    @Override
    public void screen(ScreenPayload screen) {
        logger.verbose("screen %s", screen.name());
    }
}
