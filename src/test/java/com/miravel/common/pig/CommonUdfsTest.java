/*
 * Checks the date difference and hash UDFs on tuples built directly.
 */
package com.miravel.common.pig;

import static com.miravel.PigTests.tuple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class CommonUdfsTest {

    @Test
    public void calcDateDiffIsSignedOrAbsolute() throws IOException {
        // 2024-03-01 is two days before 2024-03-03, so the signed result is -2; a third argument
        // of 1 gives the absolute value 2.
        assertEquals(Long.valueOf(-2), new CalcDateDiff().exec(tuple("2024-03-03", "2024-03-01", 0)));
        assertEquals(Long.valueOf(2), new CalcDateDiff().exec(tuple("2024-03-03", "2024-03-01", 1)));
    }

    @Test
    public void calcDateDiffErrors() throws IOException {
        // Without the third argument the result is null, but a date that won't parse throws
        // IOException instead of giving null.
        assertNull(new CalcDateDiff().exec(tuple("2024-03-03", "2024-03-01")));
        try {
            new CalcDateDiff().exec(tuple("2024-03-03", "March 1st", 0));
            fail("an unparsable date must throw");
        } catch (IOException expected) {
        }
    }

    @Test
    public void calcMurmurHashIsTheUnsigned128BitHash() throws IOException {
        // hex cbd8a7b341bd9b025b1e906a48ae1d19, MurmurHash3_x64_128 of "hello" with seed 0
        assertEquals("270958220630372089478071420295823891737", new CalcMurmurHash().exec(tuple("hello")));
        // Only one argument is accepted; two give null.
        assertNull(new CalcMurmurHash().exec(tuple("hello", "world")));
    }
}
