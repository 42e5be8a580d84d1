/*
 * Binds the group chat presenter to an implementation built from the Firestore, connection and
 * telemetry bindings of the parent graph. The provider is unscoped, so every injection creates a
 * fresh presenter.
 */
package com.zalviren.carbon.dagger.controller.home.events.groupchat;

import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractor;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.interactor.connection.ConnectionInteractor;
import com.zalviren.carbon.view.event.groupchat.GroupChatPresenter;
import com.zalviren.carbon.view.event.groupchat.GroupChatPresenterImpl;

import dagger.Module;
import dagger.Provides;

@Module
public class GroupChatModule {

    @Provides
    GroupChatPresenter provideGroupChatPresenter(FirestoreInteractor firestoreInteractor, ConnectionInteractor connectionInteractor,
                                                 CarbonTelemetryListener telemetry) {
        return new GroupChatPresenterImpl(firestoreInteractor, connectionInteractor, telemetry);
    }
}
