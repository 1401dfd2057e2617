package com.kakao.adfit.ads.nativead

import android.view.View
import com.kakao.adfit.ads.AdController
import com.kakao.adfit.ads.ViewableConfig

/**
 * Holds one ad. bind() puts it on the app's views through a NativeAdRenderer, with the ad-info
 * badge at [gravity]; unbind() takes it off again.
 */
class AdFitNativeAdBinder(
    private val nativeAd: NativeAd,
    private val config: ViewableConfig?,
    private val adController: AdController,
    private val gravity: Int,
) {

    fun interface OnAdClickListener {
        fun onAdClicked(view: View)
    }

    var onAdClickListener: OnAdClickListener? = null

    private var renderer: NativeAdRenderer? = null

    fun bind(layout: AdFitNativeAdLayout) {
        // Unbinding first means bind() can be called again, even with another layout, without two
        // renderers on the views.
        unbind()
        renderer = NativeAdRenderer(this, layout, nativeAd, config, adController, ImageLoader(), Trackers(), gravity)
    }

    /**
     * Does nothing when nothing is bound.
     */
    fun unbind() {
        renderer?.clear()
        renderer = null
    }
}
