/*
 * Checks three line loaders and a script printer against base64 Thrift LogInfo lines built in the
 * test. Each fixture serializes a LogInfo with the binary protocol, base64-encodes it and writes
 * it to a temp file that Pig loads in local mode. The tests compare schemas, the flattened
 * 21-field row, map access by class name and which bad lines each loader drops, all with the
 * default zone set to Asia/Shanghai.
 */
package com.miravel.ambition.log.pig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ambition.thrift.BidMode;
import ambition.thrift.CtrInfo;
import ambition.thrift.LogInfo;
import ambition.thrift.ReqInfo;
import ambition.thrift.ReqType;
import ambition.thrift.RespInfo;

import com.miravel.PigTests;
import com.miravel.session.log.pig.MVThriftToPig;

import java.util.Base64;
import java.util.List;
import java.util.TimeZone;

import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoadersTest {
    /**
     * Read when the class initializes, before setZone runs, so restoreZone can give later test
     * classes the JVM's own zone back.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    /** LogInfoLoader formats dates in the zone the JVM has when it first loads the class. */
    @BeforeClass
    public static void setZone() {
        // Asia/Shanghai is UTC+8: reqTime 1700000000 s is 2023-11-14 22:13:20 UTC, which the
        // expected rows show as 2023-11-15 06:13:20.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @AfterClass
    public static void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    private static String line(LogInfo info) throws Exception {
        return Base64.getEncoder().encodeToString(new TSerializer(new TBinaryProtocol.Factory()).serialize(info));
    }

    /**
     * The ids 1 to 7 appear in this order in the flattened row, where reqTime becomes a date and
     * respTime stays a raw number.
     */
    private static RespInfo resp(String mvId, ReqType type) {
        return new RespInfo().setMvId(mvId).setReqTime(1700000000L).setReqType(type).setPublisherId(1)
                .setChannelId(2).setAdspaceId(3).setAdvertiserId(4).setCampaignId(5).setSolutionId(6)
                .setCreativeId(7).setClickId("ck").setRespTime(1700000000123L).setLabels("l").setCandIndex(0)
                .setFee(1.5).setImpressionId("imp");
    }

    /** A show with every part and a parameter. */
    private static String show() throws Exception {
        // The proxy is set to empty so that it prints as proxy=, unlike the unset proxy of
        // dropTrack, which prints proxy=null.
        ReqInfo req = new ReqInfo().setIp("203.0.113.7").setReferrer("ref").setUseragent("ua").setLang("en")
                .setHostname("ad1").setProxy("").setUri("/show");
        req.putToParam("k", "v");
        // BidMode.CPC and the CtrInfo add bidmode=2 and the ctr, ctrfee and rpm entries to the
        // last field; dropTrack's row has none of them.
        return line(new LogInfo(req, resp("mv1", ReqType.SHOW).setBidMode(BidMode.CPC), new CtrInfo(0.01, 2.0, 3.0)));
    }

    /** A drop-track with no bid mode, ctrInfo or parameters. */
    private static String dropTrack() throws Exception {
        return line(new LogInfo().setReqInfo(new ReqInfo().setIp("198.51.100.4")).setRespInfo(resp("mv2", ReqType.DROPTRACK)));
    }

    @Test
    public void ambitionLogLoaderTakesItsSchemaFromLogInfo() throws Exception {
        PigServer pig = new PigServer(ExecType.LOCAL);
        pig.registerQuery("a = LOAD '" + PigTests.file(show()) + "' USING com.miravel.ambition.log.pig.AmbitionLogLoader();");
        // The schema comes from LogInfo itself: the enum reqType is a chararray and reqTime a
        // long.
        Schema respInfo = pig.dumpSchema("a").getField("respInfo").schema;
        assertEquals(DataType.LONG, respInfo.getField("reqTime").type);
        assertEquals(DataType.CHARARRAY, respInfo.getField("reqType").type);
        Tuple log = pig.openIterator("a").next();
        // Positions follow the Thrift fields: ip is field 0 of reqInfo, reqType field 2 of
        // respInfo, and rpm, the third CtrInfo argument, field 2 of ctrInfo.
        assertEquals("203.0.113.7", ((Tuple) log.get(0)).get(0));
        assertEquals("SHOW", ((Tuple) log.get(1)).get(2));
        assertEquals(3.0, ((Tuple) log.get(2)).get(2));
        pig.shutdown();
    }

    @Test
    public void logInfoLoaderFlattensEachLineInto21Fields() throws Exception {
        List<Tuple> logs = PigTests.run("a",
                "a = LOAD '" + PigTests.file(show(), dropTrack()) + "' USING com.miravel.ambition.log.pig.LogInfoLoader();");
        assertEquals(21, logs.get(0).size());
        // Row order: mvId, reqTime as a date, s for SHOW, the seven ids, clickId, ip, referrer, 0,
        // user agent, lang, respTime, labels between empty fields, then key=value pairs each
        // closed by a tab, with parameters as param[k]=v.
        assertEquals("(mv1,2023-11-15 06:13:20,s,1,2,3,4,5,6,7,ck,203.0.113.7,ref,0,ua,en,1700000000123,,l,,"
                + "bidmode=2\tcandidateIndex=0\tfee=1.5\timpressionId=imp\tctr=0.01\tctrfee=2.0\trpm=3.0\t"
                + "hostname=ad1\tproxy=\turi=/show\tparam[k]=v\t)", logs.get(0).toString());
        // Unset flat strings become empty fields, unset hostname, proxy and uri are written as
        // null, and DROPTRACK becomes t.
        assertEquals("(mv2,2023-11-15 06:13:20,t,1,2,3,4,5,6,7,ck,198.51.100.4,,0,,,1700000000123,,l,,"
                + "candidateIndex=0\tfee=1.5\timpressionId=imp\thostname=null\tproxy=null\turi=null\t)",
                logs.get(1).toString());
    }

    @Test
    public void thriftB64LineLogLoaderReadsTheNamedClass() throws Exception {
        List<Tuple> logs = PigTests.run("b",
                "a = LOAD '" + PigTests.file(show()) + "' USING com.miravel.thrift.pig.ThriftB64LineLogLoader('ambition.thrift.LogInfo');",
                "b = FOREACH a GENERATE respInfo.mvId, reqInfo.param#'k';");
        assertEquals("(mv1,v)", logs.get(0).toString());
    }

    @Test
    public void undecodableOrIncompleteLinesAreSkipped() throws Exception {
        // One line base64 can't decode, one LogInfo with only an empty reqInfo, then the full
        // show.
        String lines = PigTests.file("not base64!", line(new LogInfo().setReqInfo(new ReqInfo())), show());
        List<Tuple> logs = PigTests.run("b",
                "a = LOAD '" + lines + "' USING com.miravel.ambition.log.pig.AmbitionLogLoader();",
                "b = FOREACH a GENERATE respInfo.mvId;");
        // The undecodable line is dropped, while the LogInfo without respInfo stays as a row with
        // a null mvId, which Pig prints as ().
        assertEquals("[(), (mv1)]", logs.toString());
        // LogInfoLoader also skips the LogInfo without respInfo.
        logs = PigTests.run("a", "a = LOAD '" + lines + "' USING com.miravel.ambition.log.pig.LogInfoLoader();");
        assertEquals("mv1", logs.get(0).get(0));
        // A single row means the undecodable line is dropped here too.
        assertEquals(1, logs.size());
        logs = PigTests.run("b",
                "a = LOAD '" + lines + "' USING com.miravel.thrift.pig.ThriftB64LineLogLoader('ambition.thrift.LogInfo');",
                "b = FOREACH a GENERATE respInfo.mvId;");
        assertEquals("[(), (mv1)]", logs.toString());
    }

    @Test
    public void mvThriftToPigPrintsTheSchemaAndAScript() throws Exception {
        String printed = PigTests.printed(() -> MVThriftToPig.main(new String[] {"LzoThriftB64LinePigLoader", "ambition.thrift.LogInfo"}));
        assertTrue(printed, printed.startsWith("ambition.thrift.LogInfo : {reqInfo: (ip: chararray,"));
        assertTrue(printed, printed.contains("using com.twitter.elephantbird.pig.load.LzoThriftB64LinePigLoader('ambition.thrift.LogInfo');"));
        // An unknown loader name is reported on the second printed line; \R splits on any line
        // break.
        assertEquals("Unknown Pig loader class : [Loader]",
                PigTests.printed(() -> MVThriftToPig.main(new String[] {"Loader", "ambition.thrift.LogInfo"})).split("\\R")[1]);
    }
}
