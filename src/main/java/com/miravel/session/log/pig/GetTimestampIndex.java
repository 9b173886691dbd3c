/*
 * Pig function that maps an epoch-millisecond timestamp to the index of the fixed-length slot of
 * its day that holds it. The first field is the timestamp and the second is the slot length in
 * minutes. Hour and minute are read in the JVM default time zone, and seconds are dropped.
 */
package com.miravel.session.log.pig;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

public class GetTimestampIndex extends EvalFunc<Integer> {

    public Integer exec(final Tuple tuple) throws IOException {
        if (tuple == null || tuple.size() < 2) {
            return null;
        }

        try {
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTimeInMillis(Long.parseLong(tuple.get(0).toString()));
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int timeInterval = Integer.parseInt(tuple.get(1).toString());
            // A zero or negative slot length gives -1 instead of dividing by zero.
            if (timeInterval <= 0) {
                return -1;
            } else {
                // Minutes since midnight divided by the slot length, rounded down: 13:45 with a
                // 30-minute slot gives 825 / 30 = 27.
                return (hour * 60 + minute) / timeInterval;
            }
        } catch (final Exception e) {
            // Parse failures and null fields are rethrown as IOException without the original
            // cause.
            throw new IOException("Exception catched when getting the index of a timestamp.");
        }
    }
}
