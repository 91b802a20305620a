package com.brilavan.game;

/**
 * Ad result posted to the game activity through EventBus and handed to AdResultCall: the ad
 * position's name and type, and its status (one of com.norneVio.ADParam's STATUS_ values).
 */
public class AdLiveData {
    private final String adName;
    private final String adType;
    private final int status;

    public AdLiveData(String adName, String adType, int status) {
        this.adName = adName;
        this.adType = adType;
        this.status = status;
    }

    public String getAdName() {
        return adName;
    }

    public String getAdType() {
        return adType;
    }

    public int getStatus() {
        return status;
    }
}
