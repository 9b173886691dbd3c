/*
 * A Pig function that takes two "yyyy-MM-dd" strings and a flag, and returns the whole number of
 * days from the first date to the second. The result is signed or absolute, depending on the flag.
 */
package com.miravel.common.pig;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

/**
 * 计算两个以"yyyy-MM-dd"格式表示的日期的差值
 * 
 */
public class CalcDateDiff extends EvalFunc<Long> {

	public Long exec(Tuple input) throws IOException {
		if (null == input || 3 != input.size()) {
			return null;
		}

		try {
			Calendar calendar = GregorianCalendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			// Days in UTC are all 24 hours long, so a daylight saving change doesn't shorten one.
			df.setTimeZone(TimeZone.getTimeZone("UTC"));

			calendar.setTime(df.parse(input.get(0).toString()));
			Long timeLeft = calendar.getTimeInMillis();

			calendar.setTime(df.parse(input.get(1).toString()));
			Long timeRight = calendar.getTimeInMillis();

			// A flag of 0 keeps the sign, right minus left; any other integer gives the absolute
			// value.
			int isAbs = Integer.parseInt(input.get(2).toString());
			// Both dates are midnight UTC, so the gap is a whole number of days. For example, a
			// right date three days after the left gives 259200 / 86400 = 3, or -3 when the dates
			// are swapped.
			Long day = (timeRight / 1000 - timeLeft / 1000) / (60 * 60 * 24);
			if (0 == isAbs) {
				return day;
			} else {
				return Math.abs(day);
			}

		} catch (Exception e) {
			// Parse errors, a non-integer flag or a null argument become an IOException that
			// carries only the message.
			throw new IOException(
					String.format(
							"Exception catched when calculating the diff of 2 date string, details : [%s].",
							e.getMessage()));
		}
	}
}
