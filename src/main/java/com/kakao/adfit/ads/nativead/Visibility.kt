/*
 * Holds the container's last visible flag, size and on-screen ratio. Each setter calls onChange
 * only when its value differs, and build() copies the values into a ViewabilityDetector.State.
 */
package com.kakao.adfit.ads.nativead

import com.kakao.adfit.common.ViewabilityDetector

/**
 * The ad container's current state. [onChange] runs whenever a value changes.
 */
internal class Visibility(private val onChange: () -> Unit) {

    private var visible = false
    private var width = 0
    private var height = 0
    private var ratio = 0f

    fun setVisible(value: Boolean) {
        if (visible != value) changed { visible = value }
    }

    fun setWidth(value: Int) {
        if (width != value) changed { width = value }
    }

    fun setHeight(value: Int) {
        if (height != value) changed { height = value }
    }

    fun setRatio(value: Float) {
        if (ratio != value) changed { ratio = value }
    }

    fun build(): ViewabilityDetector.State = ViewabilityDetector.State(visible, width, height, ratio)

    /**
     * The value is stored before onChange runs, so a build() inside onChange already sees it.
     */
    private inline fun changed(set: () -> Unit) {
        set()
        onChange()
    }
}
