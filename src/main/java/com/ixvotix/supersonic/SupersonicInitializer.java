/*
 * Starts the ad SDK once, after a user id and an activity are both available, and reacts to the
 * game activity's pause and resume events by calling into IronSource with the current activity.
 * initialize builds the single instance from the ad context. The constructor optionally turns on
 * SDK log forwarding and integration checks in debug, then subscribes to the ad event bus and the
 * game event bus. tryToInitSuperSonic is the one gate, retried from the constructor, from
 * setUserId and from advertising-id updates. m_initializationStarted lets only its first complete
 * pass post the SDK setup to the UI thread.
 */
package com.ixvotix.supersonic;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ixvotix.core.AdvertisingId;
import com.ixvotix.core.ZAdContext;
import com.zf3.core.GameContext;
import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Initializes connection with Supersonic.
 */
public class SupersonicInitializer {
    private static final String TAG = "SupersonicInitializer";
    
    /** The single instance, set once this class was created. */
    private static SupersonicInitializer s_instance;
    
    // set through setUserId
    private String  m_userId;
    
    /**
     * Set just before the SDK setup is posted to the UI thread and never reset, so once true every
     * later user-id or advertising-id trigger returns at once and the SDK is never set up a second
     * time.
     */
    private boolean  m_initializationStarted = false;
    
    /**
     * Whatever the outcome, initialize stores this instance, so after an early return here later
     * initialize calls only log a warning and register it for the game's events again. Without an
     * activity, neither the debug setup nor either event bus registration happens here.
     */
    private SupersonicInitializer(ZAdContext i_ctx)
    {
        ZLog.info(TAG, "Initializing Supersonic SDK...");
        
        Activity activity = GameContext.getInstance().getActivity();
        if (activity == null)
        {
            ZLog.error(TAG,"SupersonicInitializer: activity is not set.");
            return;
        }
        
        // Debug ad contexts route every SDK log line into ZLog under a tag prefixed with
        // Supersonic_ and run the integration validator against the current activity.
        if (i_ctx.isDebug())
        {
            // Set the logger listener
            IronSource.setLogListener(new LogListener() {
                @Override
                public void onLog(IronSourceLogger.IronSourceTag i_tag, String i_message, int i_level) {
                    // Forward the SDK log messages to our log
                    ZLog.debug("Supersonic_" + i_tag.toString(), i_message);
                }                
            });

            IronSource.a(true);
            // Run the integration helper
            IntegrationHelper.validateIntegration(activity);
        }
        
        // Register to our event bus
        i_ctx.getAdEventBus().register(this);
        // The ad bus registration above lets a later advertising-id update retry; this call covers
        // an id that arrived before this object existed, and it still stops early while no user id
        // is stored.
        if (i_ctx.getAdvertisingId() != null)
        {
            // advertising id is already known
            tryToInitSuperSonic();
        }
        
        // Register to game's events
        GameContext.getInstance().getEventBus().register(this);
    }
    
    /**
     * Initialize Supersonic SDK
     */
    public static synchronized void initialize()
    {
        // A second call never builds a new instance or repeats the constructor's debug setup and
        // ad bus registration; it only re-attaches to the game bus, which onMainActivityDestroyed
        // leaves.
        if (s_instance != null)
        {
            ZLog.warning(TAG, "Supersonic SDK is already initialized.");
            // A recreated game activity has its pause and resume forwarded again.
            if (!GameContext.getInstance().getEventBus().isRegistered(s_instance))
            {
                GameContext.getInstance().getEventBus().register(s_instance);
            }
            return;
        }
        
        // Without an ad context s_instance stays null and nothing is subscribed, so initialize can
        // simply be called again later.
        ZAdContext adContext = GameContext.getInstance().getService(ZAdContext.class);
        if (adContext == null)
        {
            ZLog.warning(TAG, "Supersonic SDK can't be initialized because there is no ad context.");
            return;
        }
        
        s_instance = new SupersonicInitializer(adContext);
    }
    
