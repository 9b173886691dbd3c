/*
 * Checks the two timestamp UDFs, which take a value, a pattern and an optional zone id and give
 * null for missing or bad arguments. Tests that change the JVM default zone rely on restoreZone to
 * put it back.
 */
package com.miravel.ambition.log.pig;

import static com.miravel.PigTests.tuple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class TimestampUdfsTest {
    /**
     * Read per test instance, before any test body changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void stringToTimestampReadsTheTextInTheZone() throws IOException {
        assertEquals(Long.valueOf(1704067200000L),
                new StringToTimestamp().exec(tuple("2024-01-01 08:00", "yyyy-MM-dd HH:mm", "Asia/Shanghai")));
    }

    @Test
    public void timestampToStringWritesTheTimeInTheZone() throws IOException {
        assertEquals("2024-01-01 08:00",
                new TimestampToString().exec(tuple(1704067200000L, "yyyy-MM-dd HH:mm", "Asia/Shanghai")));
    }

    @Test
    public void aZoneIdDoesNotCarryOverToLaterCalls() throws IOException {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        new StringToTimestamp().exec(tuple("2024-01-01 08:00", "yyyy-MM-dd HH:mm", "Asia/Shanghai"));
        new TimestampToString().exec(tuple(1704067200000L, "yyyy-MM-dd HH:mm", "Asia/Shanghai"));
        // Had the earlier Asia/Shanghai argument stuck, this would be 1704067200000; read in UTC,
        // 08:00 is 28800000 ms later, 1704096000000.
        assertEquals(Long.valueOf(1704096000000L), new StringToTimestamp().exec(tuple("2024-01-01 08:00", "yyyy-MM-dd HH:mm")));
        // 1704067200000 ms is midnight in UTC and 08:00 only in Asia/Shanghai.
        assertEquals("2024-01-01 00:00", new TimestampToString().exec(tuple(1704067200000L, "yyyy-MM-dd HH:mm")));
    }

    @Test
    public void wrongArgumentsGiveNull() throws IOException {
        assertNull(new StringToTimestamp().exec(tuple(null, "yyyy-MM-dd HH:mm")));
        assertNull(new TimestampToString().exec(tuple(null, "yyyy-MM-dd HH:mm")));
        // The pattern is required, so one argument alone gives null, as does text the pattern
        // can't parse.
        assertNull(new StringToTimestamp().exec(tuple("2024-01-01 08:00")));
        assertNull(new StringToTimestamp().exec(tuple("New Year", "yyyy-MM-dd HH:mm")));
        assertNull(new TimestampToString().exec(tuple(1704067200000L)));
    }
}
