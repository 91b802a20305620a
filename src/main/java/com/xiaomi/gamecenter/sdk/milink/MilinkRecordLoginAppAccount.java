/*
 * Builds the request for "gamesdk.account.recordloginaccount", which records which app account a
 * user logged in with. Unlike the other two requests, it sends only the uid, app id, account id
 * and session, with no SDK version, device or channel fields. parseResponse decodes a
 * RecordLoginAppAccountRsp and stores its return code in retCode.
 */
package com.xiaomi.gamecenter.sdk.milink;

import android.content.Context;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.gamecenter.sdk.entry.MiAppEntry;

import org.xiaomi.gamecenter.milink.msg.LoginProto;

public class MilinkRecordLoginAppAccount
  extends MilinkBaseRequest
{
  public MilinkRecordLoginAppAccount(Context context, long uid, long appAccountId, String session, MiAppEntry entry)
  {
    super(context, "gamesdk.account.recordloginaccount", entry);
    LoginProto.RecordLoginAppAccountReq.Builder builder = LoginProto.RecordLoginAppAccountReq.newBuilder();
    builder.setUid(uid);
    builder.setAppId(String.valueOf(entry.getNewAppId()));
    // appAccountId picks the account being recorded, and the uid names the user who owns it.
    builder.setAppAccountId(appAccountId);
    builder.setSession(session);
    request = builder.build();
  }
  
  @Override
  public final GeneratedMessage parseResponse(byte[] data)
    throws InvalidProtocolBufferException
  {
    LoginProto.RecordLoginAppAccountRsp rsp = LoginProto.RecordLoginAppAccountRsp.parseFrom(data);
    if (rsp != null) {
      retCode = rsp.getRetCode();
    }
    return rsp;
  }
}
