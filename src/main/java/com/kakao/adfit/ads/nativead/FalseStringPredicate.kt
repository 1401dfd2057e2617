/*
 * A function object that returns false for every string it is given.
 */
package com.kakao.adfit.ads.nativead

internal object FalseStringPredicate : (String) -> Boolean {
    override fun invoke(value: String): Boolean {
        return false
    }
}
