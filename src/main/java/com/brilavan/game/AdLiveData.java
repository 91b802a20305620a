package com.brilavan.game;

/**
 * Ad result posted to the game activity through EventBus and handed to AdResultCall.
 */
public class AdLiveData {
}
