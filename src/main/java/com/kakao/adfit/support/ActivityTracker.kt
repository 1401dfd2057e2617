/*
 * Tracks whether any of the app's activities are currently started or resumed by registering one
 * lifecycle callback object with the Application and keeping weak references in two lists. Start
 * and resume events add entries, while stop and pause events remove them. Create and destroy
 * events prune references whose activities have been collected. hasResumedActivity and
 * hasStartedActivity only read the lists. The lists are plain ArrayLists with no locking.
 */
package com.kakao.adfit.support

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

object ActivityTracker {

    private val callbacks = ActivityRecorder()
    private val registered = AtomicBoolean(false)

    internal class ActivityRecorder : Application.ActivityLifecycleCallbacks {

        // Weak references let a tracked activity still be garbage-collected; one entry is added
        // per start event, so stop must remove a matching entry to keep counts balanced.
        val startedActivities = ArrayList<WeakReference<Activity>>()
        val resumedActivities = ArrayList<WeakReference<Activity>>()

        // Drops entries whose activity is gone; this only runs on create and destroy events, so
        // the queries below must still skip cleared entries themselves.
        private fun removeClearedRefs() {
            resumedActivities.removeAll { it.get() == null }
            startedActivities.removeAll { it.get() == null }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            removeClearedRefs()
        }

        override fun onActivityDestroyed(activity: Activity) {
            removeClearedRefs()
        }

        override fun onActivityPaused(activity: Activity) {
            // Matches by identity and removes only the first entry for this instance; when nothing
            // matches the index is -1 and the list is left unchanged.
            resumedActivities.indexOfFirst {
                it.get() === activity
            }.let {
                if (it >= 0) {
                    resumedActivities.removeAt(it)
                }
            }
        }

        override fun onActivityResumed(activity: Activity) {
            resumedActivities += WeakReference(activity)

        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            // no op.
        }

        override fun onActivityStarted(activity: Activity) {
            startedActivities += WeakReference(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            startedActivities.indexOfFirst {
                it.get() === activity
            }.let {
                if (it >= 0) {
                    startedActivities.removeAt(it)
                }
            }
        }

    }

    fun register(application: Application) {
        // compareAndSet ensures the callbacks are registered at most once, even if several threads
        // call this together.
        if (registered.compareAndSet(false, true)) {
            application.registerActivityLifecycleCallbacks(callbacks)
        }
    }

    fun register(context: Context) {
        // The early check skips the cast once registered; the cast throws ClassCastException if
        // applicationContext is not an Application.
        if (!registered.get()) {
            register(context.applicationContext as Application)
        }
    }

    fun hasResumedActivity(): Boolean {
        return callbacks.resumedActivities.any { it.get() != null }
    }

    fun hasStartedActivity(): Boolean {
        return callbacks.startedActivities.any { it.get() != null }
    }

}
