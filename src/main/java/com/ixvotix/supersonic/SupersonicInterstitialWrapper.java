/*
 * Wraps the SDK's interstitial unit in a lazily created singleton that queues load requests and
 * tracks one show at a time. requestInterstitial answers at once when isReady is true. Otherwise
 * it stores a weak reference to the caller, schedules a 12-second timeout on the ad thread
 * scheduler, and calls IronSource.g and sets m_loading if no load is pending. The SDK listener
 * installed by the constructor settles every live queued request on ready or load failure, while
 * RequestTooLongNotifier fails one request that is still queued. showInterstitial keeps the caller
 * weakly in m_showListener until the ad closes or fails to show, which blocks overlapping shows.
 */
package com.ixvotix.supersonic;

import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ixvotix.core.ZAdContext;
import com.zf3.core.GameContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SupersonicInterstitialWrapper
{
    private static final String TAG = "SupersonicInterstitial";
    
    /**
     * Seconds before a still-queued request is failed with 509; the pending load is not cancelled,
     * and its later result simply finds that caller gone from the queue.
     */
    private static final long  c_requestTimeoutInSeconds = 12;
    
    /** true while an interstitial is being loaded. */
    private boolean m_loading = false;    
    /** the listener for current interstitial showing */
    private WeakReference<SupersonicShowListener> m_showListener = null;
    /** List of request listeners. */
    private final List<WeakReference<SupersonicRequestListener>> m_requestListeners = new ArrayList<WeakReference<SupersonicRequestListener>>();
    
    private SupersonicInterstitialWrapper()
    {
        IronSource.setInterstitialListener(new SupersonicInterstitialListener());
    }
    
    /**
     * Holder idiom: the JVM runs the constructor once, on the first getInstance call, which is
     * when the SDK interstitial listener gets installed.
     */
    private static class LazyHolder
    {
        private static final SupersonicInterstitialWrapper s_instance = new SupersonicInterstitialWrapper();
    }
    
    public static SupersonicInterstitialWrapper getInstance()
    {
        return LazyHolder.s_instance;
    }
    
    /**
     * Null requests are ignored. A caller that requests again before a result is queued twice, and
     * each entry is settled separately with its own timeout.
     */
    public void requestInterstitial(SupersonicRequestListener i_requestListener)
    {
        if (i_requestListener == null)
        {
            return;
        }
        
        // A ready ad answers synchronously on the calling thread, with nothing queued or
        // scheduled.
        if (isReady())
        {
            i_requestListener.onInterstitialRequestSucceeded();
            return;
        }
            
        synchronized (m_requestListeners)
        {
            m_requestListeners.add(new WeakReference<SupersonicRequestListener>(i_requestListener));
        }
        
        // Without an ad context no timeout is scheduled, and the caller waits only for an SDK
        // result.
        ZAdContext adContext = GameContext.getInstance().getService(ZAdContext.class);
        if (adContext != null)
        {
            // schedule timeout
            adContext.getAdThreadScheduler().schedule(new RequestTooLongNotifier(i_requestListener), c_requestTimeoutInSeconds, TimeUnit.SECONDS);
        }
            
        // m_loading keeps further requests from starting a second load; the ready and load-failed
        // callbacks clear it, so the next request after a result can start another.
        if (m_loading == false){
            IronSource.g();
            m_loading = true;
        }    
    }
    
    /** Returns true if a call to showInterstitial will show something. */
    public boolean isReady(){        
        return IronSource.i();        
    }
    
    /**
     * Null is ignored; in the two refused cases the error, code 510, goes straight to the caller
     * and it is never stored.
     */
    public void showInterstitial(SupersonicShowListener i_showListener)
    {
        if (i_showListener == null)
        {
            return;
        }

        if (isReady() == false)
        {
            i_showListener.onInterstitialError(new IronSourceError(510, "Interstitial is not available yet."));
            return;
        }

        // The slot stays taken from the store below until onInterstitialAdClosed,
        // onInterstitialAdShowFailed or removeShowListener clears it, so only one show is tracked
        // at a time.
        if (m_showListener != null)
        {
            // already shows
            i_showListener.onInterstitialError(new IronSourceError(510, "Interstitial is already been displayed."));
            return;
        }
        
        m_showListener = new WeakReference<SupersonicShowListener>(i_showListener);
        IronSource.h();        
    }
    
    /**
     * Matches by identity on the first live entry and removes only that one; cleared references
     * are skipped, not pruned. False means the caller is no longer queued, which is how the
     * timeout knows the request was already settled.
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
     * Only the currently registered caller can free the slot; a different listener, or a stored
     * reference that was already collected, leaves it untouched.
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
     * One instance per request, holding the caller weakly so a pending timeout never keeps it
     * alive; a collected caller is just dropped.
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
            
            // Removal succeeding proves the request was still pending, so a caller already
            // answered is not failed twice. Example: request at 0 s, ad ready at 5 s clears the
            // queue, the timeout at 12 s finds nothing and stays silent.
            if (SupersonicInterstitialWrapper.this.removeRequestListener(requester))
            {
                requester.onInterstitialRequestFailed(new IronSourceError(509, "Request took too long."));
            }
        }        
    }
    
    /**
     * The SDK invokes these methods, and request and show listeners are called on whatever thread
     * it uses for them.
     */
    private class SupersonicInterstitialListener implements InterstitialListener
    {
        @Override
        public void onInterstitialAdReady(){
            Log.i(TAG,"Supersonic interstitial ready.");
            // Clearing m_loading lets the next requestInterstitial start a new load.
            m_loading = false;
            notifyListenersAboutRequestResults(true, null);
        }
        
        @Override
        public void onInterstitialAdLoadFailed(IronSourceError ironSourceError)
        {
            Log.e(TAG,"Supersonic interstitial failed to load: " + ironSourceError);
            m_loading = false;
            
            notifyListenersAboutRequestResults(false, ironSourceError);
        }
        
        private void notifyListenersAboutRequestResults(boolean i_success, IronSourceError i_error)
        {
            // work just over copy - not over actual list of listeners
            List<WeakReference<SupersonicRequestListener>> listeners = null;
            // Copy and clear happen under the lock and listeners run outside it, so a listener
            // that requests again from its callback joins the fresh queue rather than the list
            // being walked.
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
                
                if (i_success)
                {
                    listener.onInterstitialRequestSucceeded();
                }
                else
                {
                    // The SDK error is passed through unchanged; only a null error is replaced by
                    // code 509.
                    listener.onInterstitialRequestFailed(i_error != null ? i_error
                            : new IronSourceError(509, "Ads are not available right now."));
                }
            }
        }
        
        @Override
        public void onInterstitialAdOpened(){
            Log.i(TAG,"Supersonic interstitial open.");
        }
        
        /**
         * Closing ends the show: the caller hears onInterstitialEnded and the slot is freed for
         * the next showInterstitial.
         */
        @Override
        public void onInterstitialAdClosed(){
            Log.i(TAG,"Supersonic interstitial close.");
            if (m_showListener != null)
            {
                SupersonicShowListener listener = m_showListener.get();
                if (listener != null)
                {
                    listener.onInterstitialEnded();
                }
            }
            m_showListener = null;
        }
        
        @Override
        public void onInterstitialAdShowSucceeded(){
            Log.i(TAG,"Supersonic interstitial shown.");
            if (m_showListener != null)
            {
                SupersonicShowListener listener = m_showListener.get();
                if (listener != null)
                {
                    listener.onInterstitialStarted();
                }
            }
        }
        
        /**
         * A failed show reports the SDK error and frees the slot, so showInterstitial can be tried
         * again.
         */
        @Override
        public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
            Log.e(TAG,"Supersonic interstitial failed to show: " + ironSourceError);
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
         * Clicks are reported without ending the show or freeing the slot.
         */
        @Override
        public void onInterstitialAdClicked() {
            Log.i(TAG,"Supersonic interstitial clicked.");
            if (m_showListener!=null)
            {
                SupersonicShowListener listener = m_showListener.get();
                if (listener != null)
                {
                    listener.onInterstitialClicked();
                }
            }
        }    
    }
}
