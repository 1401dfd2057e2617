package com.kakao.adfit.ads.nativead

import android.view.View
import com.kakao.adfit.util.Logger

/**
 * A click on the view sends the click tracking [urls] with [options] as request headers, all but
 * those that [filter] passes to code that handles them itself, then calls [listener].
 */
internal class ClickTracker(
    private val view: View,
    private val adId: String,
    private val urls: List<String>,
    private val options: Map<String, String>,
    private val filter: (String) -> Boolean,
    private val listener: (View) -> Unit,
) : Binding() {

    init {
        // This replaces any earlier click listener on the view.
        view.setOnClickListener { clicked ->
            Logger.debug("Ad clicked: $adId")
            // Each URL is queued on the shared tracker thread. The listener runs at once without
            // waiting for them.
            urls.filterNot(filter).forEach { Trackers.send(it, options) }
            listener(clicked)
        }
    }

    override fun onRelease() {
        view.setOnClickListener(null)
        view.isClickable = false
    }
}
