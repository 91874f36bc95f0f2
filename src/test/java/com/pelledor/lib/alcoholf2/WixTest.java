/*
 * Feeds ASCII text into wix through dataReceive, then checks the frames it keeps in datalist and
 * what decode and the getters make of them.
 */
package com.pelledor.lib.alcoholf2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The BAT messages, cut from the byte stream and decoded. */
@RunWith(RobolectricTestRunner.class)
public class WixTest {
    /**
     * The text is copied into a 64-byte buffer and only its length is passed, so the zero bytes
     * after it must be ignored; text longer than 64 bytes makes arraycopy throw.
     */
    private static void receive(wix w, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        byte[] buffer = new byte[64];
        System.arraycopy(bytes, 0, buffer, 0, bytes.length);
        w.dataReceive(buffer, bytes.length);
    }

    @Test
    public void framesRunFromDollarToCrLfAcrossReads() {
        wix w = new wix();
        // The text before $ is dropped, and an unfinished frame stays out of datalist.
        receive(w, "noise$abt_Va");
        assertTrue(w.datalist.isEmpty());
        // This completes the first frame and skips the xx between frames; the second frame ends
        // here on \r alone.
        receive(w, "lue 0.25\r\nxx$abt_P\r");
        // A lone \n completes it, so \r and \n may arrive in separate reads.
        receive(w, "\n");
        assertEquals(2, w.datalist.size());
        // The stored frame keeps the leading $ and the trailing \r\n.
        assertArrayEquals("$abt_Value 0.25\r\n".getBytes(StandardCharsets.US_ASCII), w.datalist.get(0));
        assertTrue(w.decode(w.datalist.get(0)));
        // With "$abt_" cut off, "Value 0.25" becomes "Value,0.25": the space turns into a comma,
        // and getAvalue gives the part after it.
        assertEquals("Value,0.25", w.getStatus());
        assertEquals("0.25", w.getAvalue());
        assertTrue(w.decode(w.datalist.get(1)));
        // A name with no value still gets the comma: "P,".
        assertEquals("P,", w.getStatus());
    }

    @Test
    public void reportsOnlyTheTestStatuses() {
        wix w = new wix();
        String[][] reported = {{"S", "S,"}, {"Err-B", "Err-B,"}, {"Err-O", "Err-O,"}, {"Err-t", "Err-t,"}};
        for (String[] message : reported) {
            assertTrue(message[0], w.decode(("$abt_" + message[0] + "\r\n").getBytes(StandardCharsets.US_ASCII)));
            assertEquals(message[1], w.getStatus());
        }
        // ST is rejected even though S is accepted, so names must match whole; any prefix other
        // than $abt_ is rejected too.
        for (String message : new String[]{"$abt_HI\r\n", "$abt_ST\r\n", "$abt_OK\r\n", "$abt_XYZ\r\n", "$other_P\r\n"})
            assertFalse(message, w.decode(message.getBytes(StandardCharsets.US_ASCII)));
    }
}
