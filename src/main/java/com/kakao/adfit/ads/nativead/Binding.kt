package com.kakao.adfit.ads.nativead

/**
 * Puts one piece of an ad on one view. release() undoes it, once.
 */
internal abstract class Binding {

    /**
     * False once release() has run. onRelease() runs at most once.
     */
    var isActive = true
        private set

    fun release() {
        if (!isActive) return
        isActive = false
        onRelease()
    }

    protected abstract fun onRelease()
}
