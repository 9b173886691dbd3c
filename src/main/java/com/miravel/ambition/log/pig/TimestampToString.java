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

		// Arguments are epoch milliseconds, pattern and an optional zone id. Fewer than two gives
		// null.
		if(input==null || input.size()<2)
			return null;
		long timestamp = DataType.toLong(input.get(0));
		String pattern = DataType.toString(input.get(1));
		if(input.size()>2){
			// Sets the JVM-wide default zone, which later calls without a zone id also use.
			TimeZone.setDefault(TimeZone.getTimeZone(DataType.toString(input.get(2))));
		}
		
		return DateFormatUtils.format(new Date(timestamp), pattern);		
	}	
}
