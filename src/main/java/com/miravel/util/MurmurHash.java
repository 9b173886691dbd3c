package com.miravel.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.MurmurHash3;

/**
 * 128-bit MurmurHash3 (x64 variant, seed 0), as CalcMurmurHash uses it.
 */
public class MurmurHash {

    /**
     * MurmurHash3_x64_128 of the string's UTF-8 bytes with seed 0, as {h1, h2}.
     */
    public static long[] MurmurHash3_x64_128(String s) {
        return MurmurHash3.hash128x64(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The 128 bits, h1 high and h2 low, as one unsigned decimal number.
     */
    public static String ToUnsignedLongString(long[] hash) {
        return new BigInteger(1, ByteBuffer.allocate(16).putLong(hash[0]).putLong(hash[1]).array()).toString();
    }
}
