package com.miravel.thrift.pig;

import com.miravel.data.log.LogUtils;
import com.twitter.elephantbird.pig.util.PigCounterHelper;
import com.twitter.elephantbird.pig.util.PigUtil;
import com.twitter.elephantbird.pig.util.ThriftToPig;
import com.twitter.elephantbird.util.TypeRef;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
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
import org.apache.pig.backend.hadoop.executionengine.mapReduceLayer.PigSplit;
import org.apache.pig.backend.hadoop.executionengine.mapReduceLayer.PigTextInputFormat;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.util.Pair;
import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.protocol.TBinaryProtocol;

/**
 * This class handles text files with data serialized using Thrift. One
 * tuple is returned for each serialized Thrift object.
 * Each line holds a base64-encoded Thrift object.
 */
public class ThriftB64LineLogLoader<M extends TBase<?, ?>> extends LoadFunc implements
        LoadMetadata {
  private static final Logger logger = Logger.getLogger(ThriftB64LineLogLoader.class);
  private final TypeRef<M> typeRef_;
  private final ThriftToPig<M> thriftToPig_;
  private final PigCounterHelper counterHelper_ = new PigCounterHelper();

  /**
   * Increment a counter
   *
   * @param group    a group of the counter
   * @param counter  a name of the counter
   * @param incr     increasing value
   */
  protected void incrCounter(String group, String counter, long incr) {
    counterHelper_.incrCounter(group, counter, incr);
  }

  /**
   * Increment a counter
   *
   * @param key      a standard enumeration type
   * @param incr     increasing value
   */
  protected void incrCounter(Enum<?> key, long incr) {
    counterHelper_.incrCounter(key, incr);
  }

  /**
   * Increment a counter
   *
   * @param groupCounterPair  a pair of a group and a counter (group, counter)
   * @param incr              increasing value
   */
  protected void incrCounter(Pair<String, String> groupCounterPair, long incr) {
    counterHelper_.incrCounter(groupCounterPair.first, groupCounterPair.second, incr);
  }

  /**
   * thriftClassName must name a loadable TBase class. Lookup and instantiation errors propagate
   * from the constructor.
   */
  public ThriftB64LineLogLoader(String thriftClassName)
          throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException,
          InstantiationException, IllegalAccessException {
    typeRef_ = PigUtil.getThriftTypeRef(thriftClassName);
    thriftToPig_ = ThriftToPig.newInstance(typeRef_);
  }

  /**
   * Set only by prepareToRead. While it is null, getNext returns null, which Pig reads as end of
   * input.
   */
  protected RecordReader recordReader;

  protected Configuration jobConf;

  @Override
  public void setLocation(String location, Job job)
          throws IOException {
    FileInputFormat.setInputPaths(job, location);
    jobConf = job.getConfiguration();
  }

  @SuppressWarnings("rawtypes")
  @Override
  public InputFormat getInputFormat() throws IOException {
    // Line-oriented text input, so each record value is one line holding one base64-encoded
    // object.
    return new PigTextInputFormat();
  }

  @Override
  public Tuple getNext() throws IOException {
    // getNextBinaryValue skips a line that fails to decode, as Pig stops reading the split at the
    // first null from getNext.
    M value = getNextBinaryValue();
    return value != null ?
            thriftToPig_.getLazyTuple(value) : null;
  }

  @SuppressWarnings("unchecked")
  protected M getNextBinaryValue() throws IOException {
    try {
      if (recordReader == null) {
        return null;
      }
      M message;
      do {
        if(!recordReader.nextKeyValue()) {
          return null;
        }
        Text value = (Text) recordReader.getCurrentValue();
        // The backing array of a reused Text may be longer than the current line.
        message = convertToTBase(Arrays.copyOf(value.getBytes(), value.getLength()));
      } while (message == null);
      return message;
    } catch (InterruptedException e) {
      logger.error("InterruptedException encountered, bailing.", e);
      // Wrapped because getNext may only declare IOException.
      throw new IOException(e);
    }
  }

  @SuppressWarnings("unchecked")
  private M convertToTBase(byte[] bytes) {
    try {
      // A fresh instance per line, so no field values carry over from the previous record.
      M value = typeRef_.newInstance();
      byte[] decodedByteArray = LogUtils.base64decode(bytes);
      // The binary protocol must match the one that serialized the records, or deserialization
      // fails.
      TDeserializer deSerializer = new TDeserializer(new TBinaryProtocol.Factory());
      deSerializer.deserialize(value, decodedByteArray);
      return value;
    } catch (Throwable e) {
      // Decode failures are only logged here; no counter is incremented.
      logger.error(e.getMessage(), e);
    }
    return null;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public void prepareToRead(RecordReader recordReader, PigSplit pigSplit)
          throws IOException {
    this.recordReader = recordReader;
  }

  @Override
  public String[] getPartitionKeys(String s, Job job)
          throws IOException {
    // No partition keys are reported.
    return null;
  }

  @Override
  public ResourceSchema getSchema(String s, Job job)
          throws IOException {
    // The schema depends only on the Thrift class, not on the location or the job.
    return new ResourceSchema(ThriftToPig.toSchema(typeRef_.getRawClass()));
  }

  @Override
  public ResourceStatistics getStatistics(String s, Job job)
          throws IOException {
    return null;
  }

  @Override
  public void setPartitionFilter(Expression expression) throws IOException {
  }
}
