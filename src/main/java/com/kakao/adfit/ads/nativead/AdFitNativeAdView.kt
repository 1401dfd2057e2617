/*
 * Holds the ad-info badge and, through Delegate, works out whether the container is shown and what
 * share of it is on screen, telling one StateListener of each change. Size changes arrive through
 * onSizeChanged. Delegate.update() recomputes the other two on every global layout and scroll
 * while attached, on any view or window visibility change, and once more on detach. Because
 * update() compares with the stored values first, the listener hears only real changes.
 */
package com.kakao.adfit.ads.nativead

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * The ad's container view. It holds the ad-info badge, and its delegate reports the container's
 * size, whether it is shown, and how much of it is on screen.
 */
class AdFitNativeAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    interface StateListener {
        fun onWidthChanged()
        fun onHeightChanged()
        fun onRatioChanged()
        fun onVisibilityChanged()
    }

    inner class Delegate {
        private val badge = ImageView(context)
        private var listener: StateListener? = null
        private var visible = false
        private var ratio = 0f
        /**
         * Reused by getGlobalVisibleRect on every update, so scrolling allocates no new Rect.
         */
        private val rect = Rect()

        fun adInfoIconView(): ImageView = badge

        fun setStateListener(listener: StateListener?) {
            this.listener = listener
        }

        fun isVisible(): Boolean = visible

        fun width(): Int = this@AdFitNativeAdView.width

        fun height(): Int = this@AdFitNativeAdView.height

        /**
         * The share of the container that is on screen, from 0 to 1.
         */
        fun ratio(): Float = ratio

        /**
         * The width and height events go out before update() recomputes visibility and ratio, so a
         * listener hears the size change first.
         */
        internal fun sizeChanged(widthChanged: Boolean, heightChanged: Boolean) {
            if (widthChanged) listener?.onWidthChanged()
            if (heightChanged) listener?.onHeightChanged()
            update()
        }

        internal fun update() {
            // isShown needs this view and all its ancestors to be VISIBLE and attached; the window
            // must be visible too.
            val shown = isShown && windowVisibility == View.VISIBLE
            val area = width() * height()
            // getGlobalVisibleRect returns false when none of the view is on screen, which gives
            // 0. Example: a 400×300 container with a 400×150 strip on screen gives 60000 / 120000
            // = 0.5.
            val onScreen = if (shown && area > 0 && getGlobalVisibleRect(rect)) {
                rect.width() * rect.height() / area.toFloat()
            } else {
                0f
            }
            if (visible != shown) {
                visible = shown
                listener?.onVisibilityChanged()
            }
            if (ratio != onScreen) {
                ratio = onScreen
                listener?.onRatioChanged()
            }
        }
    }

    val delegate = Delegate()

    /**
     * A layout pass or scroll anywhere in the window can change the on-screen share without
     * changing this view's size, so both re-run update().
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { delegate.update() }
    private val scrollListener = ViewTreeObserver.OnScrollChangedListener { delegate.update() }

    /**
     * The badge is added in the constructor, before any children from the layout.
     */
    init {
        addView(delegate.adInfoIconView(), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The badge stays above the views that the layout put inside the container.
        delegate.adInfoIconView().bringToFront()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        viewTreeObserver.addOnScrollChangedListener(scrollListener)
    }

    /**
     * Once these listeners are gone, no layout or scroll updates arrive, so update() runs once
     * more after super to record the detached state.
     */
    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        viewTreeObserver.removeOnScrollChangedListener(scrollListener)
        super.onDetachedFromWindow()
        delegate.update()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only a dimension that differs is reported; the first layout from 0×0 reports both.
        delegate.sizeChanged(w != oldw, h != oldh)
    }

    /**
     * This runs when this view or any of its ancestors changes visibility.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        delegate.update()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        delegate.update()
    }
}
