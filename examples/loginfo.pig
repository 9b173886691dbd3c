-- Loads the ad server's log lines (base64 Thrift LogInfo) with the three loaders and calls some
-- of the UDFs on them. Run it from the project's root with the README's Pig command.
REGISTER target/miravel-pig-1.0-SNAPSHOT.jar;

logs = LOAD 'examples/loginfo.txt' USING com.miravel.ambition.log.pig.AmbitionLogLoader();
DESCRIBE logs;
shows = FOREACH logs GENERATE respInfo.mvId,
    com.miravel.ambition.log.pig.TimestampToString(respInfo.reqTime * 1000L, 'yyyy-MM-dd HH:mm'),
    com.miravel.session.log.pig.GetTimestampIndex(respInfo.reqTime * 1000L, 15),
    com.miravel.common.pig.CalcMurmurHash(reqInfo.ip);
DUMP shows;

flat = LOAD 'examples/loginfo.txt' USING com.miravel.ambition.log.pig.LogInfoLoader();
DUMP flat;

DEFINE ThriftLines com.miravel.thrift.pig.ThriftB64LineLogLoader('ambition.thrift.LogInfo');
typed = LOAD 'examples/loginfo.txt' USING ThriftLines();
ctr = FOREACH typed GENERATE respInfo.mvId, respInfo.reqType, ctrInfo.ctr;
DUMP ctr;
