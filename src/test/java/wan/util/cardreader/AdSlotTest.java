/*
 * Runs the app's ad slot end to end: the launched activity binds a native ad through WanAds, and a
 * Beacons listener on loopback receives the ad's requests so they can be counted per path. Helpers
 * reach the binder and its ad controller through private fields by reflection. They also move the
 * main looper's clock by hand so the viewable timer can be timed. Each test launches with NFC on
 * and no network and closes the listener afterwards.
 */
package wan.util.cardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.kakao.adfit.ads.AdController;
import com.kakao.adfit.ads.nativead.AdFitNativeAdBinder;
import com.kakao.adfit.ads.nativead.AdFitNativeAdView;
import com.kakao.adfit.media.MediaAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdSlotTest {

    private Beacons beacons;
    private ActivityController<CardReaderActivity> controller;
    private CardReaderActivity activity;

    @Before
    public void start() throws Exception {
        AppHost.nfc(true);
        AppHost.network(false);
        // Beacons is created before launch, so the ad's base URL already points at the listener
        // when the activity asks for its ad.
        beacons = new Beacons();
        controller = AppHost.launch();
        activity = controller.get();
    }

    @After
    public void stop() {
        beacons.close();
    }

    /**
     * Reads a declared field, static when owner is a Class and of the instance otherwise;
     * superclasses are not searched.
     */
    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static AdFitNativeAdBinder binder() throws Exception {
        // wanAds is read as a static field of CardReaderActivity, and its binder is read from it.
        return (AdFitNativeAdBinder) field(field(CardReaderActivity.class, "wanAds"), "binder");
    }

    static AdController adController() throws Exception {
        return (AdController) field(binder(), "adController");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showsTheAdAndReportsItsRenderOnce() throws Exception {
        assertEquals("교통카드 충전은 간편하게", text(R.id.adTitle));
        assertEquals("앱에서 바로 충전하고 잔액을 확인하세요.", text(R.id.adBody));
        assertEquals("자세히 보기", text(R.id.adCallToAction));
        assertEquals("광고주", text(R.id.adProfileName));

        AdFitNativeAdView adView = activity.findViewById(R.id.adView);
        ImageView badge = adView.getDelegate().adInfoIconView();
        // The ad-info badge is placed with the gravity WanAds passes to requestNativeAd.
        assertEquals(Gravity.TOP | Gravity.END, ((FrameLayout.LayoutParams) badge.getLayoutParams()).gravity);
        // The badge's own image is not served, so its placeholder stays.
        beacons.hits("/image/adinfo.png", 1);
        AppHost.idle();
        assertEquals(R.drawable.adfit_icon_ad_info, shadowOf(badge.getDrawable()).getCreatedFromResId());

        MediaAdView media = (MediaAdView) ((FrameLayout) activity.findViewById(R.id.adMedia)).getChildAt(0);
        assertEquals(1, media.getMediaType());
        assertEquals("광고 이미지", media.getContentDescription());
        beacons.hits("/image/main.png", 1);
        // The main image arrives over the network, so this polls up to 100 times, 10 ms apart,
        // idling the looper each time until a drawable appears.
        for (int i = 0; i < 100 && media.getMainImageView().getDrawable() == null; i++) {
            Thread.sleep(10);
            AppHost.idle();
        }
        assertNotNull(media.getMainImageView().getDrawable());

        // hits returns once the count reaches 1, after a short extra wait, so equality with 1
        // shows the render was reported only once.
        assertEquals(1, beacons.hits("/event/render", 1));
    }

    @Test
    public void aClickSendsTheClickTrackingAndTellsTheListenerAndTheBadgeOpensTheAd() throws Exception {
        List<View> clicked = new ArrayList<>();
        binder().setOnAdClickListener(clicked::add);

        View title = activity.findViewById(R.id.adTitle);
        title.performClick();
        activity.findViewById(R.id.adCallToAction).performClick();
        activity.findViewById(R.id.adProfileIcon).performClick();
        // Three clicks on different ad parts send three click-tracking requests but only one click
        // event, and the last request carries the ad's id header.
        assertEquals(3, beacons.hits("/track/click", 3));
        assertEquals("stub-ad-1", beacons.lastHeaders.get("X-ad-id"));
        assertEquals(1, beacons.hits("/event/click", 1));
        assertEquals(3, clicked.size());
        assertEquals(title, clicked.get(0));

        AdFitNativeAdView adView = activity.findViewById(R.id.adView);
        adView.getDelegate().adInfoIconView().performClick();
        // Clicking the badge starts a view of the landing URL on the listener.
        assertEquals(beacons.url("/landing"), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theViewableEventComesAfterASecondInSightAndHidingStartsTheTimerAgain() throws Exception {
        // Half a second in sight is not enough. Hiding and showing the view restarts the timer, so
        // it is unreported 800 ms later and reported only at 1100 ms. Two more seconds bring no
        // second beacon.
        AdController ad = adController();
        idleFor(500);
        assertFalse(ad.viewableEvent().isReported());
        View adView = activity.findViewById(R.id.adView);
        adView.setVisibility(View.INVISIBLE);
        adView.setVisibility(View.VISIBLE);
        AppHost.idle();
        idleFor(800);
        assertFalse(ad.viewableEvent().isReported());
        idleFor(300);
        assertTrue(ad.viewableEvent().isReported());
        assertEquals(1, beacons.hits("/event/viewable", 1));
        idleFor(2000);
        assertEquals(1, beacons.hits("/event/viewable", 2));
    }
}
