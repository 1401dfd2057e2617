package com.kakao.adfit.common

import com.kakao.adfit.util.Logger

/**
 * Reports errors that the ad code caught. They are logged; nothing is sent anywhere.
 */
class ErrorReporter private constructor() {

    fun report(error: Throwable) {
        Logger.error("Error reported", error)
    }

    companion object {
        /**
         * One instance for the process, made when the class is first used.
         */
        private val instance = ErrorReporter()

        @JvmStatic
        fun getInstance(): ErrorReporter = instance
    }
}
