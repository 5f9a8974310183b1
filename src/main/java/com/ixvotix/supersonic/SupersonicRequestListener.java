/*
 * Receives the outcome of an ad load request from both wrappers; at most one method is called per
 * queued request.
 */
package com.ixvotix.supersonic;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface SupersonicRequestListener
{
    public void onInterstitialRequestSucceeded();
    public void onInterstitialRequestFailed(final IronSourceError i_error);
}
