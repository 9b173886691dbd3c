/*
 * A Pig load function that reads text input line by line and turns each line into a tuple. Each
 * line is a Base64 string of a Thrift binary-encoded LogInfo, and the tuple is a lazy view of that
 * object built by ThriftToPig. Pig calls setLocation, getInputFormat and prepareToRead before any
 * getNext, so the reader field is set before getNext uses it. getSchema derives the schema from
 * the same Thrift type, so it describes the tuples that getNext returns.
 */
package com.miravel.ambition.log.pig;

import ambition.thrift.LogInfo;

import com.miravel.data.log.LogUtils;
import com.twitter.elephantbird.pig.util.ThriftToPig;
import com.twitter.elephantbird.util.ThriftUtils;
import com.twitter.elephantbird.util.TypeRef;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.log4j.Logger;
import org.apache.pig.Expression;
import org.apache.pig.LoadFunc;
import org.apache.pig.LoadMetadata;
import org.apache.pig.ResourceSchema;
import org.apache.pig.ResourceStatistics;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.backend.hadoop.executionengine.mapReduceLayer.PigSplit;
import org.apache.pig.backend.hadoop.executionengine.mapReduceLayer.PigTextInputFormat;
import org.apache.pig.data.Tuple;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.protocol.TBinaryProtocol;

@Deprecated
public class AmbitionLogLoader extends LoadFunc implements LoadMetadata{
	private static final Logger logger = Logger.getLogger(LogInfoLoader.class);
	
	/**
	 * Built once in the constructor and shared by getNext, for tuple conversion, and by getSchema,
	 * for the schema.
	 */
	private final TypeRef<LogInfo> typeRef_;
    private final ThriftToPig<LogInfo> thriftToPig_;
    
	public AmbitionLogLoader(){
		typeRef_ = ThriftUtils.getTypeRef(LogInfo.class);
		thriftToPig_ = ThriftToPig.newInstance(typeRef_);
	}
	
	/**
	 * Set by prepareToRead to the split's reader; getNext fails on a null reader if it runs first.
	 */
	@SuppressWarnings("rawtypes")
	protected RecordReader in = null;
	
	@SuppressWarnings("rawtypes")
	@Override
	public void setLocation(String location, Job job) throws IOException {
		FileInputFormat.setInputPaths(job, location);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public InputFormat getInputFormat() throws IOException {		
		return new PigTextInputFormat();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void prepareToRead(RecordReader recordReader,
			PigSplit pigSplit) throws IOException {
		in = recordReader;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Tuple getNext() throws IOException {
		try {
			LogInfo logInfo;
			// A line that fails to decode is skipped.
			do {
				// False means the split has no more lines, and the null return tells Pig that this
				// split has ended.
				boolean notDone = in.nextKeyValue();
				if (!notDone) return null;
				Text value = (Text) in.getCurrentValue();
				logInfo = convertToLogInfo(value.toString());
			} while(logInfo==null);
			// The tuple's field layout follows the LogInfo Thrift fields, the same layout
			// getSchema reports.
			return thriftToPig_.getLazyTuple(logInfo);
		} catch (InterruptedException e) {
			throw new ExecException("Error while reading input", 16, e);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ResourceSchema getSchema(String filename, Job job)
			throws IOException {
		// Built from the raw LogInfo class, so the schema changes whenever the Thrift definition
		// gains or loses fields.
		return new ResourceSchema(ThriftToPig.toSchema(typeRef_.getRawClass()));
	}

	@Override
	public ResourceStatistics getStatistics(String location, Job job)
			throws IOException {
		// Null tells Pig that no statistics are available.
		return null;
	}

	@Override
	public String[] getPartitionKeys(String location, Job job)
			throws IOException {
		// Null means the data has no partition keys, so Pig never calls setPartitionFilter with a
		// filter.
		return null;
	}

	@Override
	public void setPartitionFilter(Expression exp) throws IOException{ }
	
	/**
	 * Takes the line's UTF-8 bytes, Base64-decodes them and deserializes the result with the
	 * binary protocol into a new LogInfo. Any Throwable is logged and gives null, which getNext
	 * skips.
	 */
	private LogInfo convertToLogInfo(String ambitionLog){
		LogInfo info = new LogInfo();
    	try {
    		byte[] byteArray=ambitionLog.getBytes("utf-8");
    		byte[] decodedByteArray = LogUtils.base64decode(byteArray);
    		TDeserializer deSerializer = new TDeserializer(new TBinaryProtocol.Factory());
    		deSerializer.deserialize(info, decodedByteArray);
    	}catch(Throwable e){
    		logger.error(e.getMessage(),e);
    		info = null;
    	}
		return info;
	}
}
