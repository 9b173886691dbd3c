/*
 * Pig function that turns a byte list rendered as text into a string IP address. Each
 * comma-separated piece carries a signed byte inside parentheses. The bytes are collected in order
 * and passed to LogUtils.getStringIPFromBytes.
 */
package com.miravel.session.log.pig;

import com.miravel.data.log.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

public class ToNormalIPStr extends EvalFunc<String> {

    public String exec(final Tuple tuple) throws IOException {
        if (tuple == null || tuple.size() == 0) {
            return null;
        }

        try {
          List<Byte> ipListByte = null;
          String[] strArray = tuple.get(0).toString().split(",");
          // Capacity matches the number of pieces, one byte per piece.
          ipListByte = new ArrayList<Byte>(strArray.length);
          int i = 0;
          for (String str: strArray) {
            // Takes the text between the first '(' and the next ')': "b(10)" gives 10. A missing
            // '(' or a value outside -128..127 throws.
            Byte val = Byte.parseByte(str.split("\\(")[1].split("\\)")[0]);
            ipListByte.add(i, val);
            i++;
          }
          return LogUtils.getStringIPFromBytes(ipListByte);
        } catch (final Exception e) {
             // Every failure becomes an IOException without its cause.
             throw new IOException(
                    "Exception catched when converting Thrift IP to normal string IP");
        }
    }
}
