// The ad server's log record: each log line is one LogInfo in Thrift's binary protocol, base64-encoded.
namespace java ambition.thrift

enum ReqType {
  SHOW,
  VIEW,
  CLICK,
  RECOVERY,
  TRACK,
  DROPTRACK
}

enum BidMode {
  CPM = 1,
  CPC = 2
}

struct ReqInfo {
  1: string ip,
  2: string referrer,
  3: string useragent,
  4: string lang,
  5: string hostname,
  6: string proxy,
  7: string uri,
  8: map<string, string> param
}

struct RespInfo {
  1: string mvId,
  // epoch seconds
  2: i64 reqTime,
  3: ReqType reqType,
  4: i32 publisherId,
  5: i32 channelId,
  6: i32 adspaceId,
  7: i32 advertiserId,
  8: i32 campaignId,
  9: i32 solutionId,
  10: i32 creativeId,
  11: string clickId,
  12: i64 respTime,
  13: string labels,
  14: BidMode bidMode,
  15: i32 candIndex,
  16: double fee,
  17: string impressionId
}

struct CtrInfo {
  1: double ctr,
  2: double fee,
  3: double rpm
}

struct LogInfo {
  1: ReqInfo reqInfo,
  2: RespInfo respInfo,
  3: CtrInfo ctrInfo
}
