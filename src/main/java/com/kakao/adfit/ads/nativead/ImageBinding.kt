package com.kakao.adfit.ads.nativead

import android.widget.ImageView
import com.kakao.adfit.common.Cancelable

/**
 * Shows [placeholder] (0 for none) until the image at [url] has loaded; when it can't load, shows
 * [errorImage] (0 keeps the placeholder).
 */
internal class ImageBinding(
    private val view: ImageView,
    imageLoader: ImageLoader,
    url: String?,
    placeholder: Int,
    errorImage: Int,
) : Binding() {

    private var request: Cancelable? = null

    init {
        // With no placeholder, the view is cleared so that a reused view drops the image it showed
        // before.
        if (placeholder != 0) view.setImageResource(placeholder) else view.setImageDrawable(null)
        // A null url leaves the placeholder, or an empty view.
        if (url != null) {
            request = imageLoader.load(url) { bitmap ->
                request = null
                if (bitmap != null) {
                    view.setImageBitmap(bitmap)
                } else if (errorImage != 0) {
                    view.setImageResource(errorImage)
                }
            }
        }
    }

    override fun onRelease() {
        // Cancelling keeps a late result from painting over the cleared view.
        request?.cancel()
        request = null
        view.setImageDrawable(null)
    }
}
