// Stand-in for the card reader SDK's hex helpers (com.gardazo.xpos.Util), the members GetMifareCard calls.
package com.gardazo.xpos;

public class Util {
    /** The hex split in bytes, "00000064" giving {"00", "00", "00", "64"}. */
    public static String[] getArray(String hex) {
        String[] bytes = new String[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = hex.substring(2 * i, 2 * i + 2);
        return bytes;
    }

    /** The bytes in reverse order (little-endian from big-endian). */
    public static String[] getReverseValue(String[] bytes) {
        String[] reversed = new String[bytes.length];
        for (int i = 0; i < bytes.length; i++) reversed[i] = bytes[bytes.length - 1 - i];
        return reversed;
    }

    /** The hex with its bytes in reverse order, "00000014" giving "14000000". */
    public static String getReverseData(String hex) {
        return String.join("", getReverseValue(getArray(hex)));
    }

    public static byte[] HexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    public static String byteArray2Hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02X", b));
        return out.toString();
    }

    /** Whether the text is a whole number in decimal. */
    public static boolean isInteger(String text) {
        return text != null && text.matches("-?\\d+");
    }
}
