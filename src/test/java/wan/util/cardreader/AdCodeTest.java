/*
 * Exercises the ad SDK's own pieces directly under Robolectric, without the app's screen: VAST XML
 * parsing, the video ad view's playback controls and sizing, the browser launcher's rules for
 * opening links outside the app, the kept SDK id, the activity tracker and the display sizes. The
 * browser tests share the application's package manager and default preferences through
 * AppHost.context(). The cleartext policy one test switches off is put back after every test by
 * permitCleartext. Playback tests move time forward with AdSlotTest.idleFor, which advances the
 * main looper's clock.
 */
package wan.util.cardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.security.FrameworkNetworkSecurityPolicy;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.kakao.adfit.support.ActivityTracker;
import com.kakao.adfit.support.BrowserLauncher;
import com.kakao.adfit.support.DisplayUtil;
import com.kakao.adfit.vast.TrackingEvent;
import com.kakao.adfit.vast.VastAd;
import com.kakao.adfit.vast.VastMediaFile;
import com.kakao.adfit.vast.VastParser;
import com.kakao.adfit.video.TextureMediaPlayerView;
import com.kakao.adfit.video.VideoAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdCodeTest {

    /**
     * Shared creatives block: a linear creative with two tracking entries, two media files and
     * click URLs, followed by a non-linear creative. The second Tracking spells its event "Start"
     * and carries an offset. Only the mp4 file has width, height and bitrate attributes.
     */
    private static final String LINEAR = "<Creatives><Creative><Linear skipoffset=\"25%\"><Duration>00:00:30</Duration>"
            + "<TrackingEvents><Tracking event=\"start\">http://t/start</Tracking><Tracking event=\"Start\" offset=\"5\">http://t/other</Tracking></TrackingEvents>"
            + "<MediaFiles><MediaFile type=\"video/webm\">http://m/a.webm</MediaFile>"
            + "<MediaFile type=\"video/mp4\" width=\"640\" height=\"360\" bitrate=\"500\">http://m/a.mp4?x=1&amp;y=2</MediaFile></MediaFiles>"
            + "<VideoClicks><ClickThrough>http://c/through</ClickThrough><ClickTracking>http://c/track</ClickTracking></VideoClicks>"
            + "</Linear></Creative><Creative><NonLinearAds><NonLinear/></NonLinearAds></Creative></Creatives>";

    @Test
    public void vastParserReadsAnInLineAd() {
        // An InLine ad carries its impression and error URLs itself, and the shared creatives
        // block is appended inside InLine.
        VastAd ad = new VastParser("<VAST version=\"3.0\"><Ad id=\"1\"><InLine><AdSystem>x</AdSystem>"
                + "<Impression>http://i/imp</Impression><Error>http://e/err</Error>" + LINEAR + "</InLine></Ad></VAST>").getAd();
        assertEquals("http://i/imp", ad.getImpression());
        assertEquals("http://e/err", ad.getError());
        assertEquals("00:00:30", ad.getDuration());
        // The first Tracking maps to start, but the second, spelled "Start" and carrying an
        // offset, comes back as unknown while its offset is still kept.
        assertEquals(TrackingEvent.start, ad.getTrackingEvents().get(0).getEvent());
        assertEquals("http://t/start", ad.getTrackingEvents().get(0).getValue());
        assertEquals(TrackingEvent.unknown, ad.getTrackingEvents().get(1).getEvent());
        assertEquals("5", ad.getTrackingEvents().get(1).getOffset());
        // Of the two media files only the mp4 one is kept. Its &amp; entity is decoded in the URL,
        // and its width, height and bitrate are read as numbers.
        assertEquals(1, ad.getMediaFiles().size());
        VastMediaFile mp4 = ad.getMediaFiles().get(0);
        assertEquals("http://m/a.mp4?x=1&y=2", mp4.getUrl());
        assertEquals(640, mp4.getWidth());
        assertEquals(360, mp4.getHeight());
        assertEquals(500, mp4.getBitrate());
        assertEquals("http://c/through", ad.getClickThrough());
        assertEquals("http://c/track", ad.getClickTracking());
    }

    @Test
    public void vastParserReadsAWrapperAndStopsAtWhatItCantRead() {
        // A Wrapper ad is read with the same creatives; its impression is kept but its error comes
        // back null.
        VastAd wrapped = new VastParser("<VAST><Ad><Wrapper><Impression>http://i/w</Impression><Error>http://e/w</Error>"
                + "<VASTAdTagURI>http://next/vast</VASTAdTagURI>" + LINEAR + "</Wrapper></Ad></VAST>").getAd();
        assertEquals("http://i/w", wrapped.getImpression());
        assertNull(wrapped.getError());
        assertEquals("http://m/a.mp4?x=1&y=2", wrapped.getMediaFiles().get(0).getUrl());

        // A document whose root element is not VAST yields no ad at all.
        assertNull(new VastParser("<VMAP><Ad/></VMAP>").getAd());

        // The mp4 file's width here is "720p", which is not a number. The impression and duration
        // read before it survive, but the media file list comes back null rather than empty.
        VastAd cut = new VastParser("<VAST><Ad><InLine><Impression>http://i/imp</Impression><Creatives><Creative><Linear>"
                + "<Duration>00:00:10</Duration><MediaFiles><MediaFile type=\"video/mp4\" width=\"720p\">http://m/a.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>").getAd();
        assertEquals("http://i/imp", cut.getImpression());
        assertEquals("00:00:10", cut.getDuration());
        assertNull(cut.getMediaFiles());
    }

    /**
     * The resource id the view's drawable was created from, read through its Robolectric shadow,
     * so the button icons can be compared with R.drawable ids.
     */
    private static int resId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void videoAdViewsButtonsPlayPauseAndMuteAndItsTimeCountsDown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers a 4000 ms media file with the shadow player, with a preparation delay of 100
        // ms, so prepare finishes within the 200 ms idled below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://m/v.mp4"), new ShadowMediaPlayer.MediaInfo(4000, 100));
        VideoAdView view = new VideoAdView(activity, null, 0);
        activity.setContentView(view);
        TextureMediaPlayerView player = (TextureMediaPlayerView) view.getChildAt(0);
        player.onSurfaceTextureAvailable(new SurfaceTexture(0), 16, 9);
        view.setDataSource("http://m/v.mp4");
        view.prepareIfIdle();
        AdSlotTest.idleFor(200);
        assertEquals(1, view.getPlayerState());

        // Child 2 of the video view is the control panel that holds the play button, the mute
        // image and the remaining-time text.
        ViewGroup panel = (ViewGroup) view.getChildAt(2);
        ImageView play = panel.findViewById(R.id.adfit_video_play_button);
        ImageView sound = panel.findViewById(R.id.adfit_video_mute_image);
        TextView time = panel.findViewById(R.id.adfit_video_reamin_time_text);
        play.performClick();
        assertEquals(2, view.getPlayerState());
        assertEquals(R.drawable.adfit_selector_cover_pause, resId(play));
        assertEquals(View.GONE, view.getMainImageView().getVisibility());
        // The time left counts down from the 4000 ms duration. After 1500 ms, 2500 ms remain and
        // the label shows 0:02. One second later, 1500 ms remain and it shows 0:01, so fractions
        // of a second are dropped.
        AdSlotTest.idleFor(1500);
        assertEquals("0:02", time.getText().toString());
        AdSlotTest.idleFor(1000);
        assertEquals("0:01", time.getText().toString());

        // A second click moves to state 3 and brings back the play icon; a third click moves to
        // state 4, not back to 2.
        play.performClick();
        assertEquals(3, view.getPlayerState());
        assertEquals(R.drawable.adfit_selector_cover_play, resId(play));
        play.performClick();
        assertEquals(4, view.getPlayerState());

        // Muting swaps the icon and content description but leaves the state at 4 and does not
        // make the player loop.
        sound.performClick();
        assertEquals(R.drawable.adfit_btn_sound_off, resId(sound));
        assertEquals("소리 켜기", sound.getContentDescription());
        assertEquals(4, view.getPlayerState());
        assertFalse(player.isLooping());
        sound.performClick();
        assertEquals(R.drawable.adfit_btn_sound_on, resId(sound));

        // Once a centre-button listener is set, a play click goes to the listener and the state
        // stays at 4. The one-element array lets the lambda keep a count.
        int[] centreClicks = {0};
        view.setOnCenterButtonClickListener(() -> centreClicks[0]++);
        play.performClick();
        assertEquals(1, centreClicks[0]);
        assertEquals(4, view.getPlayerState());

        assertTrue(view.canPause());
        assertTrue(view.isPrepared());
        // stopPlayback moves the view to state 6, after which it reports neither playing nor
        // prepared. Preparing the player again returns it to state 1 after the registered 100 ms
        // delay.
        view.stopPlayback();
        assertEquals(6, view.getPlayerState());
        assertFalse(view.isPlaying());
        assertFalse(view.isPrepared());
        player.prepare();
        AdSlotTest.idleFor(100);
        assertEquals(1, view.getPlayerState());
    }

    @Test
    public void setAspectRatioSizesTheVideoAdView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoAdView view = new VideoAdView(activity, null, 0);
        activity.setContentView(view);
        // The width is fixed at 320 and the height left open, so the height comes only from the
        // ratio: 320 * 9 / 16 = 180 and 320 * 3 / 4 = 240.
        int width = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.setAspectRatio(16, 9);
        view.measure(width, height);
        assertEquals(180, view.getMeasuredHeight());
        view.setAspectRatio(4, 3);
        view.measure(width, height);
        assertEquals(240, view.getMeasuredHeight());
    }

    @After
    public void permitCleartext() {
        // The policy instance is static, so without this the policy switched off in the browser
        // test would carry into later tests.
        libcore.net.NetworkSecurityPolicy.setInstance(new FrameworkNetworkSecurityPolicy(true));
    }

    /**
     * Registers count browsers, named browser0 upward, that resolve VIEW intents for both the
     * rwb=1 link and the plain link on the application's shared package manager.
     */
    private static Context browsers(int count) {
        Context context = AppHost.context();
        for (int i = 0; i < count; i++) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "browser" + i;
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://ad.test/x?rwb=1")), info);
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://ad.test/x")), info);
        }
        return context;
    }

    /**
     * Takes the next activity start the application recorded, or null if there is none; each call
     * consumes one.
     */
    private static Intent started() {
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void browserLauncherOpensHttpOutsideOnlyWhenCleartextIsNotPermitted() {
        Context context = browsers(1);
        // With cleartext permitted, an http link stays inside the app. Neither the direct call nor
        // a timeout error opens it; only the cleartext-not-permitted description makes
        // openExternalIfNeeded start a browser.
        assertFalse(BrowserLauncher.INSTANCE.openInExternalBrowser(context, "http://ad.test/x"));
        assertFalse(BrowserLauncher.INSTANCE.openExternalIfNeeded(context, WebViewClient.ERROR_TIMEOUT, "timeout", "http://ad.test/x"));
        assertTrue(BrowserLauncher.INSTANCE.openExternalIfNeeded(context, WebViewClient.ERROR_UNKNOWN, "net::ERR_CLEARTEXT_NOT_PERMITTED", "http://ad.test/x"));
        assertEquals("http://ad.test/x", started().getDataString());

        // Once cleartext is forbidden, https still stays inside, but http opens outside. Even a
        // timeout with no description does so for an http Uri.
        libcore.net.NetworkSecurityPolicy.setInstance(new FrameworkNetworkSecurityPolicy(false));
        assertFalse(BrowserLauncher.INSTANCE.openInExternalBrowser(context, "https://ad.test/x"));
        assertTrue(BrowserLauncher.INSTANCE.openInExternalBrowser(context, "http://ad.test/x"));
        assertEquals("http://ad.test/x", started().getDataString());
        assertTrue(BrowserLauncher.INSTANCE.openExternalIfNeeded(context, WebViewClient.ERROR_TIMEOUT, null, Uri.parse("http://ad.test/x")));
    }

    @Test
    public void anRwbLinkOpensInTheOnlyBrowserOnceADay() {
        // With two browsers able to take the link, it is not opened. After browser1 is removed,
        // only browser0 is left.
        assertFalse(BrowserLauncher.INSTANCE.openRwbLink$cardreader(browsers(2), "http://ad.test/x?rwb=1"));
        PreferenceManager.getDefaultSharedPreferences(AppHost.context()).edit().clear().commit();
        shadowOf(AppHost.context().getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://ad.test/x?rwb=1")), "browser1");
        Context context = AppHost.context();

        // A link with rwb=0 is not opened this way. rwb=1 opens once in browser0, and a second try
        // right after returns false.
        assertFalse(BrowserLauncher.INSTANCE.openRwbLink$cardreader(context, "http://ad.test/x?rwb=0"));
        assertTrue(BrowserLauncher.INSTANCE.openRwbLink$cardreader(context, "http://ad.test/x?rwb=1"));
        assertEquals("browser0", started().getPackage());
        assertFalse(BrowserLauncher.INSTANCE.openRwbLink$cardreader(context, "http://ad.test/x?rwb=1"));
    }

    @Test
    public void theSdkIdIsMadeOnceAndKept() {
        // Reading the id twice gives the same value. A stored single space under adfit-sdkid is
        // not returned as is.
        String id = BrowserLauncher.INSTANCE.getSdkId(AppHost.context());
        assertEquals(id, BrowserLauncher.INSTANCE.getSdkId(AppHost.context()));
        PreferenceManager.getDefaultSharedPreferences(AppHost.context()).edit().putString("adfit-sdkid", " ").commit();
        assertNotEquals(" ", BrowserLauncher.INSTANCE.getSdkId(AppHost.context()));
    }

    @Test
    public void activityTrackerFollowsStartedAndResumedActivities() {
        // Registering on the application lets the tracker see lifecycle callbacks. Start alone
        // counts as started but not resumed, and pause and stop clear each flag in turn.
        ActivityTracker.INSTANCE.register(AppHost.context());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start();
        assertTrue(ActivityTracker.INSTANCE.hasStartedActivity());
        assertFalse(ActivityTracker.INSTANCE.hasResumedActivity());
        controller.resume();
        assertTrue(ActivityTracker.INSTANCE.hasResumedActivity());
        controller.pause();
        assertFalse(ActivityTracker.INSTANCE.hasResumedActivity());
        controller.stop();
        assertFalse(ActivityTracker.INSTANCE.hasStartedActivity());
    }

    @Test
    public void displayUtilReportsTheDisplaysSizes() {
        Display display = DisplayUtil.INSTANCE.getDefaultDisplay(AppHost.context());
        Point size = DisplayUtil.INSTANCE.getSize(display, new Point());
        // The size and the real size of the default display are both 320 by 470 here.
        assertEquals(new Point(320, 470), size);
        assertEquals(new Point(320, 470), DisplayUtil.INSTANCE.getRealSize(display, new Point()));
    }
}
