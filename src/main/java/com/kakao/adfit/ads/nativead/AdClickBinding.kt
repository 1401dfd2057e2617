package com.kakao.adfit.ads.nativead

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.kakao.adfit.support.BrowserLauncher
import com.kakao.adfit.util.Logger

/**
 * A click on the view opens [url], unless [filter] passes it to code that handles it itself. An
 * http URL that the app may not load in clear text goes to an external browser.
 */
internal class AdClickBinding(
    private val view: View,
    private val url: String,
    private val filter: (String) -> Boolean,
) : Binding() {

    init {
        // This replaces any click listener the view already had. onRelease() removes it and makes
        // the view unclickable.
        view.setOnClickListener {
            if (!filter(url)) open(it.context)
        }
    }

    private fun open(context: Context) {
        // When the external browser takes the URL, no ACTION_VIEW intent is started as well.
        if (BrowserLauncher.openInExternalBrowser(context, url)) return
        try {
            // NEW_TASK lets this start from a context that is not an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // When no app can open the URL, the click is logged and otherwise dropped.
            Logger.error("No activity opens $url", e)
        }
    }

    override fun onRelease() {
        view.setOnClickListener(null)
        view.isClickable = false
    }
}
