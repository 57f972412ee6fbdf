package com.Mellador.Pi.utils;

/**
 * Byte to hex text conversion for logging commands.
 */
public class ItonAdecimalConver {
    /**
     * Two upper-case hex digits per byte, separated by spaces, e.g. {0x55, 0x0A} gives "55 0A".
     * Returns "" for null or empty input.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
