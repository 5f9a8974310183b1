/*
 * Wraps the SDK's rewarded video unit in a lazily created singleton with the same request, timeout
 * and single-show bookkeeping as the interstitial wrapper. Unlike that wrapper,
 * requestInterstitial never starts a load. Queued callers wait for
 * onRewardedVideoAvailabilityChanged, which settles all of them with success or failure, or for
 * their own 12-second timeout. Availability is cached in m_isReady, written by that callback and
 * by the refresh isReady posts to the UI thread. Rewards are only logged.
 */
package com.ixvotix.supersonic;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ixvotix.core.ZAdContext;
import com.zf3.core.GameContext;
import com.zf3.core.ZLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SupersonicVideoWrapper
{
    private static final String TAG = "SupersonicVideoWrapper";
    
    /**
     * Seconds a queued request waits for an availability change before it is failed with 509.
     */
    private static final long  c_requestTimeoutInSeconds = 12;
    
    // list of request listeners. 
    private final List<WeakReference<SupersonicRequestListener>> m_requestListeners = new ArrayList<WeakReference<SupersonicRequestListener>>();
    private WeakReference<SupersonicShowListener> m_showListener = null;
    
    /**
     * Atomic because it is written by the posted UI-thread refresh and by SDK callbacks and read
     * on the caller's thread.
     */
    private AtomicBoolean m_isReady = new AtomicBoolean(false);
    
    private SupersonicVideoWrapper()
    {
        IronSource.setRewardedVideoListener(new SupersonicVideoListener());
    }
    
    /**
     * Holder idiom: the constructor, and so the rewarded video listener registration, runs on the
     * first getInstance call.
     */
    private static class LazyHolder
    {
        private static final SupersonicVideoWrapper s_instance = new SupersonicVideoWrapper();
    }
    
    public static SupersonicVideoWrapper getInstance()
    {
        return LazyHolder.s_instance;
    }
    
    /**
     * Nothing here asks the SDK to load; a queued caller is answered only by the next availability
     * change or its timeout, whichever comes first.
     */
    public void requestInterstitial(SupersonicRequestListener i_requestListener)
    {
        if (i_requestListener == null)
        {
            return;
        }
        
        // A cached true answers at once without queuing or scheduling a timeout.
        if (isReady())
        {
            i_requestListener.onInterstitialRequestSucceeded();
            return;
        }
            
        synchronized (m_requestListeners)
        {
            m_requestListeners.add(new WeakReference<SupersonicRequestListener>(i_requestListener));
        }
        
        // Without an ad context no timeout is scheduled and the caller waits only for an
        // availability change.
        ZAdContext adContext = GameContext.getInstance().getService(ZAdContext.class);
        if (adContext != null)
        {
            // schedule timeout
            adContext.getAdThreadScheduler().schedule(new RequestTooLongNotifier(i_requestListener), c_requestTimeoutInSeconds, TimeUnit.SECONDS);
        }
    }
    
    public void showInterstitial(SupersonicShowListener i_showListener)
    {
        if (i_showListener == null)
        {
            return;
        }
        
        // Readiness comes from the cached value; error 510 goes to the caller when it is false or
        // another show holds the slot.
        if (isReady() == false)
        {
            i_showListener.onInterstitialError(new IronSourceError(510, "Video is not available yet."));
            return;
        }

        if (m_showListener != null)
        {
            // already shows
            i_showListener.onInterstitialError(new IronSourceError(510, "Video is already been displayed."));
            return;
        }
        
        // The slot is freed on close or show failure; here the SDK's open callback, not a
        // show-succeeded one, reports the start.
        m_showListener = new WeakReference<SupersonicShowListener>(i_showListener);
        IronSource.d();        
    }
    
    public boolean isReady()
    {
        // refreshes the cached availability on the UI thread and returns the last known value
        GameContext.getInstance().getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                m_isReady.set(IronSource.e());                 
            }
        });
        // From the UI thread runOnUiThread runs the refresh immediately, so this value is current;
        // from other threads the refresh is only posted, so this can still be the value from
        // before it.
        return m_isReady.get(); 
    }
    
    /**
     * Identity match on the first live entry; false tells the timeout the request was already
     * settled by an availability change.
     */
    public boolean removeRequestListener(SupersonicRequestListener i_listener)
    {
        WeakReference<SupersonicRequestListener> holder = null;
        
        synchronized (m_requestListeners)
        {
            for (Iterator<WeakReference<SupersonicRequestListener>> listeners = m_requestListeners.iterator(); listeners.hasNext();)
            {
                WeakReference<SupersonicRequestListener> checkRef = listeners.next();
                SupersonicRequestListener check = checkRef.get();
                if (check == null || check != i_listener)
                {
                    continue;
                }
                
                holder = checkRef;
                break;
            }
            
            return (holder != null && m_requestListeners.remove(holder));
        }
    }
    
    /**
     * Only the registered caller can free the slot; another or collected listener leaves it set.
     */
    public void removeShowListener(SupersonicShowListener i_listener)
    {
        if (m_showListener == null)
        {
            return;
        }
        
        SupersonicShowListener listener = m_showListener.get();
        if (listener == null || listener != i_listener)
        {
            return;
        }
        
        m_showListener = null;
    }
    
    /**
     * Holds the caller weakly and fails it with 509 only if it is still queued, so a caller
     * already settled by an availability change hears nothing more.
     */
    private class RequestTooLongNotifier implements Runnable
    {
        private final WeakReference<SupersonicRequestListener> m_requester;
        
        RequestTooLongNotifier(SupersonicRequestListener i_requester)
        {
            m_requester = new WeakReference<SupersonicRequestListener>(i_requester);
        }
        
        @Override
        public void run()
        {
            SupersonicRequestListener requester = m_requester.get();
            if (requester == null)
            {
                return;
            }
            
            if (SupersonicVideoWrapper.this.removeRequestListener(requester))
            {
                requester.onInterstitialRequestFailed(new IronSourceError(509, "Request took too long."));
            }
        }        
    }
    
    private class SupersonicVideoListener implements RewardedVideoListener
    {
        /**
         * Opening is what reports the start to the show listener; the started callback below only
         * logs.
         */
        @Override
        public void onRewardedVideoAdOpened(){
            ZLog.debug(TAG, "Supersonic video has been opened.");
            if (m_showListener!=null)
            {
                SupersonicShowListener listener = m_showListener.get();
                if (listener != null)
                {
                    listener.onInterstitialStarted();
                }
            }
        }
        
        /**
         * A failed show passes the SDK error on and frees the slot for another attempt.
         */
        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError){
            ZLog.debug(TAG, "There was an error while showing Supersonic video : " + ironSourceError);
            if (m_showListener!=null)
            {
                SupersonicShowListener listener = m_showListener.get();
                if (listener != null)
                {
                    listener.onInterstitialError(ironSourceError);
                }
            }
            m_showListener = null;
        }
        
        /**
         * Clicks are only logged; onInterstitialClicked is never called for video.
         */
        @Override
        public void onRewardedVideoAdClicked(Placement placement){
            ZLog.debug(TAG, "Supersonic video has been clicked.");
        }
        
        /**
         * Closing ends the show and frees the slot for the next showInterstitial.
         */
        @Override
        public void onRewardedVideoAdClosed(){
            ZLog.debug(TAG, "Supersonic video has been closed.");
            if (m_showListener!=null)
            {
                SupersonicShowListener listener = m_showListener.get();
                if (listener != null)
                {
                    listener.onInterstitialEnded();
                }
            }
            m_showListener = null;
        }
        
        /**
         * Every availability change settles the whole queue: true succeeds all waiting callers,
         * while false fails all of them with 509 instead of letting them wait out their timeout.
         */
        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            ZLog.debug(TAG, "Supersonic video " + (available? "became available." : "is no longer available."));            
            
            // The cache is set first, so a listener may show from its callback on any thread.
            m_isReady.set(available);

            // work just over copy - not over actual list of listeners
            List<WeakReference<SupersonicRequestListener>> listeners = null;
            // Copied and cleared under the lock, then notified outside it; a caller that requests
            // again from its callback answers from the already updated cache or joins the fresh
            // queue.
            synchronized (m_requestListeners)
            {
                listeners = new ArrayList<WeakReference<SupersonicRequestListener>>(m_requestListeners);
                m_requestListeners.clear();
            }
            for (WeakReference<SupersonicRequestListener> requesterRef : listeners)
            {
                SupersonicRequestListener listener = requesterRef.get();
                if (listener == null)
                {
                    continue;
                }
                
                if (available)
                {
                    listener.onInterstitialRequestSucceeded();
                }
                else
                {
                    listener.onInterstitialRequestFailed(new IronSourceError(509, "Ads are no longer available."));
                }
            }
        }
        
        /**
         * Start and end are only logged; the show listener hears the start from the open callback
         * and the end from close.
         */
        @Override
        public void onRewardedVideoAdStarted() {
            ZLog.debug(TAG, "Supersonic video has started.");
        }
        
        @Override
        public void onRewardedVideoAdEnded() {
            ZLog.debug(TAG, "Supersonic video has ended.");
        }
        
        /**
         * The reward placement is ignored, and no callback carries it to the game.
         */
        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            ZLog.debug(TAG, "Supersonic video has a reward, but we don't use it.");
        }
    }
}
