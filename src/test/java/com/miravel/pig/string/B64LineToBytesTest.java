/*
 * Checks that B64LineToBytes decodes a base64 line to its bytes and gives null, not an exception,
 * for text such as hello!, whose ! is outside the base64 alphabet.
 */
package com.miravel.pig.string;

import static com.miravel.PigTests.tuple;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.junit.Test;

public class B64LineToBytesTest {

    @Test
    public void decodesBase64AndGivesNullForOtherText() throws IOException {
        assertArrayEquals("hello".getBytes("utf-8"), new B64LineToBytes().exec(tuple("aGVsbG8=")).get());
        assertNull(new B64LineToBytes().exec(tuple("hello!")));
    }
}
