package com.kakao.adfit.ads.nativead

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.kakao.adfit.common.Cancelable
import com.kakao.adfit.util.Logger
import java.net.URL
import java.util.concurrent.Executors

/**
 * Loads an image URL into a bitmap off the main thread, and hands it over (null when it could not
 * be loaded) on the main thread unless the load was cancelled.
 */
internal class ImageLoader {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun load(url: String, onLoaded: (Bitmap?) -> Unit): Cancelable {
        // Cancelling does not stop the download. It only keeps onLoaded from running.
        var cancelled = false
        executor.execute {
            val bitmap = try {
                // decodeStream returns null for data it cannot decode, and that is handed on like
                // a failed load.
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Logger.error("Failed to load image: $url", e)
                null
            }
            mainHandler.post {
                if (!cancelled) onLoaded(bitmap)
            }
        }
        return Cancelable { cancelled = true }
    }

    companion object {
        /**
         * One pool is shared by all loaders. A cached pool starts a thread per concurrent load and
         * reuses idle ones.
         */
        private val executor = Executors.newCachedThreadPool()
    }
}
