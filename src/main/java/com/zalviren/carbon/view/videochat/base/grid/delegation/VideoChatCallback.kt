/*
 * Declares the events a video chat tile can receive: mirroring, volume, signal strength, video
 * added, removed, paused or resumed, size, participant info, re-attachment, mute and
 * active-speaker changes. Every method has an empty default body, so an implementer overrides only
 * the events it handles.
 */
package com.zalviren.carbon.view.videochat.base.grid.delegation

import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalStrength
import com.amazonaws.services.chime.sdk.meetings.audiovideo.VolumeLevel

interface VideoChatCallback {
    fun onMirrorStatusChanged() {

    }

    fun onVolumeUpdate(volumeLevel: VolumeLevel) {

    }

    fun onSignalStrengthChanged(signalStrength: SignalStrength) {

    }

    fun onVideoAdded() {

    }

    fun onVideoRemoved() {

    }

    fun onVideoPaused() {

    }

    fun onVideoResumed() {

    }

    /**
     * The width and height are passed on unchanged. The tile fragment forwards them to its layout
     * view.
     */
    fun onVideoTileSizeChanged(width: Int, height: Int) {

    }

    fun onParticipantInfoReceived() {

    }

    fun onViewReAttachedToWindow() {

    }

    fun onMute() {

    }

    fun onUnMute() {

    }

    fun onActiveSpeakerStatusChanged(isActiveSpeaker: Boolean) {

    }
}
