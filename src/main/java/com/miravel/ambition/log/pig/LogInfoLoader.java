/*
 * A Pig load function that decodes each text line, a Base64 string of a binary Thrift LogInfo, and
 * flattens it into a fixed tuple of 21 fields. Columns 0 to 19 come from the response and request
 * info and from fixed placeholders. Column 20 is one tab-separated string of key=value extras. Pig
 * calls setLocation, getInputFormat and prepareToRead before any getNext, which sets the reader
 * field that getNext reads from.
 */
package com.miravel.ambition.log.pig;

import ambition.thrift.CtrInfo;
import ambition.thrift.LogInfo;
import ambition.thrift.ReqType;

import com.miravel.data.log.LogUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.log4j.Logger;
import org.apache.pig.LoadFunc;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.backend.hadoop.executionengine.mapReduceLayer.PigSplit;
import org.apache.pig.backend.hadoop.executionengine.mapReduceLayer.PigTextInputFormat;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.protocol.TBinaryProtocol;

@Deprecated
public class LogInfoLoader extends LoadFunc{
	private static final Logger logger = Logger.getLogger(LogInfoLoader.class);
	
	/**
	 * Formats in the JVM default time zone, so column 1 depends on the zone of the machine that
	 * runs the task.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Set by prepareToRead; getNext needs it set before it runs.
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
			// A line that fails to decode, or lacks request or response info, is skipped, as a null
			// from getNext would end the split.
			do {
				boolean notDone = in.nextKeyValue();
				if (!notDone) return null;
				Text value = (Text) in.getCurrentValue();
				logInfo = convertToLogInfo(value.toString());
			} while(logInfo==null||logInfo.getReqInfo()==null||logInfo.getRespInfo()==null);
			
			//normal fields
			List tmpList=new ArrayList(20);
			// Each index equals the list's current size, so the adds append in order. The
			// positions 0 to 20 are the tuple layout that scripts read by position.
			tmpList.add(0,logInfo.getRespInfo().getMvId());
			// reqTime is taken as seconds. The long literal makes the multiply happen in long,
			// e.g. 86400 becomes 86400000 ms, a day after the epoch.
			String dateString = DATE_FORMAT.format(new Date(logInfo.getRespInfo().getReqTime()*1000L));
			tmpList.add(1,dateString);
			// Stores a one-letter code, or null when the type is null or has no mapping.
			tmpList.add(2,reqType(logInfo.getRespInfo().getReqType()));
			tmpList.add(3,logInfo.getRespInfo().getPublisherId());
			tmpList.add(4,logInfo.getRespInfo().getChannelId());
			tmpList.add(5,logInfo.getRespInfo().getAdspaceId());
			tmpList.add(6,logInfo.getRespInfo().getAdvertiserId());
			tmpList.add(7,logInfo.getRespInfo().getCampaignId());
			tmpList.add(8,logInfo.getRespInfo().getSolutionId());
			tmpList.add(9,logInfo.getRespInfo().getCreativeId());
			tmpList.add(10,logInfo.getRespInfo().getClickId());
			tmpList.add(11,logInfo.getReqInfo().getIp());
			tmpList.add(12,logInfo.getReqInfo().getReferrer());
			// Column 13 is always 0, and columns 17 and 19 are always empty strings, which keeps
			// the later columns at their positions.
			tmpList.add(13,0);
			tmpList.add(14,logInfo.getReqInfo().getUseragent());
			tmpList.add(15,logInfo.getReqInfo().getLang());
			tmpList.add(16,logInfo.getRespInfo().getRespTime());
			tmpList.add(17,"");
			tmpList.add(18,logInfo.getRespInfo().getLabels());
			tmpList.add(19,"");
			//extra infos
			StringBuilder extra=new StringBuilder();
			// Added only when a bid mode is set; getValue gives its Thrift enum number.
			if(logInfo.getRespInfo().getBidMode()!=null){
				extra.append("bidmode=").append(logInfo.getRespInfo().getBidMode().getValue()).append("\t");
			}
			// Every entry ends with a tab, so column 20 always ends with a trailing tab, e.g.
			// "candidateIndex=2\tfee=5\t".
			extra.append("candidateIndex=").append(logInfo.getRespInfo().getCandIndex()).append("\t");
			extra.append("fee=").append(logInfo.getRespInfo().getFee()).append("\t");
			extra.append("impressionId=").append(logInfo.getRespInfo().getImpressionId()).append("\t");
			
			// The three ctr entries appear only when CtrInfo is present, so parsers of column 20
			// must allow them to be missing.
			if(logInfo.getCtrInfo()!=null){
				CtrInfo ctr = logInfo.getCtrInfo();
				extra.append("ctr=").append(ctr.getCtr()).append("\t");
				extra.append("ctrfee=").append(ctr.getFee()).append("\t");
				extra.append("rpm=").append(ctr.getRpm()).append("\t");
			}
			
			extra.append("hostname=").append(logInfo.getReqInfo().getHostname()).append("\t");
			extra.append("proxy=").append(logInfo.getReqInfo().getProxy()).append("\t");
			extra.append("uri=").append(logInfo.getReqInfo().getUri()).append("\t");
			// Each request parameter becomes a param[key]=value entry, in the map's iteration
			// order; a null or empty map adds nothing.
			if(logInfo.getReqInfo().getParam() != null && logInfo.getReqInfo().getParamSize() >0){
				for(Map.Entry<String, String> entry: logInfo.getReqInfo().getParam().entrySet()){
					extra.append("param[").append(entry.getKey()).append("]=").append(entry.getValue()).append("\t");
				}
			}
			
			tmpList.add(20,extra.toString());
			
			return TupleFactory.getInstance().newTuple(tmpList);
		} catch (InterruptedException e) {
			throw new ExecException("Error while reading input", 16, e);
		}
	}
	
	/**
	 * Maps a request type to a one-letter code. TRACK and DROPTRACK both give "t", and a null or
	 * unlisted type gives null. The constant comes first in each equals call, so a null type is
	 * safe.
	 */
	private String reqType(ReqType type){
		if(ReqType.SHOW.equals(type))
			return "s";
		else if(ReqType.VIEW.equals(type))
			return "v";
		else if(ReqType.CLICK.equals(type))
			return "c";
		else if(ReqType.RECOVERY.equals(type))
			return "r";
		else if(ReqType.TRACK.equals(type))
			return "t";
		else if(ReqType.DROPTRACK.equals(type))
			return "t";
		return null;
	}
	
	/**
	 * Any decode failure is logged and gives null, and getNext skips the line.
	 */
	private LogInfo convertToLogInfo(String ambitionLog){
		LogInfo info = new LogInfo();
    	try {
    		// UTF-8 bytes are Base64-decoded and then read with the binary protocol into the new
    		// LogInfo.
    		byte[] byteArray = ambitionLog.getBytes("utf-8");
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
