/*
 * Checks that launching the app as the launcher does brings up the main screen. The card-type text
 * starts empty, the voice check box starts checked and the dot image has a click listener. The
 * native ad is already bound when launch returns.
 */
package wan.util.cardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardReaderActivityTest {

    @Before
    public void device() {
        AppHost.nfc(true);
        AppHost.network(false);
    }

    @Test
    public void startsThroughItsLauncherWithTheMainScreen() throws Exception {
        CardReaderActivity activity = AppHost.<CardReaderActivity>launch().get();

        assertEquals("", ((TextView) activity.findViewById(R.id.textViewType)).getText().toString());
        assertTrue(activity.findViewById(R.id.textViewCardNumber) instanceof TextView);
        assertTrue(activity.findViewById(R.id.textViewBalance) instanceof TextView);
        assertTrue(activity.findViewById(R.id.textViewLastUse) instanceof TextView);
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxVoice)).isChecked());
        assertTrue(activity.findViewById(R.id.ImageViewDot).hasOnClickListeners());
        assertTrue(activity.findViewById(R.id.list) instanceof ListView);
        // No Beacons listener is set up here, yet the ad's title is already shown once launch
        // returns.
        assertEquals("교통카드 충전은 간편하게", ((TextView) activity.findViewById(R.id.adTitle)).getText().toString());
    }
}
