package wan.util.cardreader;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The transit card on the reader: it gives its answers in order, whatever the command, and is gone
 * (IOException) once it runs out of them.
 */
@Implements(IsoDep.class)
public class Card extends ShadowIsoDep {

    /**
     * Static and shared by every IsoDep, so tests clear it before each run.
     */
    static final Deque<byte[]> answers = new ArrayDeque<>();

    @Implementation
    @Override
    protected byte[] transceive(byte[] command) throws IOException {
        if (answers.isEmpty())
            throw new IOException("The card was taken away");
        return answers.poll();
    }

    static Tag tag(int technology) {
        // Tag id 1, 2, 3, 4 with a single technology and empty extras.
        return Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {technology}, new Bundle[] {new Bundle()}, 0L);
    }

    static Tag isoDepTag() {
        return tag(TagTechnology.ISO_DEP);
    }

    /** An answer: the given bytes, then the status bytes. */
    static byte[] answer(int status, int... bytes) {
        byte[] answer = new byte[bytes.length + 2];
        for (int i = 0; i < bytes.length; i++)
            answer[i] = (byte) bytes[i];
        // The status goes last, high byte first: 0x9000 gives 90 00.
        answer[bytes.length] = (byte) (status >> 8);
        answer[bytes.length + 1] = (byte) status;
        return answer;
    }

    /** The card's data: number 1010-0012-3456-7890, dated 2025/12. */
    static byte[] data(int status) {
        // 24 bytes: the number's digits as hex pairs at bytes 8 to 15, and 20 25 12 at bytes 21 to
        // 23 read as 2025/12.
        int[] bytes = new int[24];
        int[] number = {0x10, 0x10, 0x00, 0x12, 0x34, 0x56, 0x78, 0x90};
        System.arraycopy(number, 0, bytes, 8, 8);
        bytes[21] = 0x20;
        bytes[22] = 0x25;
        bytes[23] = 0x12;
        return answer(status, bytes);
    }

    /** A history record: its type, the balance after it (bytes 2 to 5) and its amount (bytes 10 to 13). */
    static byte[] record(int type, int balance, int amount) {
        int[] bytes = new int[14];
        bytes[0] = type;
        for (int i = 0; i < 4; i++) {
            // Big-endian, and the cast in answer keeps each shift's low byte: 98750 = 0x000181BE
            // gives 00 01 81 BE.
            bytes[2 + i] = balance >>> (24 - 8 * i);
            bytes[10 + i] = amount >>> (24 - 8 * i);
        }
        return answer(0x9000, bytes);
    }
}
