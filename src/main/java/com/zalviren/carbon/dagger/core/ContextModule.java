package com.zalviren.carbon.dagger.core;

import android.content.Context;

import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.dagger.scope.ApplicationScope;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application object to the graph, as itself and as the Context.
 */
@Module
public class ContextModule {

    private final CarbonApp carbonApp;

    public ContextModule(CarbonApp carbonApp) {
        this.carbonApp = carbonApp;
    }

    @Provides
    @ApplicationScope
    CarbonApp provideCarbonApp() {
        return carbonApp;
    }

    @Provides
    @ApplicationScope
    Context provideContext() {
        return carbonApp;
    }
}
