/*
 * Robolectric tests for the video ad in the activity's ad slot. The ad network stub is pointed at
 * a video ad resource, and a local Beacons listener counts the tracking hits. ShadowMediaPlayer is
 * told the mp4 can be decoded, and the test hands the player its surface itself. The tests check
 * player states and thumbnail visibility, quartile beacons, pausing when hidden or paused, the
 * error view with its retry, and cleanup on destroy.
 */
package wan.util.cardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.SurfaceTexture;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kakao.adfit.ads.nativead.NativeAdRenderer;
import com.kakao.adfit.media.MediaAdView;
import com.kakao.adfit.video.TextureMediaPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import adnetwork.AdNetwork;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

    private Beacons beacons;
    private ActivityController<CardReaderActivity> controller;
    private MediaAdView media;

    @Before
    public void device() throws Exception {
        AppHost.nfc(true);
        AppHost.network(false);
        beacons = new Beacons();
        // The stub reads adResource on each request and the field is static, so it is switched
        // before launch and restored in stop for other test classes.
        AdNetwork.setAdResource("/adnetwork/video_ad.json");
    }

    @After
    public void stop() {
        AdNetwork.setAdResource("/adnetwork/native_ad.json");
        beacons.close();
    }

    private void decodable() {
        // MediaInfo takes a 4000 ms duration and a 100 ms preparation delay; without it the shadow
        // player cannot prepare this URL, which the error test relies on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(beacons.url("/video.mp4")), new ShadowMediaPlayer.MediaInfo(4000, 100));
    }

    private void launch() throws Exception {
        controller = AppHost.launch();
        // The MediaAdView is the first child of the adMedia frame.
        media = (MediaAdView) ((FrameLayout) controller.get().findViewById(R.id.adMedia)).getChildAt(0);
    }

    /** The renderer gives the video its surface. */
    private void surface() {
        ((TextureMediaPlayerView) media.getChildAt(0)).onSurfaceTextureAvailable(new SurfaceTexture(0), 16, 9);
    }

    private View errorView() {
        // The error view, when present, is a TextView added as the media view's last child.
        View last = media.getChildAt(media.getChildCount() - 1);
        return last instanceof TextView ? last : null;
    }

    /**
     * Before the surface exists the thumbnail stays visible; it hides once playback starts. Idling
     * 4000 ms more covers the whole duration, so each tracking event fires once and no error
     * beacon is sent.
     */
    @Test
    public void playsTheVastMp4WhileVisibleAndSendsItsTracking() throws Exception {
        decodable();
        launch();
        assertEquals(2, media.getMediaType());
        AdSlotTest.idleFor(300);
        assertEquals(View.VISIBLE, media.getMainImageView().getVisibility());

        surface();
        AdSlotTest.idleFor(100);
        assertEquals(2, media.getPlayerState());
        assertEquals(View.GONE, media.getMainImageView().getVisibility());
        assertEquals(1, beacons.hits("/vast/start", 1));

        AdSlotTest.idleFor(4000);
        assertEquals(7, media.getPlayerState());
        for (String event : new String[] {"impression", "firstQuartile", "midpoint", "thirdQuartile", "complete"})
            assertEquals(event, 1, beacons.hits("/vast/" + event, 1));
        assertEquals(0, beacons.hits("/vast/error", 0));
    }

    /**
     * Hiding adView and pausing the activity both move the player to state 3, and time passing
     * while paused leaves it there. Showing or resuming moves it to state 4.
     */
    @Test
    public void pausesWhileHiddenAndWithTheActivity() throws Exception {
        decodable();
        launch();
        surface();
        AdSlotTest.idleFor(300);
        View adView = controller.get().findViewById(R.id.adView);
        adView.setVisibility(View.INVISIBLE);
        AdSlotTest.idleFor(200);
        assertEquals(3, media.getPlayerState());
        adView.setVisibility(View.VISIBLE);
        AdSlotTest.idleFor(200);
        assertEquals(4, media.getPlayerState());

        controller.pause();
        assertEquals(3, media.getPlayerState());
        AdSlotTest.idleFor(500);
        assertEquals(3, media.getPlayerState());
        controller.resume();
        assertEquals(4, media.getPlayerState());
    }

    /**
     * Without decodable media the error text appears and one error beacon is sent. Once the media
     * is registered, tapping the error view retries, and the view is removed after the surface
     * arrives.
     */
    @Test
    public void showsTheErrorViewWhenTheVideoCantPlayAndATapRetries() throws Exception {
        launch();
        TextView error = (TextView) errorView();
        assertEquals("동영상을 재생할 수 없습니다. 누르면 다시 시도합니다.", error.getText().toString());
        assertEquals(1, beacons.hits("/vast/error", 1));

        decodable();
        error.performClick();
        surface();
        AdSlotTest.idleFor(300);
        assertNull(errorView());
        assertEquals(2, media.getPlayerState());
    }

    @Test
    public void destroyUnbindsEveryBindingAndASecondClearDoesNothing() throws Exception {
        decodable();
        launch();
        surface();
        AdSlotTest.idleFor(300);
        // The renderer is read from the binder before destroy, so clear can be called a second
        // time afterwards.
        NativeAdRenderer renderer = (NativeAdRenderer) AdSlotTest.field(AdSlotTest.binder(), "renderer");
        TextView title = controller.get().findViewById(R.id.adTitle);
        controller.pause().stop().destroy();
        assertEquals("", title.getText().toString());
        assertFalse(title.hasOnClickListeners());
        assertEquals(-1, media.getPlayerState());

        // Setting text after destroy checks that the second clear leaves the view alone.
        title.setText("x");
        renderer.clear();
        assertEquals("x", title.getText().toString());
    }
}
