/*
 * Shows one fixed text in a TextView, and clears it on release.
 */
package com.kakao.adfit.ads.nativead

import android.widget.TextView

internal class TextBinding(private val view: TextView, text: String) : Binding() {

    init {
        view.text = text
    }

    override fun onRelease() {
        view.text = null
    }
}
