/*
 * Checks the session log UDFs on tuples built directly, including the text form of a bag of bytes.
 */
package com.miravel.session.log.pig;

import static com.miravel.PigTests.tuple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.Tuple;
import org.junit.Test;

public class SessionUdfsTest {

    /** A bag of one-field tuples, as Pig reads {(a),(b),...}. */
    private static DataBag bag(Object... values) {
        DataBag bag = BagFactory.getInstance().newDefaultBag();
        for (Object value : values) {
            bag.add(tuple(value));
        }
        return bag;
    }

    @Test
    public void getTimestampIndexIsTheSlotOfTheLocalDay() throws IOException {
        TimeZone zone = TimeZone.getDefault();
        // The slot depends on the local day, so the default zone is fixed to UTC here and restored
        // in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // 2023-11-14 22:13:20 UTC: (22 * 60 + 13) / 15
            assertEquals(Integer.valueOf(88), new GetTimestampIndex().exec(tuple(1700000000000L, 15)));
            // A slot length of 0 gives -1 instead of a division error; a missing length gives
            // null.
            assertEquals(Integer.valueOf(-1), new GetTimestampIndex().exec(tuple(1700000000000L, 0)));
            assertNull(new GetTimestampIndex().exec(tuple(1700000000000L)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void parseBreedIdsSplitsDimIdAndValue() throws IOException {
        Iterator<Tuple> pairs = new ParseBreedIds().exec(tuple(bag("83886096", "-16777200"))).iterator();
        // Each id is split as 32 bits: 83886096 is 0x05000010, high byte 5 and low 24 bits 16;
        // -16777200 is 0xFF000010, whose high byte reads unsigned as 255.
        assertEquals(tuple(5, 16), pairs.next());
        assertEquals(tuple(255, 16), pairs.next());
    }

    @Test
    public void parseBreedIdsKeepsAnEmptyEntryForAnIdThatIsNotAnInteger() throws IOException {
        Iterator<Tuple> pairs = new ParseBreedIds().exec(tuple(bag("83886096", "abc", "16777217"))).iterator();
        assertEquals(tuple(5, 16), pairs.next());
        // The id that isn't an integer keeps its place as (null, null), and 16777217, which is
        // 0x01000001, still gives (1, 1).
        assertEquals(tuple(null, null), pairs.next());
        assertEquals(tuple(1, 1), pairs.next());
    }

    @Test
    public void thriftBytesBecomeCookieAndIp() throws IOException {
        DataBag bytes = bag(-64, -88, 1, 2);
        // The UDFs get the bag's text, {(-64),(-88),(1),(2)}, and give the same results as the
        // LogUtils conversions.
        assertEquals("c0a80102", new ToNormalCookie().exec(tuple(bytes.toString())));
        assertEquals(Integer.valueOf(0xC0A80102), new ToNormalIPInt().exec(tuple(bytes.toString())));
        assertEquals("192.168.1.2", new ToNormalIPStr().exec(tuple(bytes.toString())));
    }

    @Test
    public void anElementWithoutParenthesesThrows() {
        try {
            // Each element must be in parentheses as Pig prints it; -88 here is not, so the call
            // throws IOException.
            new ToNormalIPStr().exec(tuple("{(-64),-88}"));
            fail("an element without parentheses must throw");
        } catch (IOException expected) {
        }
    }
}
