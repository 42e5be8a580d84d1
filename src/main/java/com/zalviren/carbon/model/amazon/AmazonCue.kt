package com.zalviren.carbon.model.amazon

/**
 * A timed cue of the stream player, handed to AmazonPlayerManager.AmazonPlayerListener.onCue.
 */
class AmazonCue
