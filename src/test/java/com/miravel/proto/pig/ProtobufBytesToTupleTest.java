/*
 * Checks ProtobufBytesToTuple inside a Pig script, where DEFINE names the message class and each
 * base64 line becomes one tuple, and checks the two lines its main prints.
 */
package com.miravel.proto.pig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.miravel.PigTests;

import java.util.Base64;
import java.util.List;

import org.apache.pig.data.Tuple;
import org.junit.Test;

public class ProtobufBytesToTupleTest {

    @Test
    public void base64MessagesBecomeTuplesInPig() throws Exception {
        // FieldDescriptorProto comes with the protobuf library; only its name and number are set.
        String message = Base64.getEncoder().encodeToString(
                FieldDescriptorProto.newBuilder().setName("alpha").setNumber(5).build().toByteArray());
        List<Tuple> tuples = PigTests.run("b",
                "DEFINE P com.miravel.proto.pig.ProtobufBytesToTuple('com.google.protobuf.DescriptorProtos.FieldDescriptorProto');",
                "a = LOAD '" + PigTests.file(message, "not base64!") + "' AS (line:chararray);",
                "b = FOREACH a GENERATE P(line);");
        Tuple field = (Tuple) tuples.get(0).get(0);
        assertEquals("alpha", field.get(0));
        // The tuple holds the name first and the number second, as the test expects.
        assertEquals(5, field.get(1));
        // The line that isn't base64 still yields a row, with null where the tuple would be.
        assertNull(tuples.get(1).get(0));
    }

    @Test
    public void mainPrintsTheSignedParamThenTheTime() throws Exception {
        long before = System.currentTimeMillis();
        String[] lines = PigTests.printed(() -> ProtobufBytesToTuple.main(new String[0])).split("\\R");
        assertTrue(lines[0], lines[0].startsWith("jzqo=abcde&"));
        assertTrue(lines[0], lines[0].endsWith("&jzqopp=320699b8ae5e31d740d4c56b8b8cea20"));
        long time = Long.parseLong(lines[1]);
        // The second printed line is a millisecond time read while main runs, so it must lie
        // between the clock readings taken before and after.
        assertTrue(before <= time && time <= System.currentTimeMillis());
    }
}
