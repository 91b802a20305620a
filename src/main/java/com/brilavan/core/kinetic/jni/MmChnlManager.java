package com.brilavan.core.kinetic.jni;

import com.brilavan.core.kinetic.common.param.Utils;

/**
 * Channel values, read from the manifest's meta-data like the other platform parameters: "clogin" = "1"
 * shows the channel's login at start, "more" = "1" forces it, "redeem" = "1" enables redeem codes.
 * A value that is not set is "".
 */
public class MmChnlManager {

    public static String getCLogin() {
        return nativeGetValue("clogin");
    }

    public static String nativeGetValue(String key) {
        return Utils.metaData(key);
    }
}
