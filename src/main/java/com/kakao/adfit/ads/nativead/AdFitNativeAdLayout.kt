package com.kakao.adfit.ads.nativead

import android.view.View

/**
 * The app's views for one ad. A view that is null, or not of the kind its piece needs, is left out.
 */
class AdFitNativeAdLayout(
    val containerView: AdFitNativeAdView,
    val titleView: View?,
    val bodyView: View?,
    val callToActionButton: View?,
    val profileIconView: View?,
    val profileNameView: View?,
    val mediaView: View?,
)
