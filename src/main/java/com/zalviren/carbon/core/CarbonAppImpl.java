package com.zalviren.carbon.core;

/**
 * The application named in the manifest. CarbonApp holds the start itself (Dagger, Realm,
 * telemetry, notification channel, reminder receiver); FrameApp starts Bugsnag.
 */
public class CarbonAppImpl extends CarbonApp {
}
