/*
 * Pig function that base64-decodes the text of its first field into a byte array, so each line
 * comes out as raw bytes. A failure in reading, encoding or decoding is counted and gives null
 * instead of failing the task.
 */
package com.miravel.pig.string;

import com.miravel.data.log.LogUtils;
import com.twitter.elephantbird.pig.util.PigCounterHelper;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataByteArray;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.util.Pair;

public class B64LineToBytes extends EvalFunc<DataByteArray> {
    /**
     * Counter helper behind all three incrCounter overloads; each overload forwards to it.
     */
    private final PigCounterHelper counterHelper = new PigCounterHelper();

    protected void incrCounter(String group, String counter, long incr) {
        counterHelper.incrCounter(group, counter, incr);
    }

    protected void incrCounter(Enum<?> key, long incr) {
        counterHelper.incrCounter(key, incr);
    }

    protected void incrCounter(Pair<String, String> groupCounterPair, long incr) {
        counterHelper.incrCounter(groupCounterPair.first, groupCounterPair.second, incr);
    }

    @Override
    public DataByteArray exec(Tuple input) throws IOException {
        if (input == null || input.size() < 1)
            return null;
        try {
            // The field is turned into text with toString and then encoded as UTF-8 before
            // decoding, so a null first field throws here and is caught below.
            byte[] bytes = input.get(0).toString().getBytes("utf-8");
            byte[] decodedByteArray = LogUtils.base64decode(bytes);
            return new DataByteArray(decodedByteArray);
        } catch (Throwable e) {
            // Any Throwable adds one to the Error/B64LineToBytes counter, and the method falls
            // through to return null.
            incrCounter("Error", "B64LineToBytes", 1L);
        }
        return null;
    }
}
