package com.miravel.proto.pig;

import com.google.protobuf.Message;
import com.miravel.data.log.LogUtils;
import com.twitter.elephantbird.mapreduce.io.ProtobufConverter;
import com.twitter.elephantbird.pig.util.PigCounterHelper;
import com.twitter.elephantbird.pig.util.PigUtil;
import com.twitter.elephantbird.pig.util.ProtobufToPig;
import com.twitter.elephantbird.pig.util.ProtobufTuple;
import com.twitter.elephantbird.util.Protobufs;
import com.twitter.elephantbird.util.TypeRef;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;
import org.apache.pig.impl.util.Pair;

/** Converts a base64-encoded protobuf message to a pig tuple */
public class ProtobufBytesToTuple<M extends Message> extends EvalFunc<Tuple> {
  /**
   * With the no-arg constructor these stay null until setTypeRef is called. Until then every exec
   * call is counted as an error and outputSchema throws NullPointerException.
   */
  private TypeRef<M> typeRef_ = null;
  private ProtobufConverter<M> protoConverter = null;
  private final ProtobufToPig protoToPig = new ProtobufToPig();
  private final PigCounterHelper counterHelper = new PigCounterHelper();

  public ProtobufBytesToTuple() {}

  /**
   * The class is looked up by name, and a failed lookup fails construction.
   */
  public ProtobufBytesToTuple(String protoClassName) {
    TypeRef<M> typeRef = PigUtil.getProtobufTypeRef(protoClassName);
    setTypeRef(typeRef);
  }

  /**
   * The type ref and the converter are replaced together, so both always describe the same message
   * class.
   */
  public void setTypeRef(TypeRef<M> typeRef) {
    typeRef_ = typeRef;
    protoConverter = ProtobufConverter.newInstance(typeRef);
  }


  /**
   * Increment a counter
   *
   * @param group    a group of the counter
   * @param counter  a name of the counter
   * @param incr     increasing value
   */
  protected void incrCounter(String group, String counter, long incr) {
    counterHelper.incrCounter(group, counter, incr);
  }

  /**
   * Increment a counter
   *
   * @param key      a standard enumeration type
   * @param incr     increasing value
   */
  protected void incrCounter(Enum<?> key, long incr) {
    counterHelper.incrCounter(key, incr);
  }

  /**
   * Increment a counter
   *
   * @param groupCounterPair  a pair of a group and a counter (group, counter)
   * @param incr              increasing value
   */
  protected void incrCounter(Pair<String, String> groupCounterPair, long incr) {
    counterHelper.incrCounter(groupCounterPair.first, groupCounterPair.second, incr);
  }

  @Override
  public Tuple exec(Tuple input) throws IOException {
    if (input == null || input.size() < 1)
        return null;
    try {
      // Pig's own conversion rules apply here, so bytearray and chararray fields are both
      // accepted.
      byte[] bytes = DataType.toBytes(input.get(0));
      byte[] decodedByteArray = LogUtils.base64decode(bytes);
      return new ProtobufTuple(protoConverter.fromBytes(decodedByteArray));
    } catch (Throwable e) {
        incrCounter("Error", "ProtobufBytesToTuple", 1L);
    }
    return null;
  }

  @Override
  public Schema outputSchema(Schema input) {
    // One tuple field whose schema comes from the message descriptor alone; the input schema is
    // ignored.
    Schema.FieldSchema tupleFs = new Schema.FieldSchema(null, DataType.TUPLE);
    tupleFs.schema = protoToPig.toSchema(Protobufs.getMessageDescriptor(typeRef_.getRawClass()));
    return new Schema(tupleFs);
  }


  /**
   * Prints param with an MD5 hex digest of param plus token appended, then the current epoch
   * milliseconds.
   */
  public static void main(String[] args) throws NoSuchAlgorithmException {
         String param = "jzqo=abcde&jzqo2=100&jzqo3=100&jzqo4=100&jzqoc=100&jzqoit=100&jzqos=1&jzqosr=oNpqxR123&jzqot=2100&jzqotp=&jzqots=1333237128798&jzqout=1&jzqt=tran2";
         String token = "12345";
         // getBytes() uses the platform default charset, so non-ASCII input can digest differently
         // on different hosts.
         byte[] digest = MessageDigest.getInstance("MD5").digest((param + token).getBytes());
         // BigInteger drops leading zero bytes, and %032x pads the result back to the full 32 hex
         // digits.
         String jzqopp = String.format("%032x", new BigInteger(1, digest));
         System.out.println(param + "&jzqopp=" + jzqopp);
         System.out.println(new Date().getTime());



  }
}
