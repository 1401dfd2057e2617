// A stand-in for the ad network's server, which is not rebuilt here. It answers an ad request with
// the one ad in the data file adResource (native_ad.json beside this file), in which "{base}"
// stands for baseUrl: the ad's images, beacons and click URL go there. Tests point baseUrl at a
// listener of their own on this machine.
package adnetwork

import com.kakao.adfit.ads.AdController
import com.kakao.adfit.ads.ViewableConfig
import com.kakao.adfit.ads.nativead.AdFitNativeAdBinder
import com.kakao.adfit.ads.nativead.NativeAd
import org.json.JSONArray
import org.json.JSONObject

object AdNetwork {

    @JvmStatic
    var baseUrl: String = System.getProperty("adnetwork.url", "http://localhost:8765")

    @JvmStatic
    var adResource = "/adnetwork/native_ad.json"

    /**
     * One native ad, with its ad-info badge at [gravity].
     */
    @JvmStatic
    fun requestNativeAd(gravity: Int): AdFitNativeAdBinder {
        val text = AdNetwork::class.java.getResourceAsStream(adResource)!!.bufferedReader().use { it.readText() }
        val json = JSONObject(text.replace("{base}", baseUrl))
        val video = json.optJSONObject("video")
        val ad = NativeAd(
            adId = json.getString("adId"),
            title = json.getString("title"),
            body = json.getString("body"),
            callToAction = json.getString("callToAction"),
            profileName = json.getString("profileName"),
            profileIcon = image(json.optJSONObject("profileIcon")),
            adInfoIcon = image(json.optJSONObject("adInfoIcon")),
            media = if (video != null) {
                NativeAd.VideoMedia(image(video.optJSONObject("thumbnail")), video.getString("vast"))
            } else {
                image(json.optJSONObject("image"))
            },
            mediaDescription = json.optString("mediaDescription").ifEmpty { null },
            clickUrl = json.getString("clickUrl"),
        )
        val controller = AdController(
            urls(json, "renderTrackers"),
            urls(json, "viewableTrackers"),
            urls(json, "clickTrackers"),
            urls(json, "clickTrackingUrls"),
            json.optJSONObject("clickTrackingHeaders")?.let { headers ->
                headers.keys().asSequence().associateWith { headers.getString(it) }
            }.orEmpty(),
        )
        val config = json.optJSONObject("viewable")?.let {
            ViewableConfig(it.getDouble("ratio").toFloat(), it.getLong("durationMillis"))
        }
        return AdFitNativeAdBinder(ad, config, controller, gravity)
    }

    private fun image(json: JSONObject?): NativeAd.ImageMedia? =
        json?.let { NativeAd.ImageMedia(it.getString("url"), it.optInt("width"), it.optInt("height")) }

    private fun urls(json: JSONObject, name: String): List<String> {
        val array = json.optJSONArray(name) ?: JSONArray()
        return List(array.length()) { array.getString(it) }
    }
}
