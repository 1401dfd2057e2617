package com.kakao.adfit.ads.nativead

/**
 * One native ad's content, as the ad network answers it.
 */
class NativeAd(
    val adId: String,
    val title: String,
    val body: String,
    val callToAction: String,
    val profileName: String,
    val profileIcon: ImageMedia?,
    val adInfoIcon: ImageMedia?,
    val media: Media?,
    val mediaDescription: String?,
    val clickUrl: String,
) {

    interface Media

    /**
     * The width and height come from the ad's content, not from the loaded bitmap.
     */
    class ImageMedia(val imageUrl: String, val width: Int, val height: Int) : Media

    /**
     * [vast] is the VAST document itself; the video's media files are read from it.
     */
    class VideoMedia(val thumbnail: ImageMedia?, val vast: String) : Media
}
