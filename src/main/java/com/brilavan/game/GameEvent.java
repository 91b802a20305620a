package com.brilavan.game;

/**
 * An event posted to the game activity through EventBus.
 */
public class GameEvent {
}
