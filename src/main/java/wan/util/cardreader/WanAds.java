package wan.util.cardreader;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.kakao.adfit.ads.nativead.AdFitNativeAdBinder;
import com.kakao.adfit.ads.nativead.AdFitNativeAdLayout;
import com.kakao.adfit.video.VideoPlayerView;

import adnetwork.AdNetwork;

/**
 * The app's ad slot: asks the ad network for one native ad and shows it in activity_main's ad
 * area, and follows the activity's lifecycle: pause and resume its video, destroy unbinds it.
 */
public class WanAds
{
	private final AdFitNativeAdBinder binder;
	private final ViewGroup mediaContainer;
	private boolean videoPaused = false;

	public WanAds(Activity activity)
	{
		mediaContainer = activity.findViewById(R.id.adMedia);
		AdFitNativeAdLayout layout = new AdFitNativeAdLayout(
				activity.findViewById(R.id.adView),
				activity.findViewById(R.id.adTitle),
				activity.findViewById(R.id.adBody),
				activity.findViewById(R.id.adCallToAction),
				activity.findViewById(R.id.adProfileIcon),
				activity.findViewById(R.id.adProfileName),
				mediaContainer);

		// This gravity places the ad-info badge in the top end corner; AdSlotTest checks this
		// exact value.
		binder = AdNetwork.requestNativeAd(Gravity.TOP | Gravity.END);
		binder.bind(layout);
	}

	private VideoPlayerView video()
	{
		// Gives null when the container is empty or its first child is not a video player.
		View media = mediaContainer.getChildAt(0);
		return media instanceof VideoPlayerView ? (VideoPlayerView) media : null;
	}

	public void pause()
	{
		VideoPlayerView video = video();
		if (video != null && video.isPlaying()) {
			video.pause();
			// Set only when this class paused a playing video, so resume never restarts one the
			// user paused.
			videoPaused = true;
		}
	}

	public void resume()
	{
		VideoPlayerView video = video();
		if (video != null && videoPaused)
			video.resume();
		// Cleared even when no video is found, so a later resume cannot act on a stale pause.
		videoPaused = false;
	}

	public void destroy()
	{
		binder.unbind();
	}
}
