package com.miravel.ambition.log.pig;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.time.DateUtils;
import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;

public class StringToTimestamp extends EvalFunc<Long>{

	@Override
	public Long exec(Tuple input) throws IOException {
		// Arguments are text, pattern and an optional zone id. Fewer than two arguments or
		// unparsable text gives null.
		if(input==null || input.size()<2) return null;
		String dateTime = DataType.toString(input.get(0));
		String pattern = DataType.toString(input.get(1));
		if(input.size()>2){
			// Sets the JVM-wide default zone, which persists for later calls made without a third
			// argument.
			TimeZone.setDefault(TimeZone.getTimeZone(DataType.toString(input.get(2))));
		}
		try{
			Date date = DateUtils.parseDate(dateTime, new String[]{pattern});
			return date.getTime();
		}catch(ParseException pe){
			return null;
		}
	}

}
