/*
 * Simulates card taps: each tap queues byte answers in Card's IsoDep shadow and delivers a
 * tech-discovered intent holding an ISO-DEP tag. The activity then reads those answers in order.
 * Tests check the texts, the history list and what text-to-speech spoke. The answer queue is
 * static, so start clears it before each launch.
 */
package wan.util.cardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Card.class)
public class CardReadingTest {

    private ActivityController<CardReaderActivity> controller;
    private CardReaderActivity activity;

    @Before
    public void start() throws Exception {
        Card.answers.clear();
        AppHost.nfc(true);
        AppHost.network(false);
        controller = AppHost.launch();
        activity = controller.get();
    }

    private void tap(Tag tag) {
        // newIntent hands the NFC intent to the running activity through onNewIntent, as a tag
        // seen while the app is shown would arrive.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    /**
     * Answers are queued before the tap because the card replies in queue order whatever the
     * command. Answers the activity does not use stay queued for the next tap.
     */
    private void tapCard(byte[]... answers) {
        for (byte[] answer : answers)
            Card.answers.add(answer);
        tap(Card.isoDepTag());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String spoken() {
        // The shadow of the activity's tts gives the last text spoken, or null when nothing was.
        return shadowOf(activity.tts).getLastSpokenText();
    }

    /**
     * NO is status 6A82 with no data; BALANCE carries four data bytes that the screen shows as
     * 100,000원.
     */
    private static final byte[] NO = Card.answer(0x6A82);
    private static final byte[] BALANCE = Card.answer(0x9000, 0x00, 0x01, 0x86, 0xA0);

    @Test
    public void readsTheCardTypeNumberBalanceAndLastUseAndSpeaksTheBalance() {
        // Answers in the order the activity takes them: card data, a refusal, the balance, one
        // history record, then a refusal after which no more records are read.
        tapCard(Card.data(0x9000), NO, BALANCE, Card.record(1, 98750, 1250), NO);

        assertEquals("티머니", text(R.id.textViewType));
        assertEquals("1010-0012-3456-7890  (2025/12)", text(R.id.textViewCardNumber));
        assertEquals("100,000원", text(R.id.textViewBalance));
        assertEquals("최근 거래 : 1,250원", text(R.id.textViewLastUse));
        // The spoken balance is the plain number, while the screen groups the thousands.
        assertEquals("티머니 잔액은 100000원 입니다", spoken());

        // A card that answers only the second command is the second type.
        tapCard(NO, Card.data(0x9000), BALANCE, NO);
        assertEquals("캐시비", text(R.id.textViewType));
        assertEquals("", text(R.id.textViewLastUse));
    }

    @Test
    public void listsOneHistoryRowPerRecordAndASecondTapReplacesThem() {
        // Two records give two rows in the order the card sent them, each type number shown as its
        // name. The next tap's single record replaces both rows.
        tapCard(Card.data(0x9000), NO, BALANCE, Card.record(1, 98750, 1250), Card.record(2, 100000, 10000), NO);
        ListView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertRow(list, 0, "지불", "1,250원", "98,750원");
        assertRow(list, 1, "충전", "10,000원", "100,000원");

        tapCard(Card.data(0x9000), NO, BALANCE, Card.record(3, 5000, 700), NO);
        assertEquals(1, list.getAdapter().getCount());
        assertRow(list, 0, "환불", "700원", "5,000원");
    }

    private static void assertRow(ListView list, int position, String type, String amount, String balance) {
        // Each row is built through the adapter directly, without laying out the list.
        android.view.View row = list.getAdapter().getView(position, null, list);
        assertEquals(type, ((TextView) row.findViewById(R.id.itemType)).getText().toString());
        assertEquals(amount, ((TextView) row.findViewById(R.id.itemAmount)).getText().toString());
        assertEquals(balance, ((TextView) row.findViewById(R.id.itemBalance)).getText().toString());
    }

    @Test
    public void showsAndSpeaksNotSupportedForATagWithoutIsoDepOrACardThatAnswersNeither() {
        // A tag without ISO-DEP is refused before any answer is read. A card refusing both type
        // commands is refused too, and its balance answer is not shown.
        tap(Card.tag(TagTechnology.NFC_A));
        assertEquals("지원하지 않는 카드입니다", text(R.id.textViewType));
        assertEquals("지원하지 않는 카드입니다", spoken());

        // Clearing first shows that the second refusal is spoken again.
        shadowOf(activity.tts).clearLastSpokenText();
        tapCard(NO, NO, BALANCE);
        assertEquals("지원하지 않는 카드입니다", text(R.id.textViewType));
        assertEquals("", text(R.id.textViewBalance));
        assertEquals("지원하지 않는 카드입니다", spoken());
    }

    @Test
    public void theVoiceChoiceIsStoredAndWithItOffNothingIsSpoken() throws Exception {
        ((CheckBox) activity.findViewById(R.id.checkBoxVoice)).setChecked(false);
        // With the voice box unchecked, the balance still shows but nothing is spoken.
        tapCard(Card.data(0x9000), NO, BALANCE, NO);
        assertEquals("100,000원", text(R.id.textViewBalance));
        assertNull(spoken());

        // After the first activity is destroyed, a fresh launch shows the box still unchecked.
        controller.pause().stop().destroy();
        CardReaderActivity next = AppHost.<CardReaderActivity>launch().get();
        assertEquals(false, ((CheckBox) next.findViewById(R.id.checkBoxVoice)).isChecked());
    }

    @Test
    public void formatsNumbersDatesTypesAndHex() {
        // 16 or 15 digits are grouped in fours; 14 digits or null give an empty text.
        assertEquals("1234-5678-9012-3456", CardReaderActivity.formatCardNumber("1234567890123456"));
        assertEquals("1234-5678-9012-345", CardReaderActivity.formatCardNumber("123456789012345"));
        assertEquals("", CardReaderActivity.formatCardNumber("12345678901234"));
        assertEquals("", CardReaderActivity.formatCardNumber(null));

        // Six or five characters give year and month in parentheses; four characters or null give
        // an empty text.
        assertEquals("(2025/12)", CardReaderActivity.formatDate("202512"));
        assertEquals("(2025/1)", CardReaderActivity.formatDate("20251"));
        assertEquals("", CardReaderActivity.formatDate("2025"));
        assertEquals("", CardReaderActivity.formatDate(null));

        // Type 4 has its own name, while 0 and 9 both get the same fallback name.
        assertEquals("충전 취소", activity.transactionTypeName(4));
        assertEquals("거래 취소", activity.transactionTypeName(0));
        assertEquals("거래 취소", activity.transactionTypeName(9));

        // Two hex digits make each byte, and both upper and lower case are accepted.
        assertArrayEquals(new byte[] {0x0A, 0x1B, (byte) 0xFF}, CardReaderActivity.hexToBytes("0A1bFF"));
    }
}
