package com.miravel.ambition.log.pig;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;

public class TimestampToString extends EvalFunc<String>{
	
	@Override
	public String exec(Tuple input) throws IOException {

		// Arguments are epoch milliseconds, pattern and an optional zone id. Fewer than two, or a
		// null time, gives null.
		if(input==null || input.size()<2)
			return null;
		Long timestamp = DataType.toLong(input.get(0));
		if(timestamp==null)
			return null;
		String pattern = DataType.toString(input.get(1));
		TimeZone timeZone = null;
		if(input.size()>2){
			// Only this call takes the zone; with none, DateFormatUtils uses the JVM default zone.
			timeZone = TimeZone.getTimeZone(DataType.toString(input.get(2)));
		}
		
		return DateFormatUtils.format(new Date(timestamp), pattern, timeZone);		
	}	
}
