/*
 * Builds the four chat presenters for ChatSubComponent by passing interactors from the enclosing
 * graph straight to each implementation's constructor. No provider is scoped, so every injection
 * site gets its own presenter, and each returns the interface type. Any type used here that
 * HomeControllerComponent does not list, such as FirestoreInteractor or CarbonTelemetryListener,
 * still has to be bound somewhere in the parent graph or Dagger fails at build time.
 */
package com.zalviren.carbon.dagger.controller.home.chat;

import com.zalviren.carbon.provider.network.interactor.meeting.MeetingInteractor;
import com.zalviren.carbon.provider.manager.firebase.storage.FirebaseStorageInteractor;
import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractor;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.interactor.attendee.AttendeeInteractor;
import com.zalviren.carbon.provider.network.interactor.connection.ConnectionInteractor;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.provider.network.interactor.user.UserInteractor;
import com.zalviren.carbon.view.home.pages.chatkit.conversation.ConversationListPresenter;
import com.zalviren.carbon.view.home.pages.chatkit.conversation.ConversationListPresenterImpl;
import com.zalviren.carbon.view.home.pages.chatkit.message.MessageListPresenter;
import com.zalviren.carbon.view.home.pages.chatkit.message.MessageListPresenterImpl;
import com.zalviren.carbon.provider.network.interactor.videochat.VideoChatInteractor;
import com.zalviren.carbon.view.home.pages.chatkit.message.detail.ConversationDetailPresenter;
import com.zalviren.carbon.view.home.pages.chatkit.message.detail.ConversationDetailPresenterImpl;
import com.zalviren.carbon.view.home.pages.chatkit.message.detail.members.MemberListPresenter;
import com.zalviren.carbon.view.home.pages.chatkit.message.detail.members.MemberListPresenterImpl;

import dagger.Module;
import dagger.Provides;

@Module
public class ChatModule {

    /**
     * The member list presenter combines the event, attendee and connection interactors, passed in
     * its constructor's order.
     */
    @Provides
    MemberListPresenter provideMemberListPresenter(EventInteractor eventInteractor, AttendeeInteractor attendeeInteractor, ConnectionInteractor connectionInteractor) {
        return new MemberListPresenterImpl(eventInteractor, attendeeInteractor, connectionInteractor);
    }

    @Provides
    ConversationListPresenter provideConversationListPresenter(FirestoreInteractor firestoreInteractor, CarbonTelemetryListener telemetry) {
        return new ConversationListPresenterImpl(firestoreInteractor, telemetry);
    }

    /**
     * Among these presenters, only the message list presenter takes the storage, video chat and
     * meeting interactors.
     */
    @Provides
    MessageListPresenter provideMessageListPresenter(FirestoreInteractor firestoreInteractor, FirebaseStorageInteractor storageInteractor,
                                                     CarbonTelemetryListener telemetry, VideoChatInteractor videoChatInteractor,
                                                     MeetingInteractor meetingInteractor) {
        return new MessageListPresenterImpl(firestoreInteractor, storageInteractor, telemetry, videoChatInteractor, meetingInteractor);
    }

    /**
     * The conversation detail presenter is the only one here that needs UserInteractor.
     */
    @Provides
    ConversationDetailPresenter provideConversationDetailPresenter(FirestoreInteractor firestoreInteractor, ConnectionInteractor connectionInteractor,
                                                                   UserInteractor userInteractor, CarbonTelemetryListener telemetry) {
        return new ConversationDetailPresenterImpl(firestoreInteractor, connectionInteractor, userInteractor, telemetry);
    }
}
