/*
 * Receives the result of one reward video ad request and passes it on to AdManager and an optional
 * bid-state listener. Both callbacks report elapsed time from startTime on the uptime clock. On
 * error the code and message go to handleLoadError and the platform is marked failed. On a
 * non-empty load the first ad gets an interaction listener and is cached under posKey with
 * slotIndex and the bidding price, then the platform is marked loaded.
 */
package com.mellador.unionsdk.bidding;

import android.os.SystemClock;

import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.mellador.unionsdk.listener.BidStateListener;
import com.mellador.unionsdk.model.Platform;
import com.mellador.unionsdk.utils.analytics.AnalyticsEvent;

import java.util.List;

class RewardVideoLoadListener implements KsLoadManager.RewardVideoAdListener {
    final AdManager adManager;
    final String adId;
    final long startTime;
    final BidStateListener bidStateListener;
    final Platform platform;
    final String posKey;
    final int slotIndex;

    RewardVideoLoadListener(AdManager adManager, String adId, long startTime, BidStateListener bidStateListener, Platform platform, String posKey, int index) {
        this.adManager = adManager;
        this.adId = adId;
        this.startTime = startTime;
        this.bidStateListener = bidStateListener;
        this.platform = platform;
        this.posKey = posKey;
        this.slotIndex = index;
    }

    @Override
    public void onError(int code, String mes) {
        new AnalyticsEvent("ad_click_request_time").param("ID", this.adId).duration(SystemClock.uptimeMillis() - this.startTime).build().report();
        // The request's adId is passed along so the failure can be tied to its request.
        this.adManager.handleLoadError(code, mes, this.adId);
        if (this.bidStateListener != null) {
            this.bidStateListener.onPlatformFailed(this.platform);
        }
    }

    /**
     * Empty; results are handled in onRewardVideoAdLoad.
     */
    public void onRewardVideoResult(List<KsRewardVideoAd> list) {
    }

    @Override 
    public void onRewardVideoAdLoad(List<KsRewardVideoAd> ads) {
        new AnalyticsEvent("ad_click_request_time").param("ID", this.adId).duration(SystemClock.uptimeMillis() - this.startTime).build().report();
        // A null or empty list ends the callback here, with no cache entry and no bid
        // notification.
        if (ads != null && ads.size() > 0) {
            new AnalyticsEvent("ks_ad_fill").param("ID", this.adId).build().report();
            this.adManager.onAdFilled(this.posKey, AdTypes.PosType.rewardVideo);
            // The listener is set before the ad is cached; both calls use the same first element,
            // and the rest of the list is ignored.
            ads.get(0).setRewardAdInteractionListener(new RewardInteractionListener(this));
            this.adManager.cacheRewardVideo(this.posKey, ads.get(0), this.slotIndex, this.platform.biddingPrice);
            if (this.bidStateListener != null) {
                this.bidStateListener.onPlatformLoaded(this.platform, false);
            }
        }
    }
}
