/*
 * Loads out-stream video ads into a host view. It picks a fragment type from the container
 * (WebView, ListView or any other ViewGroup), keeps one fragment per AdConfig, and tries mediation
 * networks in list order until one delivers a campaign. loadAdInContainer takes the config's lock,
 * creates or reuses the fragment, then passes an iterator to showNextNetwork, which recurses on
 * each default or failure and reports failure once the list runs out. The containers map is shared
 * state: an entry removed while a network is still loading makes the success callback abort
 * instead of attaching the player.
 */
package com.tellalin.sdk.osvad;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.cache.AdCacheController;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.session.NetworkTrackerEvents;
import com.tellalin.sdk.session.SessionManager;
import com.tellalin.sdk.userinterface.view.video.ListOutStreamAdFragment;
import com.tellalin.sdk.userinterface.view.video.OutStreamAdFragment;
import com.tellalin.sdk.userinterface.view.video.ViewGroupOutStreamAdFragment;
import com.tellalin.sdk.userinterface.view.video.WebViewOutStreamAdFragment;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class OsAdContainerManager extends AdCacheController {

    /**
     * An entry's presence is what allows a late network callback to attach its player, so removing
     * it cancels a show that is in flight.
     */
    private final HashMap<AdConfig, OutStreamAdFragment> containers = new HashMap<>();

    private void showNextNetwork(final AdConfig config, final ListIterator<AdNetwork> iterator, final OutStreamAdFragment fragment,
                                 final FetchType type, final String failureMessage, final TellalinAds.OSAds.OSAdsDelegate delegate, AdNetwork currentNetwork) {

        // The list is exhausted, so failure is reported with the last network actually tried and
        // its message. On a first call with an empty list, that is a null network and an empty
        // message.
        if (iterator == null || !iterator.hasNext()) {
            //already tried showing all ad networks. Give up
            containers.remove(config);
            notifyFailure(config, type, currentNetwork, failureMessage);
            return;
        }

        AdNetwork next = iterator.next();

        // Networks that are null, uninitialised or unsupported are skipped by recursing with the
        // unchanged message and network, so the final failure still names the last network that
        // was really tried.
        if (next != null && next.isInitialised() && next.supportsAdConfig(config)) {
            // Records which network serves this config before the asynchronous show starts.
            cachedNetworks.put(config, new CachingSlot(next));

            final AdNetwork nextNetwork = next;
            next.showAdInContainer(config, new Callbacks.WithSuccessAndFailure() {
                public void onAdCampaignReady(AdCampaign adCampaign) {
                    // The container may have been removed by closeContainerForScreen or
                    // removePlayerContainer while this network was loading.
                    if (containers.get(config) != null) {
                        // The campaign, config and network info reach the fragment as serializable
                        // arguments under these keys before it is attached.
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("AD_CAMPAIGN", adCampaign);
                        bundle.putSerializable("AD_CONFIG", config);
                        bundle.putSerializable("AD_NETWORK_INFO", nextNetwork.getAdNetworkInfo());
                        fragment.setArguments(bundle);
                        AdManager.getInstance().adReady(config, nextNetwork.getAdNetworkInfo(), delegate);
                        // Each fragment type attaches its player differently, matching the type
                        // chosen in loadAdInContainer.
                        if (fragment instanceof ListOutStreamAdFragment)
                            ((ListOutStreamAdFragment) fragment).wrapAdapter();
                        else if (fragment instanceof ViewGroupOutStreamAdFragment)
                            ((ViewGroupOutStreamAdFragment) fragment).attachPlayer();
                        else if (fragment instanceof WebViewOutStreamAdFragment)
                            ((WebViewOutStreamAdFragment) fragment).attachPlayerToWebView();
                    } else {
                        Logger.i("Container is not present. Abort");
                        // The teardown mirrors closeContainerForScreen: drop the entry, clear the
                        // slot, and release the lock taken in loadAdInContainer so a later load
                        // can acquire it.
                        containers.remove(config);
                        clearSlot(config);
                        releaseCachingLock(config);
                        AdManager.getInstance().adFailedToShow(config, configKey(config) + " Container is not present", nextNetwork.getAdNetworkInfo());
                    }
                }

                public void onNetworkDefaulted(String message) {
                    SessionManager.trackEvent(AdManager.getInstance().getApplicationContext(),
                            nextNetwork.getAdNetworkInfo().getNetworkId(), NetworkTrackerEvents.MEDIATION_NETWORK_DEFAULTED);
                    // The same iterator is reused, so the next network after this one is tried,
                    // and this message replaces the earlier one.
                    showNextNetwork(config, iterator, fragment, type, message, delegate, nextNetwork);

                }

                @Override
                public void onFailure(Object errorMessage) {
                    // A failure is handled exactly like a default, moving on to the next network.
                    onNetworkDefaulted((String) errorMessage);
                }

                @Override
                public void onSuccess(Object adCampaign) {
                    onAdCampaignReady((AdCampaign) adCampaign);
                }
            });
        } else {
            showNextNetwork(config, iterator, fragment, type, failureMessage, delegate, currentNetwork);
        }
    }

    public void loadAdInContainer(Activity activity, AdConfig config, ViewGroup container, List<AdNetwork> adNetworks, int index, TellalinAds.OSAds.OSAdsDelegate delegate) {

        Logger.i("loadAdInContainer requested for: " + config.toStringForLog() + "!");
        // Only one load per config runs at a time. When the lock is taken, no fragment is created
        // and null network info is reported.
        if (!tryAcquireLock(config)) {
            Logger.i(config.toStringForLog() + "failed to acquire lock");
            AdManager.getInstance().adFailedToShow(config, configKey(config) + " failed to acquire lock", null);
            return;
        }

        Logger.i("lock acquired " + config.toStringForLog() + "!");
        // A repeat load for the same config reuses its existing fragment and view.
        OutStreamAdFragment fragment = containers.get(config);
        if (fragment == null) {
            // WebView and ListView are both ViewGroups, so they must be tested before the generic
            // fallback, or they would get the plain ViewGroup fragment.
            if (container instanceof WebView) {
                fragment = new WebViewOutStreamAdFragment();
                fragment.setAdDelegate(delegate);
                ((WebViewOutStreamAdFragment) fragment).initAgent(activity, (WebView) container);
            } else if (container instanceof ListView) {
                fragment = new ListOutStreamAdFragment();
                fragment.setAdDelegate(delegate);
                ((ListOutStreamAdFragment) fragment).setup((ListView) container, activity, index);
            } else {
                fragment = new ViewGroupOutStreamAdFragment();
                fragment.setAdDelegate(delegate);
                ((ViewGroupOutStreamAdFragment) fragment).setup(container, activity);
            }
            containers.put(config, fragment);
        }
        // Starts at the first network with an empty failure message and no current network.
        showNextNetwork(config, adNetworks.listIterator(), fragment, FetchType.FetchAndShow, "", delegate, null);
    }

    public void reattachActivity(Activity activity, String screenName) {
        // Only the first WebView fragment on the screen is resumed. Other fragment types on that
        // screen are passed over.
        for (AdConfig config : containers.keySet()) {
            if (config != null) {
                if (config.screenName.equals(screenName)) {
                    OutStreamAdFragment fragment = containers.get(config);
                    if (fragment != null && fragment instanceof WebViewOutStreamAdFragment) {
                        ((WebViewOutStreamAdFragment) fragment).resumeAgent(activity);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Removes the entry without clearing the slot or releasing the lock. A pending network
     * callback for it then takes the abort path.
     */
    public void removePlayerContainer(AdConfig config) {
        containers.remove(config);
    }

    public void closeContainerForScreen(String screenName) {
        // Removing from the map during iteration over keySet is tolerated only because the loop
        // breaks straight after. Continuing would throw ConcurrentModificationException.
        for (AdConfig config : containers.keySet()) {
            if (config != null) {
                if (config.screenName.equals(screenName)) {
                    OutStreamAdFragment fragment = containers.get(config);
                    containers.remove(config);
                    clearSlot(config);
                    releaseCachingLock(config);
                    fragment.destroyPlayer();
                    break;
                }
            }
        }
    }



}
