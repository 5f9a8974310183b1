/*
 * Receives the events of one ad show from both wrappers; onInterstitialError also reports refused
 * shows, code 510, before anything starts.
 */
package com.ixvotix.supersonic;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface SupersonicShowListener
{
    public void onInterstitialStarted();
    public void onInterstitialEnded();
    public void onInterstitialError(final IronSourceError i_error);
    public void onInterstitialClicked();
}
