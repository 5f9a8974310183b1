package com.zf3.core.events;

/**
 * Posted on the game bus when the game activity's onPause runs.
 */
public class GameActivityOnPauseCalled {
}
