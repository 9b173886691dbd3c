package com.miravel.ambition.log.pig;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;

public class StringToTimestamp extends EvalFunc<Long>{

	@Override
	public Long exec(Tuple input) throws IOException {
		// Arguments are text, pattern and an optional zone id. Fewer than two arguments, null
		// text or unparsable text gives null.
		if(input==null || input.size()<2) return null;
		String dateTime = DataType.toString(input.get(0));
		String pattern = DataType.toString(input.get(1));
		if(dateTime==null) return null;
		SimpleDateFormat parser = new SimpleDateFormat(pattern);
		if(input.size()>2){
			// Only this parser takes the zone; the JVM-wide default zone is left as it is.
			parser.setTimeZone(TimeZone.getTimeZone(DataType.toString(input.get(2))));
		}
		// As in DateUtils.parseDate, the pattern must take the whole text.
		ParsePosition pos = new ParsePosition(0);
		Date date = parser.parse(dateTime, pos);
		if(date==null || pos.getIndex()!=dateTime.length()) return null;
		return date.getTime();
	}

}
