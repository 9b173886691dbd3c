/*
 * Pig function that rebuilds a cookie string from a byte list rendered as text. Each
 * comma-separated piece carries a signed byte inside parentheses. The bytes are collected in order
 * and passed to LogUtils.getCookieFromBytes.
 */
package com.miravel.session.log.pig;

import com.miravel.data.log.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

public class ToNormalCookie extends EvalFunc<String> {

    public String exec(final Tuple tuple) throws IOException {
        if (tuple == null || tuple.size() == 0) {
            return null;
        }

        try {
          // Twelve is only the starting capacity; the list grows if there are more pieces.
          List<Byte> cookieListByte = new ArrayList<Byte>(12);
          String[] strArray = tuple.get(0).toString().split(",");
          int i = 0;
          for (String str: strArray) {
            // Takes the text between the first '(' and the next ')': "x(-3)" gives -3. A piece
            // without '(' or with a value outside -128..127 throws.
            Byte val = Byte.parseByte(str.split("\\(")[1].split("\\)")[0]);
            cookieListByte.add(i, val);
            i++;
          }
          return LogUtils.getCookieFromBytes(cookieListByte);
        } catch (final Exception e) {
             // Every failure becomes an IOException without its cause.
             throw new IOException(
                    "Exception catched when converting Thrift cookie to normal cookie");
        }
    }
}
