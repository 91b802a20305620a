/*
 * Builds the request that asks the "gamesdk.account.getappaccounts" command for a user's app
 * accounts, and decodes its reply. The constructor fills a GetAppAccountsReq from the uid,
 * session, app entry, device data and channel, and stores it in the inherited request field.
 * parseResponse later turns the reply bytes into a GetAppAccountsRsp and copies its return code
 * into the inherited retCode.
 */
package com.xiaomi.gamecenter.sdk.milink;

import android.content.Context;
import android.text.TextUtils;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.gamecenter.channel.v1reader.ChannelUtil;
import com.xiaomi.gamecenter.sdk.entry.MiAppEntry;
import com.xiaomi.gamecenter.sdk.utils.DeviceUtils;
import com.xiaomi.gamecenter.sdk.utils.SdkConfig;

import org.xiaomi.gamecenter.milink.msg.LoginProto;

public class MilinkGetAppAccountList
  extends MilinkBaseRequest
{
  public MilinkGetAppAccountList(Context context, long uid, String session, MiAppEntry entry)
  {
    super(context, "gamesdk.account.getappaccounts", entry);
    LoginProto.GetAppAccountsReq.Builder builder = LoginProto.GetAppAccountsReq.newBuilder();
    builder.setUid(uid);
    // The app id goes out as the decimal string of the entry's new app id.
    builder.setAppId(String.valueOf(entry.getNewAppId()));
    builder.setSession(session);
    builder.setSdkVersion("SDK_MI_SP_1.5.6");
    String deviceId = SdkConfig.deviceId;
    // TextUtils.isEmpty also catches null, which the generated protobuf setter would reject with
    // an exception, so a missing id is sent as an empty string.
    if (TextUtils.isEmpty(deviceId)) {
      deviceId = "";
    }
    builder.setDeviceId(deviceId);
    builder.setDeviceInfo(DeviceUtils.getDeviceInfo());
    builder.setChannel(ChannelUtil.readChannelId(context));
    request = builder.build();
  }
  
  @Override
  public final GeneratedMessage parseResponse(byte[] data)
    throws InvalidProtocolBufferException
  {
    LoginProto.GetAppAccountsRsp rsp = LoginProto.GetAppAccountsRsp.parseFrom(data);
    if (rsp != null) {
      retCode = rsp.getRetCode();
    }
    return rsp;
  }
}
