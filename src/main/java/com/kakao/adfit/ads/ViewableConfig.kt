package com.kakao.adfit.ads

/**
 * The ad's viewability rule: the share of the ad that must be on screen, and for how long.
 */
class ViewableConfig(private val ratio: Float, private val durationMillis: Long) {

    fun viewableRatio(): Float = ratio

    /**
     * The time is in milliseconds, as the constructor's durationMillis.
     */
    fun viewableDuration(): Long = durationMillis
}
