/* Stand-in for the Xiaomi game center SDK's real-name verification listener. */
package com.xiaomi.gamecenter.sdk;

public interface OnRealNameVerifyProcessListener {
    void onSuccess();
}
