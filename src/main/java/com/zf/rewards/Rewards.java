/*
 * Bridges rewards and interstitial features between the game view and native code. In this class
 * the lifecycle hooks are empty, the event methods only log, and showInterstitial does nothing.
 * canShowInterstitial reports readyToShow, which nothing here sets to true. The native methods are
 * the callbacks into native code for content rewards, event results, interstitial visibility and
 * challenge start.
 */
package com.zf.rewards;

import android.app.Application;
import android.support.v4.app.FragmentActivity;

import com.zf.GameView;
import com.zf.LifecycleListener;
import com.zf.utils.DebugLog;

public class Rewards implements LifecycleListener {

    static final String TAG = "REWARDS";

    protected GameView view;
    protected FragmentActivity activity;
    /**
     * Static and shared by every instance; it stays null until onApplicationCreate runs.
     */
    protected static Application app;
    protected boolean readyToShow = false;

    public Rewards(FragmentActivity activity, GameView view) {
        this.activity = activity;
        this.view = view;
    }

    public static void onApplicationCreate(Application app) {

        Rewards.app = app;
    }

    @Override
    public void zOnResume() {}

    @Override
    public void zOnPause() {}

    @Override
    public void zOnDestroy() {}

    protected native void nativeRewardsOnContent(String contentId, int rewardValue);

    protected native void nativeRewardsEventFinished(String content, boolean needReward);

    protected native void nativeRewardsEventFailed(String eventName);

    protected native void nativeRewardsOnHideInterstitial();

    protected native void nativeRewardsOnShowInterstitial();

    protected native void nativeRewardsStartChallenge(String challengeName, int challengeLevel,
            int innerResourcesTimeEsq, int outerResourcesTimeEsq);

    public void event(String eventName, boolean endChallenge) {

        DebugLog.info(TAG, "EVENT " + eventName);

    }

    public void eventWithValue(String eventName, int value, boolean endChallenge) {

        DebugLog.info(TAG, "EVENT " + eventName + " VALUE " + value);

    }

    public void showInterstitial() {

    }

    /**
     * Returns false unless readyToShow has been set to true somewhere else.
     */
    public boolean canShowInterstitial() {
        return readyToShow;
    }
}
