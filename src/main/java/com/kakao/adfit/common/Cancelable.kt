package com.kakao.adfit.common

/**
 * Stops what was started, such as an observation or a load.
 */
fun interface Cancelable {
    /**
     * Here it is made from lambdas, such as ImageLoader's flag and the detector's observer
     * removal.
     */
    fun cancel()
}
