package com.kakao.adfit.ads

import com.kakao.adfit.ads.nativead.Trackers

/**
 * One ad's events, each reported once with its tracking URLs, and the click tracking that every
 * click on the ad sends.
 */
class AdController(
    renderUrls: List<String>,
    viewableUrls: List<String>,
    clickUrls: List<String>,
    private val clickTrackingUrls: List<String>,
    private val clickTrackingOptions: Map<String, String>,
) {

    /**
     * Only the first report() sends the URLs. Later calls do nothing, so callers may report as
     * often as they like.
     */
    class Event(private val urls: List<String>) {
        private var reported = false

        fun isReported(): Boolean = reported

        fun report() {
            if (reported) return
            reported = true
            Trackers().send(urls)
        }
    }

    /**
     * Each event exists once for the controller's life, so it is sent at most once however often
     * the ad is bound.
     */
    private val render = Event(renderUrls)
    private val viewable = Event(viewableUrls)
    private val click = Event(clickUrls)

    fun renderEvent(): Event = render

    fun viewableEvent(): Event = viewable

    fun clickEvent(): Event = click

    fun clickTrackingUrls(): List<String> = clickTrackingUrls

    /**
     * The request headers that go with each click tracking URL.
     */
    fun clickTrackingOptions(): Map<String, String> = clickTrackingOptions
}
