/*
 * Command-line tool that prints the Pig schema of a Thrift class, then a Pig load script for it
 * using the chosen loader. The first argument is the loader's simple class name and the second is
 * the Thrift class name. With fewer than two arguments it prints nothing.
 */
package com.miravel.session.log.pig;

import com.twitter.elephantbird.pig.load.LzoThriftB64LinePigLoader;
import com.twitter.elephantbird.pig.load.LzoThriftBlockPigLoader;
import com.twitter.elephantbird.pig.util.ThriftToPig;
import com.twitter.elephantbird.util.ThriftUtils;

import org.apache.thrift.TBase;

public class MVThriftToPig {
    public static void main(String[] args) {
        if (args.length > 1) {
            String loaderClassName = args[0];
            String thriftClassName = args[1];

            // The Thrift class is resolved from its name, so an unknown name fails here before
            // anything is printed.
            Class<? extends TBase<?,?>> tClass = ThriftUtils.getTypeRef(thriftClassName).getRawClass();
            System.out.println(thriftClassName + " : " + ThriftToPig.toSchema(tClass).toString());
            // Only these two exact names are matched; any other name prints an error line after
            // the schema has already been printed.
            if (loaderClassName.equals("LzoThriftBlockPigLoader"))
              System.out.println(ThriftToPig.toPigScript(tClass, LzoThriftBlockPigLoader.class));
            else if (loaderClassName.equals("LzoThriftB64LinePigLoader"))
              System.out.println(ThriftToPig.toPigScript(tClass, LzoThriftB64LinePigLoader.class));
            else {
              System.out.println(String.format("Unknown Pig loader class : [%s]", loaderClassName));
            }
        }
    }
}
