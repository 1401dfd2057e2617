/*
 * Robolectric tests for the card reader activity's NFC dialogs, overflow menu, store links, run
 * counter, rating prompt, store update check and back handling. Every test starts with NFC present
 * and on, the network off and an empty store page. The helpers launch the activity through
 * AppHost, read the latest alert dialog, and click a button before idling the main looper so
 * posted work runs. They also take the next started intent and pick popup menu items. Counters the
 * activity keeps are read back from default shared preferences.
 */
package wan.util.cardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuAndDialogsTest {

    /**
     * Market-scheme link that rating, rating-prompt and update buttons are expected to open; WEB
     * is the browser fallback and also appears in the shared text.
     */
    private static final String MARKET = "market://details?id=wan.util.cardreader";
    private static final String WEB = "https://play.google.com/store/apps/details?id=wan.util.cardreader";

    /**
     * With an empty page, StorePage makes any https read throw IOException, so no update dialog
     * can appear unless a test serves a page.
     */
    @Before
    public void device() {
        AppHost.nfc(true);
        AppHost.network(false);
        StorePage.serve("");
    }

    /**
     * useTStore is static, so it outlives a test; resetting it keeps the next test on the
     * single-store path.
     */
    @After
    public void playStoreOnly() {
        CardReaderActivity.useTStore = false;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppHost.context());
    }

    private static CardReaderActivity launch() throws Exception {
        return AppHost.<CardReaderActivity>launch().get();
    }

    /**
     * Tests that expect no dialog call getLatestAlertDialog directly and check for null.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /**
     * Idling after the click lets the button's work, such as starting an activity or dismissing,
     * finish before the assertions.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppHost.idle();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls walk through the
     * starts in order.
     */
    private static Intent started(CardReaderActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The dot image opens the popup, then the popup's own click listener is called with the item
     * looked up by id, as a tap on that row would.
     */
    private static void menu(CardReaderActivity activity, int item) {
        activity.findViewById(R.id.ImageViewDot).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        AppHost.idle();
    }

    /**
     * With the adapter present but off, the dialog title is also spoken through the activity's
     * tts, and the positive button sends the user to the NFC settings screen.
     */
    @Test
    public void withoutNfcItsDialogFinishesAndWithNfcOffItOpensTheSettings() throws Exception {
        AppHost.nfc(false);
        CardReaderActivity activity = launch();
        assertEquals("NFC를 켜 주세요", title(dialog()));
        assertEquals("NFC를 켜 주세요", shadowOf(activity.tts).getLastSpokenText());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NFC_SETTINGS, started(activity).getAction());
    }

    /**
     * Removing both the adapter and the FEATURE_NFC system feature selects a different dialog,
     * whose positive button finishes the activity.
     */
    @Test
    public void withoutNfcHardwareTheOkButtonFinishes() throws Exception {
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(false);
        shadowOf(AppHost.context().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, false);
        CardReaderActivity activity = launch();
        assertEquals("NFC 설정", title(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * Share and mail arrive wrapped in chooser intents, so the real intent is taken from
     * EXTRA_INTENT.
     */
    @Test
    public void theMenuSharesSendsMailAndShowsInfo() throws Exception {
        CardReaderActivity activity = launch();

        menu(activity, R.id.listOptionShare);
        Intent share = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("[교통카드 리더] 교통카드 잔액을 휴대폰으로 확인하세요", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(WEB + "\n"));

        menu(activity, R.id.listOptionEmail);
        Intent mail = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // getSchemeSpecificPart of a mailto URI is the bare address.
        assertEquals("support@cardreader.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Package : wan.util.cardreader\n"));

        menu(activity, R.id.listOptionUpdate);
        assertEquals("앱 정보", title(dialog()));
    }

    /**
     * At first Robolectric records any started intent, so the market URI is seen. After
     * checkActivities(true) an intent nothing resolves makes startActivity fail, and only the web
     * intent has a ResolveInfo, so the activity falls back to WEB.
     */
    @Test
    public void storeLinksOpenTheMarketFirstAndTheWebPageWhenNothingTakesIt() throws Exception {
        CardReaderActivity activity = launch();
        menu(activity, R.id.listOptionRate);
        assertEquals(MARKET, started(activity).getDataString());
        menu(activity, R.id.listOptionOther);
        assertEquals("market://search?q=wan.util", started(activity).getDataString());

        shadowOf(activity.getApplication()).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, new ResolveInfo());
        menu(activity, R.id.listOptionRate);
        assertEquals(WEB, started(activity).getDataString());
    }

    /**
     * With the second store on, a store link first asks which store: positive opens the URL from
     * resources, negative the market link.
     */
    @Test
    public void withTheTStoreAStoreLinkAsksWhichStore() throws Exception {
        CardReaderActivity.useTStore = true;
        CardReaderActivity activity = launch();

        menu(activity, R.id.listOptionRate);
        assertEquals("스토어를 선택하세요", title(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.str_config_etc_tstore_url), started(activity).getDataString());

        menu(activity, R.id.listOptionRate);
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MARKET, started(activity).getDataString());
    }

    /**
     * Each launch adds one to RUN; on fresh preferences the first launch leaves 2 and the second
     * 3.
     */
    @Test
    public void theRunCountGrowsByOneEachStart() throws Exception {
        launch();
        assertEquals(2, prefs().getInt("RUN", 0));
        launch();
        assertEquals(3, prefs().getInt("RUN", 0));
    }

    /**
     * Seeding RUN with 29 makes the launch count 30, which shows the prompt while online.
     */
    @Test
    public void everyThirtiethRunOnlineAsksForARating() throws Exception {
        AppHost.network(true);
        prefs().edit().putInt("RUN", 29).commit();
        CardReaderActivity activity = launch();
        assertEquals("앱 평가", title(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(MARKET, started(activity).getDataString());

        prefs().edit().putInt("RUN", 29).commit();
        launch();
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        // 30 minus 5 gives 25, so at one per launch the prompt comes back five runs later.
        assertEquals(25, prefs().getInt("RUN", 0));

        prefs().edit().putInt("RUN", 29).commit();
        launch();
        AlertDialog done = dialog();
        click(done, AlertDialog.BUTTON_NEGATIVE);
        // After the negative button sets RATING_DONE, a launch at 30 shows no new dialog, which
        // assertSame proves by finding the old one still latest.
        assertTrue(prefs().getBoolean("RATING_DONE", false));
        prefs().edit().putInt("RUN", 29).commit();
        launch();
        assertSame(done, dialog());
    }

    @Test
    public void offlineTheRatingWaitsFiveRuns() throws Exception {
        prefs().edit().putInt("RUN", 29).commit();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(25, prefs().getInt("RUN", 0));
    }

    /**
     * Joining updateThread waits for the fetch and parse; the idle then runs the UI work it
     * posted, such as showing the dialog.
     */
    private static CardReaderActivity checkForUpdate(String page) throws Exception {
        StorePage.serve(page);
        AppHost.network(true);
        CardReaderActivity activity = launch();
        activity.updateThread.join();
        AppHost.idle();
        return activity;
    }

    /**
     * Installed is 0.1.1 and the page offers 0.1.5. Negative opens the market, positive only
     * dismisses and leaves UPDATE_DONE at 0, neutral stores 5 so that version is skipped later.
     */
    @Test
    public void aNewerStoreVersionOpensOneUpdateDialog() throws Exception {
        CardReaderActivity activity = checkForUpdate(StorePage.withVersion(5));
        // getShownDialogs counts every dialog shown in the test, so 1 also rules out a rating
        // prompt alongside.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("업데이트", title(dialog()));
        assertEquals("새 버전이 나왔습니다.\n설치된 버전: 0.1.1\n최신 버전: 0.1.5", shadowOf(dialog()).getMessage().toString());
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MARKET, started(activity).getDataString());

        checkForUpdate(StorePage.withVersion(5));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
        assertEquals(0, prefs().getInt("UPDATE_DONE", 0));

        checkForUpdate(StorePage.withVersion(5));
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(5, prefs().getInt("UPDATE_DONE", 0));
    }

    /**
     * No dialog appears for the stored version 5, for a page without the version span, or for
     * 0.1.1. Version 6 is parsed into latestVersion as 6 and brings up one dialog.
     */
    @Test
    public void noUpdateDialogForADeclinedVersionOrAPageWithoutOne() throws Exception {
        prefs().edit().putInt("UPDATE_DONE", 5).commit();
        checkForUpdate(StorePage.withVersion(5));
        checkForUpdate("<div>Current Version</div><span>Varies with device</span>");
        checkForUpdate(StorePage.withVersion(1));
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        assertEquals(6, checkForUpdate(StorePage.withVersion(6)).latestVersion);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * The first press only shows a toast; a second press right after finishes the activity.
     */
    @Test
    public void backClosesOnlyWhenPressedTwiceWithinTwoSeconds() throws Exception {
        CardReaderActivity activity = launch();
        activity.onBackPressed();
        assertEquals("뒤로 버튼을 한 번 더 누르면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
