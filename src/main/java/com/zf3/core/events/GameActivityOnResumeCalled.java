package com.zf3.core.events;

/**
 * Posted on the game bus when the game activity's onResume runs.
 */
public class GameActivityOnResumeCalled {
}
