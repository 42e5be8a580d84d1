/*
 * Binds the video chat presenters: the one-on-one and video-room screens, their participant grids,
 * and the linked video room list. Every presenter takes the VideoChatInteractor. The two screen
 * presenters add the Firestore interactor, the video-room one also takes the EventInteractor, and
 * the grid presenters add Gson. None of the methods is scoped, so each injection creates a new
 * presenter.
 */
package com.zalviren.carbon.dagger.controller.home.videochat;

import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractor;
import com.zalviren.carbon.provider.network.interactor.videochat.VideoChatInteractor;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.view.home.pages.events.customdetail.videoRoomList.LinkedVideoRoomListPresenter;
import com.zalviren.carbon.view.home.pages.events.customdetail.videoRoomList.LinkedVideoRoomListPresenterImpl;
import com.zalviren.carbon.view.videochat.base.grid.BaseVideoChatGridPresenter;
import com.zalviren.carbon.view.videochat.base.grid.BaseVideoChatGridPresenterImpl;
import com.zalviren.carbon.view.videochat.oneonone.OneOnOneVideoChatPresenter;
import com.zalviren.carbon.view.videochat.oneonone.OneOnOneVideoChatPresenterImpl;
import com.zalviren.carbon.view.videochat.videoroom.VideoRoomVideoChatPresenter;
import com.zalviren.carbon.view.videochat.videoroom.VideoRoomVideoChatPresenterImpl;
import com.zalviren.carbon.view.videochat.videoroom.grid.VideoRoomVideoChatGridPresenter;
import com.zalviren.carbon.view.videochat.videoroom.grid.VideoRoomVideoChatGridPresenterImpl;
import com.google.gson.Gson;

import dagger.Module;
import dagger.Provides;

@Module
public class VideoChatModule {

    @Provides
    OneOnOneVideoChatPresenter provideOneOnOneVideoChatPresenter(FirestoreInteractor firestoreInteractor, VideoChatInteractor videoChatInteractor) {
        return new OneOnOneVideoChatPresenterImpl(firestoreInteractor, videoChatInteractor);
    }

    /**
     * Gson and VideoChatInteractor come from the parent graph; this module creates neither.
     */
    @Provides
    VideoRoomVideoChatGridPresenter provideVideoRoomVideoChatGridPresenter(Gson gson, VideoChatInteractor videoChatInteractor) {
        return new VideoRoomVideoChatGridPresenterImpl(gson, videoChatInteractor);
    }

    /**
     * The only presenter in this module that also needs the EventInteractor.
     */
    @Provides
    VideoRoomVideoChatPresenter provideVideoRoomVideoChatPresenter(FirestoreInteractor firestoreInteractor, VideoChatInteractor videoChatInteractor, EventInteractor eventInteractor) {
        return new VideoRoomVideoChatPresenterImpl(firestoreInteractor, videoChatInteractor, eventInteractor);
    }

    /**
     * Dagger keys this binding by its return type, BaseVideoChatGridPresenter, not by the method
     * name, so every class in this graph that injects that type receives a presenter built here.
     */
    @Provides
    BaseVideoChatGridPresenter provideOneOnOneVideoChatGridPresenter(Gson gson, VideoChatInteractor videoChatInteractor) {
        return new BaseVideoChatGridPresenterImpl<>(gson, videoChatInteractor);
    }

    @Provides
    LinkedVideoRoomListPresenter provideLinkedVideoRoomListPresenter(VideoChatInteractor videoChatInteractor) {
        return new LinkedVideoRoomListPresenterImpl(videoChatInteractor);
    }
}
