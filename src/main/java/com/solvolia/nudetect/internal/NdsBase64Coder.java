package com.solvolia.nudetect.internal;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A simple Base64 encoder class that supports URL Base64 format.
 */

public class NdsBase64Coder {

    // Mapping table from 6-bit nibbles to Base64 characters.
    private static final char[] BASE64CODES = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();

    private NdsBase64Coder() {}

    /**
     * Encodes a byte array into Base64 format. No blanks or line breaks are
     * inserted.
     *
     * @param in An array containing the data bytes to be encoded.
     * @return A character array with the Base64-encoded data.
     */
    public static char[] encode(byte[] in) {
        if (in == null) {
            return new char[0];
        }

        String output = "";
        String paddingString = "";

        int iBuf = 0;
        for (int i = 0; i < in.length; i += 3) {
            iBuf = (in[i] & 0xFF) << 16;
            if ((i + 1) < in.length) {
                iBuf = iBuf | ((in[i + 1] & 0xFF) << 8);
            } else {
                paddingString += "=";
            }

            if ((i + 2) < in.length) {
                iBuf = iBuf | (in[i + 2] & 0xFF);
            } else {
                paddingString += "=";
            }

            int o1 = (iBuf >> 18) & 0x3F;
            int o2 = (iBuf >> 12) & 0x3F;
            int o3 = (iBuf >> 6) & 0x3F;
            int o4 = iBuf & 0x3F;

            output += String.valueOf(BASE64CODES[(o1)])
                    + String.valueOf(BASE64CODES[(o2)])
                    + String.valueOf(BASE64CODES[(o3)])
                    + String.valueOf(BASE64CODES[(o4)])
            ;
        }

        output = output.substring(0, output.length() - paddingString.length()) + paddingString;

        return output.toCharArray();
    }

    /**
     * Decodes a string from Base64 format.
     *
     * @param s A Base64 String to be decoded.
     * @return An array containing the decoded data bytes.
     */
    public static byte[] decode(String s) {
        if (s == null || s.isEmpty()) {
            return new byte[0];
        }

        // Trailing '=' characters are replaced with 'A' (at most two are kept).
        StringBuilder paddingBuilder = new StringBuilder();
        int paddingLength = 0;
        while (paddingLength++ < s.length() - 1 && s.charAt(s.length() - paddingLength) == '=') {
            paddingBuilder.append('A');
        }
        String padding = paddingBuilder.substring(0, Math.min(paddingBuilder.length(), 2));
        String tempString = s.substring(0, s.length() - paddingBuilder.length()) + padding;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < tempString.length() - 3; i = i + 4) {
            int o1 = new String(BASE64CODES).indexOf(String.valueOf(tempString.charAt(i)));
            int o2 = new String(BASE64CODES).indexOf(String.valueOf(tempString.charAt(i + 1)));
            int o3 = new String(BASE64CODES).indexOf(String.valueOf(tempString.charAt(i + 2)));
            int o4 = new String(BASE64CODES).indexOf(String.valueOf(tempString.charAt(i + 3)));

            if ((-1 != o1) && (-1 != o2) && (-1 != o3) && (-1 != o4)) {
                int iBuf = (o1 << 18) + (o2 << 12) + (o3 << 6) + o4;

                out.write((iBuf >>> 16) & 0xFF);
                out.write((iBuf >>> 8) & 0xFF);
                out.write(iBuf & 0xFF);
            }
        }

        byte[] results = out.toByteArray();
        return Arrays.copyOfRange(results, 0, Math.max(0, results.length - padding.length()));
    }

    /**
     * Convenience method to URL-encode a byte array.
     *
     * @param in The bytes to be Base64 URL-encoded.
     * @return A array containing the URL-encoded data.
     */
    public static char[] urlEncode(byte[] in) {
        return new String(encode(in))
                .replaceAll("=+$", "")
                .replaceAll("\\+", "-")
                .replaceAll("/", "_")
                .toCharArray();
    }

    /**
     * Convenience method to URL-decode a string.
     *
     * @param s A Base64 String to be URL-decoded.
     * @return An array containing the decoded data bytes.
     */
    public static byte[] urlDecode(String s) {
        s = s.replaceAll("-", "+").replaceAll("_", "/");
        switch (s.length() % 4) {
            case 0:
                break; // no pad chars in this case
            case 2:
                s += "==";
                break; // two pad chars
            case 3:
                s += "=";
                break; // one pad char
            default:
                return new byte[0];
        }

        return decode(s);
    }

}
