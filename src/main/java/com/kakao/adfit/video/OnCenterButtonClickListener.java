package com.kakao.adfit.video;

/**
 * Takes over the click on a VideoAdView's centre button.
 */
public interface OnCenterButtonClickListener {

    /**
     * Takes no arguments, so the listener must know which view it was set on.
     */
    void onCenterButtonClick();
}
