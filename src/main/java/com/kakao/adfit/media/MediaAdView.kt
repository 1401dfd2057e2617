package com.kakao.adfit.media

import android.content.Context
import com.kakao.adfit.video.VideoAdView

/**
 * VideoAdView as a native ad's media view, showing an image (mediaType 1) or a video (mediaType 2).
 */
class MediaAdView(context: Context) : VideoAdView(context, null, 0) {

    /**
     * Starts at 0, which is neither image nor video.
     */
    var mediaType = 0

    fun setMediaSize(width: Int, height: Int) {
        setAspectRatio(width, height)
    }

    /**
     * Clearing the drawable drops the view's hold on the old image.
     */
    fun resetImage() {
        mainImageView.setImageDrawable(null)
    }

    fun showMainImage() {
        mainImageView.visibility = VISIBLE
    }

    /**
     * Puts a new, idle player in place of the current one.
     */
    fun releasePlayer() {
        createPlayer()
    }

    /**
     * Leaves a fresh player, hidden along with its controls.
     */
    fun resetPlayer() {
        releasePlayer()
        hidePlayer()
        hideControls()
    }

    fun showPlayerViews() {
        showPlayer()
        showControls()
    }

    fun setMuteButtonVisible(visible: Boolean) {
        setSoundVisible(visible)
    }

    fun setProgressVisible(visible: Boolean) {
        setTimeVisible(visible)
    }
}
