package com.miravel.data.log;

import java.util.Base64;
import java.util.List;

/**
 * Decoding helpers shared by the log loaders and the session log UDFs.
 */
public class LogUtils {

    /**
     * Decodes standard base64 (RFC 4648, + and /). Input that isn't base64 throws
     * IllegalArgumentException.
     */
    public static byte[] base64decode(byte[] data) {
        return Base64.getDecoder().decode(data);
    }

    /**
     * The cookie as lowercase hex, two digits a byte, in order: [1, 2, -1] gives "0102ff".
     */
    public static String getCookieFromBytes(List<Byte> bytes) {
        StringBuilder cookie = new StringBuilder(bytes.size() * 2);
        for (Byte b : bytes) {
            cookie.append(String.format("%02x", b & 0xFF));
        }
        return cookie.toString();
    }

    /**
     * The IPv4 address in network order, first byte highest: [-64, -88, 1, 2] gives 0xC0A80102.
     */
    public static int getIntIPFromBytes(List<Byte> bytes) {
        int ip = 0;
        for (Byte b : bytes) {
            ip = (ip << 8) | (b & 0xFF);
        }
        return ip;
    }

    /**
     * Dotted decimal, each byte read unsigned: [-64, -88, 1, 2] gives "192.168.1.2".
     */
    public static String getStringIPFromBytes(List<Byte> bytes) {
        StringBuilder ip = new StringBuilder();
        for (Byte b : bytes) {
            if (ip.length() > 0) {
                ip.append('.');
            }
            ip.append(b & 0xFF);
        }
        return ip.toString();
    }
}
