package com.kakao.adfit.ads.nativead

import com.kakao.adfit.ads.AdController
import com.kakao.adfit.common.Cancelable
import com.kakao.adfit.common.ViewabilityDetector
import com.kakao.adfit.media.MediaAdView
import com.kakao.adfit.vast.TrackingEvent
import com.kakao.adfit.vast.VastParser
import com.kakao.adfit.video.VideoPlaybackListener

/**
 * Plays a video ad's MP4 media file, read from its VAST document, in [mediaView] while the ad is
 * visible, and pauses it while it is not. It sends the VAST impression once the ad's viewable event
 * is reported, and the start, quartile and complete tracking as playback goes on. When the video
 * can't play, it sends the VAST error URL and calls [onError].
 */
internal class VideoPlayer(
    private val mediaView: MediaAdView,
    video: NativeAd.VideoMedia,
    private val trackers: Trackers,
    detector: ViewabilityDetector,
    private val viewableEvent: AdController.Event,
    private val onError: () -> Unit,
) : VideoPlaybackListener {

    /**
     * ad may be null. Every use below then sends no URL and sets no source.
     */
    private val ad = VastParser(video.vast).ad
    private val sentEvents = HashSet<TrackingEvent>()
    private var impressionSent = false
    private var pausedWhileHidden = false
    private var cancelable: Cancelable? = null
    private var released = false

    init {
        ad?.mediaFiles?.firstOrNull()?.let { mediaView.setDataSource(it.url) }
        if (mediaView.playerState == 0) {
            mediaView.addListener(this)
            // The detector calls back again on every tick while the ad stays visible, so each
            // branch below must be harmless to repeat.
            cancelable = detector.observe { isVisible -> onVisibilityChanged(isVisible) }
        } else {
            fail()
        }
    }

    private fun onVisibilityChanged(isVisible: Boolean) {
        // The impression waits for the viewable event and is sent once, although visibility is
        // reported over and over.
        if (!impressionSent && viewableEvent.isReported()) {
            impressionSent = true
            trackers.send(listOfNotNull(ad?.impression))
        }
        val state = mediaView.playerState
        if (isVisible && state == 0) {
            mediaView.prepareIfIdle()
        } else if (isVisible && (state == 1 || pausedWhileHidden)) {
            // A video that the user paused stays paused.
            pausedWhileHidden = false
            mediaView.resume()
        } else if (!isVisible && mediaView.isPlaying) {
            // This flag marks only pauses made here, so the resume branch undoes them and not a
            // pause the user made.
            pausedWhileHidden = true
            mediaView.pause()
        }
    }

    override fun updatePlayState(playerState: Int) {
        when (playerState) {
            2 -> track(TrackingEvent.start)
            // The player stops only on an error. The listeners are being told, so fail afterwards.
            6 -> mediaView.post { fail() }
            7 -> track(TrackingEvent.complete)
        }
    }

    override fun updateTime(duration: Int, position: Int) {
        if (duration <= 0) return
        // Long keeps position * 4 from overflowing. For example, 30000 of 40000 gives 3, so all
        // three quartiles are due.
        val quarters = position * 4L / duration
        // The checks add up, so a jump past several quartiles still sends each one it skipped.
        if (quarters >= 1) track(TrackingEvent.firstQuartile)
        if (quarters >= 2) track(TrackingEvent.midpoint)
        if (quarters >= 3) track(TrackingEvent.thirdQuartile)
    }

    override fun updateSoundState(isMuted: Boolean) {
        // Sound changes send no tracking.
    }

    private fun track(event: TrackingEvent) {
        // add() returns false for an event already sent, so each tracking event goes out once.
        if (!sentEvents.add(event)) return
        trackers.send(ad?.trackingEvents.orEmpty().filter { it.event == event }.mapNotNull { it.value })
    }

    private fun fail() {
        // released keeps the error tracking and onError from running twice, or after release().
        if (released) return
        release()
        trackers.send(listOfNotNull(ad?.error))
        onError()
    }

    fun release() {
        released = true
        // Stops the visibility callbacks, so nothing resumes the video after release.
        cancelable?.cancel()
        cancelable = null
        mediaView.removeListener(this)
    }
}
