/*
 * Sends tracking URLs as plain GET requests on one background thread that all Trackers instances
 * share, so requests go out in the order they were queued. The instance method sends a list with
 * no headers; the companion send adds request headers.
 */
package com.kakao.adfit.ads.nativead

import com.kakao.adfit.util.Logger
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Sends tracking URLs off the main thread, in order. A URL that fails is logged and dropped.
 */
class Trackers {

    fun send(urls: Collection<String>) {
        urls.forEach { send(it, emptyMap()) }
    }

    companion object {
        private val executor = Executors.newSingleThreadExecutor()

        fun send(url: String, headers: Map<String, String>) {
            executor.execute {
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                    // Reading responseCode is what makes the request go out.
                    Logger.debug("Tracking $url: ${connection.responseCode}")
                    connection.disconnect()
                } catch (e: Exception) {
                    Logger.error("Failed to send $url", e)
                }
            }
        }
    }
}
