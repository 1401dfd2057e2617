/*
 * An ImageView that sizes itself the same way as VideoTextureView: it fits the largest box of a
 * width-to-height ratio, starting at 16:9, inside both the parent's measure spec and the display
 * metrics. The display is only held while the view is attached, so measuring before attach uses
 * plain ImageView sizing. @JvmOverloads adds the one- and two-argument constructors needed for
 * code and layout inflation.
 */
package com.kakao.adfit.video

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import android.widget.ImageView

internal class VideoThumbnailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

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
        // A non-positive ratio side skips aspect fitting entirely, which also avoids division by
        // zero.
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
            // Height follows from width first, e.g. fitWidth 720 at 4:3 gives 720*3/4 = 540; if
            // fitHeight were only 400, the else branch instead gives width 400*4/3 = 533,
            // truncated by integer division.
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