    /**
     * User set userId for supersonic
     * 
     * @param i_userId
     *            user id
     */
    public static synchronized void setUserId(String i_userId)
    {
        // Requires initialize to have created the instance. Storing the id and retrying is what
        // normally unlocks SDK setup, since tryToInitSuperSonic stops while m_userId is null; a
        // call after setup has started only replaces the stored id and the SDK keeps the first
        // one.
        s_instance.m_userId = i_userId;
        s_instance.tryToInitSuperSonic();
    }
    
////////////////////////////////////////////////////////////////////////////////////////////////////
//  EVENTS HANDLERS
////////////////////////////////////////////////////////////////////////////////////////////////////
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertisingIdUpdated(AdvertisingId.Updated i_event)
    {
        // Delivered on the main thread, this passes through the same gate, so it only helps once a
        // user id exists and setup has not started.
        tryToInitSuperSonic();
    }
    
    @Subscribe
    public void onMainActivityPaused(GameActivityOnPauseCalled i_event)
    {
        // The activity is looked up at event time instead of being captured at construction, so a
        // recreated activity is the one passed to the SDK; with no activity nothing is called.
        Activity activity = GameContext.getInstance().getActivity();
        if(activity!=null){
            IronSource.b(activity);
        }
    }
    
    @Subscribe
    public void onMainActivityResumed(GameActivityOnResumeCalled i_event)
    {
        // Same event-time activity lookup as the pause handler.
        Activity activity = GameContext.getInstance().getActivity();
        if(activity!=null){
            IronSource.a(activity);
        }
    }
    
    @Subscribe
    public void onMainActivityDestroyed(GameActivityOnDestroyCalled i_event)
    {
        // Only the game bus subscription is dropped; the ad bus subscription and SDK state remain,
        // and a later initialize call registers this instance on the game bus again.
        GameContext.getInstance().getEventBus().unregister(this);
    }
    
////////////////////////////////////////////////////////////////////////////////////////////////////
//  PRIVATE ROUTINES
////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Initialize Supersonic.
     */
    private synchronized void tryToInitSuperSonic()
    {
        if(m_initializationStarted){
            return;
        }
        
        // Setup waits for setUserId: the constructor and advertising-id updates return here while
        // no user id is stored.
        if (m_userId==null){
            return;
        }
        
        // Service and activity are fetched fresh on each try; a missing one only logs and leaves
        // the flag false, so a later trigger can retry.
        ZAdContext adContext = GameContext.getInstance().getService(ZAdContext.class);
        if (adContext == null)
        {
            ZLog.warning(TAG, "Supersonic SDK can't be initialized because there is no ad context.");
            return;
        }
        
        Activity activity = GameContext.getInstance().getActivity();
        if (activity == null)
        {
            ZLog.error(TAG,"Supersonic SDK can't be initialized because activity is not set.");
            return;
        }
        
        String userId = null;
        if (m_userId != null)
        {
            userId = m_userId;
        }
        else
        {
            userId = adContext.getAdvertisingId();
        }
        
        if (userId == null)
        {
            ZLog.warning(TAG,"Can't initialize Supersonic - aAdvertising id is empty!");
            return;
        }
        
        // The flag is set on the calling thread before posting, so a second trigger that arrives
        // before the runnable runs is already rejected.
        m_initializationStarted = true;
        
        // The id is copied into a final local for the runnable; init then receives whatever
        // activity is current when the runnable runs on the UI thread, and enables the offerwall,
        // interstitial and rewarded video units.
        final String capturedUserId = userId;
        activity.runOnUiThread(new Runnable() {                
            @Override
            public void run() {
                
                // Initialize offerwall, interstitial and rewarded video units.
                IronSource.a(capturedUserId);
                IronSource.init(
                    GameContext.getInstance().getActivity(), "YOUR_IRONSOURCE_APP_KEY",
                        IronSource.AD_UNIT.OFFERWALL,
                        IronSource.AD_UNIT.INTERSTITIAL,
                        IronSource.AD_UNIT.REWARDED_VIDEO
                );
            }
        });
    }
}
