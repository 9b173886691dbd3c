package com.miravel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;

/**
 * What the tests share: tuples as Pig hands them to a UDF, Pig Latin run in local mode, and the
 * output of a main.
 */
public class PigTests {

    public interface Main {
        void run() throws Exception;
    }

    public static Tuple tuple(Object... fields) {
        return TupleFactory.getInstance().newTuple(Arrays.asList(fields));
    }

    /** Writes the lines to a new temporary file and returns its path. */
    public static String file(String... lines) throws IOException {
        File file = File.createTempFile("pig", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), Arrays.asList(lines));
        return file.getPath();
    }

    /** Runs the queries with Pig in local mode and returns the tuples of the alias. */
    public static List<Tuple> run(String alias, String... queries) throws IOException {
        PigServer pig = new PigServer(ExecType.LOCAL);
        for (String query : queries) {
            pig.registerQuery(query);
        }
        List<Tuple> tuples = new ArrayList<Tuple>();
        pig.openIterator(alias).forEachRemaining(tuples::add);
        pig.shutdown();
        return tuples;
    }

    /** What the main prints to standard output. */
    public static String printed(Main main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }
}
