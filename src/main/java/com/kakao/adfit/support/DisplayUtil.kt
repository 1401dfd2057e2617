/*
 * Reads display sizes and fills the caller's Point in place, which each public method also
 * returns. getSize gives the app-usable area. getRealSize aims for the full physical size, using
 * Display.getRealSize from API 17 and the hidden getRawWidth and getRawHeight methods, reached by
 * reflection, on older versions.
 */
package com.kakao.adfit.support

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.Display
import android.view.WindowManager
import com.kakao.adfit.common.ErrorReporter

object DisplayUtil {

    /**
     * Both raw values are fetched by reflection; any failure is reported and then getSize
     * overwrites both x and y, so the result may exclude system decorations.
     */
    private fun getRawSize(display: Display, point: Point) {
        try {
            point.x = Display::class.java.getMethod("getRawWidth").invoke(display) as Int
            point.y = Display::class.java.getMethod("getRawHeight").invoke(display) as Int
        } catch (e: Exception) {
            ErrorReporter.getInstance().report(RuntimeException("Failed to get display raw size", e))
            display.getSize(point)
        }
    }

    fun getDefaultDisplay(context: Context): Display {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return windowManager.defaultDisplay
    }

    fun getSize(display: Display, point: Point): Point {
        display.getSize(point)
        return point
    }

    fun getRealSize(display: Display, point: Point): Point {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point)
        } else {
            getRawSize(display, point)
        }
        return point
    }

}
