/*
 * Runs ad caching and showing for each AdConfig across an ordered list of ad networks, keeping at
 * most one slot per config in cachedNetworks. cacheAd and showAd first take a per-config lock,
 * then either reuse and verify an existing slot or walk the list with tryNextNetwork. For each
 * usable network, tryNextNetwork places a slot and notifyNextOrFetch asks the network to cache or
 * show. A network failure or timeout clears that slot and moves on to the next network, and
 * notifyFailure reports to AdManager once the list runs out. Caching attempts carry a Timer whose
 * timeout is posted to the main looper, and late answers are dropped by comparing slot identity
 * and a null timer.
 */
package com.tellalin.sdk.cache;

import android.os.Handler;
import android.os.Looper;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.net.TrackerSender;
import com.tellalin.sdk.session.NetworkTrackerEvents;
import com.tellalin.sdk.session.SessionManager;
import com.tellalin.sdk.session.TrackerEvent;
import com.tellalin.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdCacheController 
{
	// maps ad config to its caching lock
	private static ConcurrentMap<AdConfig, AtomicBoolean> cachingLocks = 
			new ConcurrentHashMap<AdConfig, AtomicBoolean>();

	// maps ad config to the slot holding its network
    protected Map<AdConfig, CachingSlot> cachedNetworks = new HashMap<AdConfig, CachingSlot>();
    /**
     * Set only when a show starts through the network walk. While it is non-null, tryAcquireLock
     * refuses every config, not just the one showing.
     */
    private CachingSlot activeSlot = null;
    /**
     * Reset at the start of each isAdCached call with a non-null list, so at most one ad-available
     * tracker is sent per such call.
     */
    private boolean adAvailableSent = false;
    
    public enum FetchType
    {
        FetchAndCache,
        FetchAndShow,
        
    }
    
    /**
     * Used only in log and failure text: screenName "menu" with isRewarded false gives
     * "menu_false_" followed by adFormat's string form.
     */
    protected static String configKey(AdConfig config)
    {
        return config.screenName + "_" + config.isRewarded+"_"+config.adFormat;
    }
    
    public AdCacheController()
    {
        
    }
    
    /**
     * Inner class holding a network and its pending caching timer. A null cachingTimer marks the
     * caching attempt as finished, and the success, failure and timeout paths all test it.
     */
    public class CachingSlot
    {
        public AdNetwork network;
        Timer cachingTimer;
        
        public CachingSlot(AdNetwork adNetwork)
        {
            this.network = adNetwork;
        }

        /**
         * Nulling the field even when it is already null matters, because stale callbacks check
         * for null to know the attempt has ended.
         */
        void cancelTimer()
        {
            if(cachingTimer != null)
            {
                cachingTimer.cancel();
                cachingTimer.purge();
                Logger.i("caching timeout timer cancelled!");
            }
            cachingTimer = null;
        }
    }
    
    /**
     * Only forwards a back press to each slot's network; it removes no slots and releases no
     * locks.
     */
    public void closeAllAds()
    {
    	for(AdConfig config:cachedNetworks.keySet())
        {
            CachingSlot slot = cachedNetworks.get(config);
            if(slot != null && slot.network != null)
            {
                slot.network.onBackPressed();
            }
        }
    }

    /**
     * The slot is cleared and the lock released before AdManager is told, so the config is already
     * free when the failure is reported. A null network is passed on as null network info.
     */
    protected void notifyFailure(AdConfig config, FetchType type,
            AdNetwork network, String message)
    {
    	clearSlot(config);
        releaseCachingLock(config);
    	
        switch (type)
        {
            case FetchAndCache:
                AdManager.getInstance().adCachingFailed(config,
                        "no " + configKey(config) + " found, caching failed ! " + message, network != null ? network.getAdNetworkInfo() : null);
                break;
            case FetchAndShow:
                activeSlot = null;
                AdManager.getInstance().adFailedToShow(config,
                        "no " + configKey(config) + " found, show failed ! " + message, network != null? network.getAdNetworkInfo() : null);
                break;
            default:
                break;
        }
    }

    public void cacheAd(final AdConfig config, final List<AdNetwork> networks)
    {
        Logger.i("cacheAd requested for: " + config.toStringForLog() + "!");

        // A busy or already-showing config returns with no callback to AdManager at all.
        if (!tryAcquireLock(config))
        {
            Logger.i(config.toStringForLog() + " failed to acquire lock, this failure will not be delegated.!");
            return;
        }

        Logger.i("lock acquired " + config.toStringForLog() + "!");
        if (cachedNetworks.containsKey(config))
        {
            Logger.i(config.toStringForLog()  + " is already available, verifying further...");

            CachingSlot slot = cachedNetworks.get(config);
            AdNetwork adNetwork = slot.network;
            // Reuse path: the stored network must still verify the campaign, with true for
            // caching; any other case clears the slot and reports failure.
            if (adNetwork != null && adNetwork.verifyCampaignForAdConfig(config, true))
            {
                Logger.i(config.toStringForLog()  + " available and healthy!");
                // Non-rewarded configs report a VC of 0, and the status string passed below is the
                // fixed "0".
                double adVC = (config.isRewarded) ? adNetwork.getAdVC(config) : 0d;
    			releaseCachingLock(config);
                AdManager.getInstance().adCachingCompleted(config, adVC, "0", adNetwork.getAdNetworkInfo());

            }
            else
            {
            	Logger.i(config.toStringForLog()  + " is not valid!");
                clearSlot(config);
                releaseCachingLock(config);
                AdManager.getInstance().adCachingFailed(config,
						"invalid slot key!", adNetwork != null ? adNetwork.getAdNetworkInfo() : null);
               
            }
        }
        else
        {
            // The walk always starts from the first network; networks must be non-null here.
            ListIterator<AdNetwork> iterator = networks.listIterator();
            tryNextNetwork(config, iterator, FetchType.FetchAndCache, "");
        }
    }
    
    /**
     * Skips null, uninitialised or unsupported networks by recursing, so recursion depth grows
     * with the number skipped. When the list is exhausted, it reports failure carrying the message
     * from the last network that failed, or "" if none did.
     */
    private void tryNextNetwork(AdConfig config,
    		ListIterator<AdNetwork> iterator,
    		FetchType fetchType, String error)
    {
        if (iterator == null || !iterator.hasNext())
        {
        	notifyFailure(config, fetchType, null, error);
            return;
        }
        AdNetwork next = iterator.next();
        
        if (next == null || !next.isInitialised() || !next.supportsAdConfig(config))
        {
            tryNextNetwork(config, iterator, fetchType, error);
            return;
        }
        
        // add the next network to the map
        cachedNetworks.put(config, new CachingSlot(next));

        this.notifyNextOrFetch(config, fetchType, next, iterator);
    }
   
    private void notifyNextOrFetch(final AdConfig config, final FetchType fetchType,
            final AdNetwork adNetwork, final ListIterator<AdNetwork> iterator)
    {
    	// Shared by the timeout and by network failures: it tracks a defaulted event, clears the
    	// slot (cancelling its timer and calling adClosed) and tries the next network. The lock is
    	// kept, because the walk continues under it.
    	final Callbacks.WithOnlyFailure<String> failureCallback = new Callbacks.WithOnlyFailure<String>()
        {
            @Override
            public void onFailure(String message)
            {
                Logger.i("error with ad-network: " + adNetwork.getAdNetworkInfo().getName() + ", error: " + message);
                SessionManager.trackEvent(AdManager.getInstance().getApplicationContext(), adNetwork.getAdNetworkInfo().getNetworkId(), NetworkTrackerEvents.MEDIATION_NETWORK_DEFAULTED);
                clearSlot(config);
                AdCacheController.this.tryNextNetwork(config, iterator, fetchType, message);
            }
        };

        switch (fetchType)
        {
            case FetchAndCache:
                // The timer starts before cacheAd, so a network that never answers still moves on.
                final CachingSlot attempt = cachedNetworks.get(config);
                startCachingTimeout(attempt, config, failureCallback);
            	adNetwork.cacheAd(config, new Callbacks.WithSuccessAndFailure<Double, String>()
        		{
        			@Override
        			public void onSuccess(Double success)
        			{
        				// an answer after this slot's caching ended (timed out, failed or answered) is dropped
        				if(cachedNetworks.get(config) != attempt || attempt.cachingTimer == null)
        					return;
        				// On success the lock is released but the slot stays in cachedNetworks,
        				// which is how a later showAd finds the cached network.
        				releaseCachingLock(config);
        				CachingSlot slot = cachedNetworks.get(config);
        				if(slot!=null)
        					slot.cancelTimer();
        				// Unlike the reuse path, VC is asked of the network whether or not the
        				// config is rewarded.
        				double adVC = adNetwork.getAdVC(config);
                		AdManager.getInstance().adCachingCompleted(config, adVC, success.toString(),adNetwork.getAdNetworkInfo());

        			}

        			@Override
        			public void onFailure(String message)
        			{
        				if(cachedNetworks.get(config) != attempt || attempt.cachingTimer == null)
        					return;
        				CachingSlot slot = cachedNetworks.get(config);
        				if(slot!=null)
        					slot.cancelTimer();	
        				// The timer is cancelled first, so the timeout cannot fire a second
        				// failover for this same attempt.
        				failureCallback.onFailure(message);
        			}
        		});

                break;

            case FetchAndShow:
                // No timeout guards showing. If a network fails to show, failureCallback moves on
                // and shows on the next network.
                activeSlot = cachedNetworks.get(config);
                adNetwork.showAd(config, failureCallback);
                break;

            default:
                break;
        }
    }
    
    /**
     * Mirrors cacheAd, but a reused slot is verified with false. A show failure on that slot is
     * reported directly and does not try other networks.
     */
    public void showAd(final AdConfig config, final List<AdNetwork> networks)
    {
    	Logger.i("showAd requested for: " + config.toStringForLog() + "!");
    	
    	if (!tryAcquireLock(config))
    	{
            Logger.i(config.toStringForLog() + " failed to acquire lock, this failure will not be delegated.!");
            return;
    	}

    	Logger.i("lock acquired " + config.toStringForLog() + "!");
    	if (cachedNetworks.containsKey(config)) 
    	{
    		Logger.i(config.toStringForLog()  + " is already available, continue with show...");
    		
    		CachingSlot slot = cachedNetworks.get(config);
    		final AdNetwork adNetwork = slot.network;
    		if (adNetwork != null && adNetwork.verifyCampaignForAdConfig(config, false))
    		{
    			
    			adNetwork.showAd(config, new Callbacks.WithOnlyFailure<String>()
    			{
					@Override
					public void onFailure(String message)
					{
						Logger.i("failed to show the ad : "+message);
						clearSlot(config);
						releaseCachingLock(config);
						AdManager.getInstance().adFailedToShow(config, message,adNetwork.getAdNetworkInfo());
					}
				});
    		}
    		else
    		{
    			clearSlot(config);
	    		releaseCachingLock(config);
                
	    		AdManager.getInstance().adFailedToShow(config, "invalid slot key!",adNetwork != null ? adNetwork.getAdNetworkInfo() : null);
    		}
    	} 
    	else
    	{	
            // Without a cached slot, showing fetches through the same network walk, in
            // FetchAndShow mode.
            ListIterator<AdNetwork> iterator = networks.listIterator();
            tryNextNetwork(config, iterator, FetchType.FetchAndShow, "");
    	}
    }
    
    /**
     * Asks the networks directly, in list order, and stops at the first that reports a cached ad;
     * it does not look at cachedNetworks or the locks. A null list returns false.
     */
    public boolean isAdCached(AdConfig adConfig , List<AdNetwork> adNetworks)
    {
    	Logger.i("isAdCached requested for: " + adConfig.toStringForLog() + "!");
    	
    	boolean isAvailable = false;
        if(adNetworks != null)
        {
            adAvailableSent = false;
            AdNetwork network = null;
            
            for(int i=0;i<adNetworks.size();i++)
            {
                network = adNetworks.get(i);
                if(network != null)
                {
                    if (network.isInitialised() && network.supportsAdConfig(adConfig) && network.isAdCached(adConfig))
                    {
                        isAvailable = true;
                        sendAdAvailableTracker(network);
                        break;
                    }
                }
            }
        }
        else
        {
            Logger.i("CacheAd API still not called !");
        }
        return isAvailable;
    }
    
    /**
     * The network id must parse as an int. A non-numeric id throws, is logged, and leaves
     * adAvailableSent false, so a later call can try again.
     */
    private void sendAdAvailableTracker(AdNetwork adNetwork)
    {
        try
        {
            if(!adAvailableSent && adNetwork != null)
            {
                TrackerEvent event = new TrackerEvent(Integer.parseInt(adNetwork.getAdNetworkInfo().getNetworkId()), TellalinEvents.VIDEO_EVENT_AD_AVAILABLE.getValue(), 1);
                List<TrackerEvent> events = new ArrayList<TrackerEvent>();
                events.add(event);
                new TrackerSender(AdManager.getInstance().getApplicationContext() , events , null).execute();
                adAvailableSent = true;
            }
        }
        catch(Exception e)
        {
            Logger.printStackTrace("Could not send ad available tracker", e);
        }
    }
    
    /**
     * Creates one daemon Timer per slot, so a pending timeout does not keep the process alive; the
     * delay comes from StringUtils.getCacheTimeout for the slot's network info.
     */
    private void startCachingTimeout(final CachingSlot slot, final AdConfig config,
            final Callbacks.WithOnlyFailure<String> failureCallback)
    {
        TimerTask timerTask = new TimerTask()
        {
            public void run()
            {
                // Runs on the timer's daemon thread: the timeout is handed to the main thread, where
                // the controller's calls and the networks' answers run.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    public void run()
                    {
                        // dropped once the slot's caching ended (answered, failed or cleared)
                        if(cachedNetworks.get(config) != slot || slot.cachingTimer == null)
                            return;
                        // The network is told of the timeout before failureCallback clears its
                        // slot and moves on.
                        slot.network.notifyCachingTimeout(config);
                        if(slot.network.getAdNetworkInfo() != null)
                        {
                        	failureCallback.onFailure("caching timed out on " + slot.network.getAdNetworkInfo().getName());
                        }
                        else
                        {
                        	failureCallback.onFailure("caching timed out ");
                        }
                    }
                });
            }
        };
        
        long timeout = StringUtils.getCacheTimeout(AdManager.getInstance().getApplicationContext() , slot.network.getAdNetworkInfo());
        slot.cachingTimer = new Timer(true);
        slot.cachingTimer.schedule(timerTask, timeout);
    }
    
    /**
     * locks caching lock on a particular ad config,
     * always acquire this lock before performing caching.
     * fails if lock was already held in a non-free state.
     * @param adConfig ad config to lock
     * @return whether lock was acquired
     */
    private boolean acquireCachingLock(AdConfig adConfig)
    {
        Logger.i("acquiring caching lock");
        if(adConfig == null)
        {
            Logger.i("failed to acquire caching lock, ad-config is null!");
            return false;
        }
        
        Logger.i("acquiring caching lock on: " + configKey(adConfig));
        // Get followed by putIfAbsent: if two threads both see null, only the first map entry
        // survives, both then read that same AtomicBoolean, and compareAndSet lets exactly one of
        // them win.
        if(cachingLocks.get(adConfig) == null)
        {
            cachingLocks.putIfAbsent(adConfig, new AtomicBoolean(false));
        }
        return cachingLocks.get(adConfig).compareAndSet(false, true);
    }
    
    /**
     * checks whether caching lock is currently held
     * @param adConfig ad config to check
     * @return whether the lock is held
     */
    private boolean isCachingLocked(AdConfig adConfig)
    {
        // A config never locked has no entry and reads as unlocked.
        AtomicBoolean value = cachingLocks.get(adConfig);
        return value != null && value.get();
    }
    
    /**
     * release caching lock on given ad config
     * @param adConfig ad config to unlock
     * @return whether lock was released
     */
    public boolean releaseCachingLock(AdConfig adConfig)
    {
        Logger.i("release caching lock");
        
        if(adConfig != null)
        {
            Logger.i("release caching lock on: " + configKey(adConfig));
            // A config with no lock entry counts as released and returns true; an entry that is
            // already free returns false.
            return cachingLocks.get(adConfig) == null || cachingLocks.get(adConfig).compareAndSet(true, false);
        }
        Logger.i("failed to release caching lock, ad-config is null!");
        return false;
    }
    
    /**
     * An active show blocks all configs first. The isCachingLocked check only gives a busy config
     * its own log line, and the compareAndSet in acquireCachingLock still decides the outcome.
     */
    protected boolean tryAcquireLock(final AdConfig config)
    {
    	if (activeSlot != null)
    	{
            Logger.i(config.toStringForLog() + " already being displayed!");
            return false;
    	}
    	else if (isCachingLocked(config))
    	{
            Logger.i(config.toStringForLog() + " is busy!");
            return false;
    	}
    	else if (!acquireCachingLock(config))
    	{
            Logger.i(config.toStringForLog() + " failed to lock!");
            return false;
    	}
    	else
    		return true;
    }
    
    /**
     * Always resets activeSlot, even when config has no slot. It does not release the lock, so
     * each caller decides whether to release it.
     */
    public void clearSlot(AdConfig config)
    {
    	activeSlot = null;
    	if (cachedNetworks.containsKey(config)) 
    	{
            CachingSlot slot = cachedNetworks.get(config);
    		if(slot != null)
            {
                // Cancelling here nulls the timer, which makes any late answer or timeout for this
                // slot a no-op.
                slot.cancelTimer();
                slot.network.adClosed(config);
            }
            cachedNetworks.remove(config);
    	}
    }
}
