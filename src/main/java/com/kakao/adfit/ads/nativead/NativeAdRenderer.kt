/*
 * Builds the bindings that display one native ad inside a caller-supplied layout, and holds them
 * until clear(). All binding happens in the constructor. The container's viewability tracker comes
 * first, then the ad info badge, then the optional text and profile views, then the media area.
 * Each Binding goes into one list, and the render event is reported last. The inner binding
 * classes reach the renderer's imageLoader, filter and adController through the bind helpers.
 * ViewabilityTracker feeds view size and visibility into a ViewabilityDetector, which both the
 * viewable-impression report and the video player read.
 */
package com.kakao.adfit.ads.nativead

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.kakao.adfit.ads.AdController
import com.kakao.adfit.ads.R
import com.kakao.adfit.ads.ViewableConfig
import com.kakao.adfit.common.Cancelable
import com.kakao.adfit.common.ViewabilityDetector
import com.kakao.adfit.media.MediaAdView

internal class NativeAdRenderer(
    val binder: AdFitNativeAdBinder,
    val layout: AdFitNativeAdLayout,
    private val nativeAd: NativeAd,
    private val config: ViewableConfig?,
    private val adController: AdController,
    private val imageLoader: ImageLoader,
    private val trackers: Trackers,
    private val gravity: Int,
) {

    /**
     * Holds every binding created in init so that clear() can release them, in the order they were
     * added.
     */
    private val bindings = ArrayList<Binding>()
    /**
     * Passed unchanged to AdClickBinding and to every ClickTracker, so each of them gets false for
     * any string.
     */
    private val filter: (String) -> Boolean = FalseStringPredicate
    /**
     * Shared by every ClickTracker. It reports the controller's click event and then notifies the
     * binder's click listener, if one is set.
     */
    private val clickListener: (View) -> Unit = { view ->
        adController.clickEvent().report()
        binder.onAdClickListener?.onAdClicked(view)
    }

    /**
     * Comes from the container's ViewabilityTracker and is handed to the video binding's
     * VideoPlayer.
     */
    private val viewabilityDetector: ViewabilityDetector

    /**
     * The container binding must be created first. It provides viewabilityDetector, which the video
     * binding below needs.
     */
    init {
        val containerBinding = bindNativeAdView(layout.containerView)
        viewabilityDetector = containerBinding.viewability
        bindings.add(containerBinding)

        // The badge comes from the container's delegate, not from the layout. It gets an
        // AdClickBinding on the ad's clickUrl instead of a ClickTracker, with adfit_icon_ad_info
        // as its placeholder.
        val badgeView = layout.containerView.delegate.adInfoIconView()
        bindings.add(bindImage(badgeView, nativeAd.adInfoIcon, R.drawable.adfit_icon_ad_info))
        bindings.add(bindAdClick(badgeView))
        (badgeView.layoutParams as FrameLayout.LayoutParams).gravity = gravity
        badgeView.requestLayout()

        (layout.titleView as? TextView)?.let { titleView ->
            bindings.add(bindText(titleView, nativeAd.title))
            bindings.add(bindClickTracker(titleView))
        }
        (layout.bodyView as? TextView)?.let { bodyView ->
            bindings.add(bindText(bodyView, nativeAd.body))
            bindings.add(bindClickTracker(bodyView))
        }
        (layout.callToActionButton as? TextView)?.let { callToActionButton ->
            bindings.add(bindText(callToActionButton, nativeAd.callToAction))
            bindings.add(bindClickTracker(callToActionButton))
        }
        (layout.profileIconView as? ImageView)?.let { profileIconView ->
            bindings.add(bindImage(profileIconView, nativeAd.profileIcon, 0))
            bindings.add(bindClickTracker(profileIconView))
        }
        (layout.profileNameView as? TextView)?.let { profileNameView ->
            bindings.add(bindText(profileNameView, nativeAd.profileName))
            bindings.add(bindClickTracker(profileNameView))
        }

        (layout.mediaView as? ViewGroup)?.let { mediaContainer ->
            mediaContainer.removeAllViews()
            val mediaView = MediaAdView(mediaContainer.context)
            when (val media = nativeAd.media) {
                is NativeAd.ImageMedia -> {
                    bindings.add(bindImageMedia(mediaView, media))
                    // Only image media gets a ClickTracker here; the video path adds no click
                    // tracker on the media view.
                    bindings.add(bindClickTracker(mediaView))
                }

                is NativeAd.VideoMedia -> {
                    bindings.add(bindVideoMedia(mediaView, media))
                }

                else -> Unit
            }
            // The MediaAdView is added even for media that is neither image nor video, in which
            // case it stays unbound.
            mediaContainer.addView(mediaView)
        }

        // Reported once per renderer construction, after every binding exists.
        adController.renderEvent().report()
    }

    fun clear() {
        // The container tracker is released first because it was added first. Emptying the list
        // means a later call releases nothing again.
        bindings.forEach { it.release() }
        bindings.clear()
    }

    private fun bindNativeAdView(view: AdFitNativeAdView): ViewabilityTracker {
        return ViewabilityTracker(view)
    }

    private fun bindImageMedia(
        mediaView: MediaAdView,
        media: NativeAd.ImageMedia
    ): ImageMediaBinding {
        return ImageMediaBinding(mediaView, media, nativeAd.mediaDescription)
    }

    private fun bindVideoMedia(
        mediaView: MediaAdView,
        media: NativeAd.VideoMedia,
    ): VideoMediaBinding {
        return VideoMediaBinding(mediaView, media, trackers, adController, viewabilityDetector)
    }

    private fun bindAdClick(view: View): AdClickBinding {
        return AdClickBinding(view, nativeAd.clickUrl, filter)
    }

    private fun bindImage(
        view: ImageView,
        media: NativeAd.ImageMedia?,
        placeholder: Int
    ): ImageBinding {
        return ImageBinding(view, imageLoader, media?.imageUrl, placeholder, 0)
    }

    private fun bindText(view: TextView, text: String): TextBinding {
        return TextBinding(view, text)
    }

    private fun bindClickTracker(view: View): ClickTracker {
        return ClickTracker(
            view,
            nativeAd.adId,
            adController.clickTrackingUrls(),
            adController.clickTrackingOptions(),
            filter,
            clickListener
        )
    }

    /**
     * Clears both the image and the player state on the media view before binding, so nothing from
     * an earlier video binding stays visible. It then binds the main image view, and releasing
     * this binding releases that nested image binding.
     */
    private inner class ImageMediaBinding(
        mediaView: MediaAdView,
        media: NativeAd.ImageMedia,
        description: String?,
    ) : Binding() {

        private var imageBinding: Binding? = null

        init {
            mediaView.mediaType = 1
            mediaView.contentDescription = description
            // The media area takes its proportions from the image's own width and height, whereas
            // video always uses 16 by 9.
            mediaView.setMediaSize(media.width, media.height)
            mediaView.resetImage()
            mediaView.resetPlayer()

            val imageView = mediaView.mainImageView
            imageView.visibility = View.VISIBLE

            imageBinding = bindImage(imageView, media, 0)
        }

        override fun onRelease() {
            imageBinding?.release()
            imageBinding = null
        }
    }

    /**
     * Shows the thumbnail with player controls and creates a VideoPlayer. When the player calls
     * back, showError swaps in the error background and an error view. Tapping that view removes
     * it and runs setupPlayer again, and onRelease undoes all of this.
     */
    private inner class VideoMediaBinding(
        private val mediaView: MediaAdView,
        private val video: NativeAd.VideoMedia,
        private val trackers: Trackers,
        private val adController: AdController,
        private val viewabilityDetector: ViewabilityDetector
    ) : Binding() {

        private var player: VideoPlayer? = null
        private var thumbnailBinding: Binding? = null
        private var errorView: View? = null

        init {
            mediaView.mediaType = 2
            mediaView.contentDescription = null
            mediaView.setMediaSize(16, 9)
            setupPlayer()
        }

        private fun removeErrorView(view: MediaAdView) {
            errorView?.let { view.removeView(it) }
        }

        /**
         * Removes the error view, resets the image and the player, and releases the thumbnail
         * binding.
         */
        private fun unbind(view: MediaAdView) {
            removeErrorView(view)
            view.resetImage()
            view.resetPlayer()
            thumbnailBinding?.release()
            thumbnailBinding = null
        }

        private fun showError(view: MediaAdView) {
            // When isActive is false, a player error callback leaves the view untouched.
            if (!isActive) return
            thumbnailBinding?.release()
            thumbnailBinding = null
            view.mainImageView.setImageResource(R.drawable.adfit_error_bg)
            // The error view is inflated only once and reused on later errors. It is inflated
            // without attaching, so it is added explicitly below.
            if (errorView == null) {
                errorView = LayoutInflater.from(view.context).inflate(
                    R.layout.adfit_error_text,
                    view,
                    false
                ).also { errorView ->
                    // Tapping the error view retries playback.
                    errorView.setOnClickListener {
                        if (!isActive) return@setOnClickListener
                        removeErrorView(view)
                        setupPlayer()
                    }
                }
            }
            errorView?.let {
                // The parent check stops the same view from being added twice, which addView would
                // reject with IllegalStateException.
                if (it.parent == null) {
                    view.addView(it)
                }
            }
        }

        private fun showThumbnail(view: MediaAdView) {
            view.showMainImage()
            view.showPlayerViews()
            view.setPlayButtonVisible(true)
            view.setMuteButtonVisible(true)
            view.setProgressVisible(true)
            // A thumbnail is bound only when the video has one; otherwise the main image view
            // keeps its current visibility.
            video.thumbnail?.let { media ->
                val imageView = view.mainImageView
                imageView.visibility = View.VISIBLE
                thumbnailBinding = bindImage(imageView, media, 0)
            }
        }

        private fun setupPlayer() {
            // Release any previous player before creating a new one.
            if (mediaView.playerState != -1) {
                mediaView.releasePlayer()
            }
            showThumbnail(mediaView)
            // A new VideoPlayer is created on each setup, including each retry. The trailing
            // lambda lets the player show the error state through showError.
            player = VideoPlayer(
                mediaView,
                video,
                trackers,
                viewabilityDetector,
                adController.viewableEvent()
            ) {
                showError(mediaView)
            }
        }

        /**
         * Views are torn down before the player itself is released.
         */
        override fun onRelease() {
            thumbnailBinding?.release()
            thumbnailBinding = null
            unbind(mediaView)
            player?.release()
        }

    }

    /**
     * Registers as the delegate's state listener and copies width, height, ratio and visibility
     * into a Visibility builder. That builder's callback pushes each build into the
     * ViewabilityDetector. Without a config, the ratio defaults to 0.5 and the duration to 1000
     * ms.
     */
    private inner class ViewabilityTracker(
        view: AdFitNativeAdView,
    ) : Binding(), AdFitNativeAdView.StateListener {

        private val delegate = view.delegate
        private val visibility = Visibility { updateTracking() }
        val viewability = ViewabilityDetector(view, ratio = config?.viewableRatio() ?: 0.5f)

        private val durationMillis = config?.viewableDuration() ?: 1000L
        /**
         * Zero means no start of visibility has been recorded.
         */
        private var lastVisibleTime = 0L
        private var cancelable: Cancelable? = null

        init {
            // Reports the viewable impression once the view has stayed visible for durationMillis.
            if (!adController.viewableEvent().isReported()) {
                // Example with the 1000 ms default: a visible callback at 5000 records 5000, one
                // at 5600 does nothing, and one at 6100 finds 1100 elapsed and reports. Any
                // invisible callback in between resets the time to 0. Reporting needs a visible
                // callback that arrives after the duration has passed.
                cancelable = viewability.observe { isVisible ->
                    if (isVisible) {
                        val elapsed = SystemClock.elapsedRealtime()
                        if (lastVisibleTime > 0L) {
                            if ((elapsed - lastVisibleTime) >= durationMillis) {
                                // The observation is cancelled before the report, so this tracker
                                // reports at most once.
                                cancelable?.cancel()
                                cancelable = null
                                adController.viewableEvent().report()
                            }
                        } else {
                            lastVisibleTime = elapsed
                        }
                    } else {
                        lastVisibleTime = 0L
                    }
                }
            }
            delegate.setStateListener(this)
            // If the view is already visible when bound, the builder is seeded with the current
            // size and ratio, and the detector is updated right away instead of waiting for a
            // state callback.
            if (delegate.isVisible()) {
                visibility.setVisible(true)
                visibility.setWidth(delegate.width())
                visibility.setHeight(delegate.height())
                visibility.setRatio(delegate.ratio())
                viewability.update(visibility.build())
            }
        }

        /**
         * Each state callback updates only its own field of the builder.
         */
        override fun onWidthChanged() {
            visibility.setWidth(delegate.width())
        }

        override fun onRatioChanged() {
            visibility.setRatio(delegate.ratio())
        }

        override fun onHeightChanged() {
            visibility.setHeight(delegate.height())
        }

        override fun onVisibilityChanged() {
            visibility.setVisible(delegate.isVisible())
        }

        /**
         * Detaches the listener and stops observing. If the duration was never reached, no
         * viewable event is reported.
         */
        override fun onRelease() {
            delegate.setStateListener(null)
            cancelable?.cancel()
            cancelable = null
        }

        private fun updateTracking() {
            viewability.update(visibility.build())
        }

    }

}
