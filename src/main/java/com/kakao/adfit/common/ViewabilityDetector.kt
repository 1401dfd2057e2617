package com.kakao.adfit.common

import android.view.View

/**
 * Tells its observers whether the view counts as visible: shown, with a size, and at least [ratio]
 * of it on screen. While it stays visible it tells them again every [INTERVAL_MILLIS], so that an
 * observer can time how long the view has been visible.
 */
class ViewabilityDetector(private val view: View, private val ratio: Float) {

    /**
     * The view's state as the container reports it.
     */
    class State(val visible: Boolean, val width: Int, val height: Int, val ratio: Float)

    /**
     * Kept in the order of observe(). An observer added twice is told twice.
     */
    private val observers = ArrayList<(Boolean) -> Unit>()
    private var isVisible = false
    private val tick = Runnable { notifyObservers() }

    fun observe(observer: (Boolean) -> Unit): Cancelable {
        observers.add(observer)
        // A new observer of a view that is already visible hears so at the next tick.
        if (isVisible) {
            view.removeCallbacks(tick)
            view.post(tick)
        }
        return Cancelable { observers.remove(observer) }
    }

    fun update(state: State) {
        // A zero width or height never counts as visible, whatever the ratio.
        isVisible = state.visible && state.width > 0 && state.height > 0 && state.ratio >= ratio
        // Dropping the pending tick restarts the interval from this update, so observers are not
        // told twice in quick succession.
        view.removeCallbacks(tick)
        notifyObservers()
    }

    private fun notifyObservers() {
        // A copy, because an observer may cancel itself while it is told.
        observers.toList().forEach { it(isVisible) }
        // The tick stops by itself once the view is not visible or nobody is observing.
        if (isVisible && observers.isNotEmpty()) {
            view.postDelayed(tick, INTERVAL_MILLIS)
        }
    }

    companion object {
        /**
         * Ten ticks make one second of visible time.
         */
        private const val INTERVAL_MILLIS = 100L
    }
}
