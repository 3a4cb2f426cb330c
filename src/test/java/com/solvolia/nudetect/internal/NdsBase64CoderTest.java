/*
 * Checks NdsBase64Coder's standard Base64 with padding, its URL-safe form without padding, and how
 * it handles null, empty and bad-length input.
 */
package com.solvolia.nudetect.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class NdsBase64CoderTest {

    @Test
    public void encodesAndDecodesWithPadding() {
        // Null input gives empty output instead of an exception.
        assertEquals("", new String(NdsBase64Coder.encode(null)));
        // Three bytes make four characters with no padding; two bytes and one byte give one and
        // two "=" signs.
        assertEquals("TWFu", new String(NdsBase64Coder.encode(bytes("Man"))));
        assertEquals("TWE=", new String(NdsBase64Coder.encode(bytes("Ma"))));
        assertEquals("TQ==", new String(NdsBase64Coder.encode(bytes("M"))));
        for (String text : new String[] {"Man", "Ma", "M", "any carnal pleasure."}) {
            assertArrayEquals(bytes(text), NdsBase64Coder.decode(new String(NdsBase64Coder.encode(bytes(text)))));
        }
        assertArrayEquals(new byte[0], NdsBase64Coder.decode(""));
    }

    @Test
    public void urlFormRoundTripsAndRejectsOddLength() {
        // The first three bytes are the bits 111110 111111 111110 111111 (62, 63, 62, 63), which
        // the standard alphabet writes as "+/+/" and the URL alphabet as "-_-_"; 0x10 adds "EA"
        // and no padding.
        byte[] data = {(byte) 0xfb, (byte) 0xff, (byte) 0xbf, 0x10};
        String url = new String(NdsBase64Coder.urlEncode(data));
        assertEquals("-_-_EA", url);
        assertArrayEquals(data, NdsBase64Coder.urlDecode(url));
        // A 5-character input cannot be complete Base64 and decodes to an empty array instead of
        // throwing.
        assertArrayEquals(new byte[0], NdsBase64Coder.urlDecode("abcde"));
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
