/*
 * A TextureView that measures itself to the largest box of its aspect ratio, 16:9 by default,
 * fitting inside both the parent's measure spec and the display's metrics. The display is captured
 * on attach and cleared on detach, and onMeasure uses it to cap each side. Without a display, or
 * when either ratio value is zero or negative, it falls back to normal measuring. setAspectRatio
 * requests a layout only when a value actually changes.
 */
package com.kakao.adfit.video

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Display
import android.view.TextureView
import android.view.WindowManager

internal class VideoTextureView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : TextureView(context, attrs, defStyleAttr) {

    private var display: Display? = null
    private var aspectWidth: Int = 16
    private var aspectHeight: Int = 9
    private val metrics = DisplayMetrics()

    // View has a static resolveSize(int, int) of its own, which this must not clash with.
    @JvmName("resolveSizeToSpec")
    private fun resolveSize(size: Int, spec: Int): Int {
        val specMode = MeasureSpec.getMode(spec)
        val specSize = MeasureSpec.getSize(spec)
        return if (specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY) {
            minOf(size, specSize)
        } else {
            size
        }
    }

    fun setAspectRatio(aspectWidth: Int, aspectHeight: Int) {
        if (this.aspectWidth != aspectWidth || this.aspectHeight != aspectHeight) {
            this.aspectWidth = aspectWidth
            this.aspectHeight = aspectHeight
            requestLayout()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        display = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        } else {
            getDisplay()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        display = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // This guard also keeps the divisions below from dividing by zero.
        if (aspectWidth <= 0 || aspectHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        display?.let { display ->
            display.getMetrics(metrics)
            val w = metrics.widthPixels
            val h = metrics.heightPixels

            val fitWidth = resolveSize(w, widthMeasureSpec)
            val fitHeight = resolveSize(h, heightMeasureSpec)
            // Integer math, e.g. fitWidth 1080 at 16:9 gives 1080*9/16 = 607; if fitHeight were
            // only 500, the else branch gives width 500*16/9 = 888 with height 500.
            val fixedHeight = fitWidth * aspectHeight / aspectWidth
            if (fixedHeight <= fitHeight) {
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(fitWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(fixedHeight, MeasureSpec.EXACTLY)
                )
            } else {
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(fitHeight * aspectWidth / aspectHeight, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(fitHeight, MeasureSpec.EXACTLY)
                )
            }
        } ?: super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

}
