/*
 * Receives the result of one interstitial ad request and passes it on to AdManager and an optional
 * bid-state listener. Every load or error callback first reports the elapsed request time. An
 * error goes to handleLoadError and marks the platform as failed. A non-empty load caches the
 * first ad under posKey with slotIndex and the platform's bidding price and marks the platform as
 * loaded.
 */
package com.mellador.unionsdk.bidding;

import android.os.SystemClock;

import com.kwad.sdk.api.KsInterstitialAd;
import com.kwad.sdk.api.KsLoadManager;
import com.mellador.unionsdk.listener.BidStateListener;
import com.mellador.unionsdk.model.Platform;
import com.mellador.unionsdk.utils.analytics.AnalyticsEvent;

import java.util.List;

class InterstitialLoadListener implements KsLoadManager.InterstitialAdListener {
    final AdManager adManager;
    final String adId;
    final long startTime;
    /**
     * May be null; each notification checks for it first.
     */
    final BidStateListener bidStateListener;
    final Platform platform;
    final String posKey;
    final int slotIndex;

    InterstitialLoadListener(AdManager adManager, String adId, long startTime, BidStateListener bidStateListener, Platform platform, String posKey, int index) {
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
        // Timing is reported before the error is handled, so failed requests are measured too;
        // startTime must be an uptimeMillis value for the difference to mean anything.
        new AnalyticsEvent("ad_click_request_time").param("ID", this.adId).duration(SystemClock.uptimeMillis() - this.startTime).build().report();
        this.adManager.handleLoadError(code, mes, this.adId);
        if (this.bidStateListener != null) {
            this.bidStateListener.onPlatformFailed(this.platform);
        }
    }

    /**
     * The int result is ignored; only the load and error callbacks act.
     */
    @Override 
    public void onRequestResult(int i) {
    }

    @Override 
    public void onInterstitialAdLoad(List<KsInterstitialAd> list) {
        new AnalyticsEvent("ad_click_request_time").param("ID", this.adId).duration(SystemClock.uptimeMillis() - this.startTime).build().report();
        // On a null or empty list nothing is cached, and the bid listener gets neither
        // onPlatformLoaded nor onPlatformFailed.
        if (list != null && list.size() > 0) {
            new AnalyticsEvent("ks_ad_fill").param("ID", this.adId).build().report();
            this.adManager.onAdFilled(this.posKey, AdTypes.PosType.interstitial);
            KsInterstitialAd interstitialAd = list.get(0);
            // The interaction listener is handed this load listener, and with it the ids and
            // platform of this request.
            interstitialAd.setAdInteractionListener(new InterstitialInteractionListener(this));
            // The cached entry carries the slot index and bidding price, so AdManager receives
            // them along with the ad.
            this.adManager.cacheInterstitial(this.posKey, interstitialAd, this.slotIndex, this.platform.biddingPrice);
            if (this.bidStateListener != null) {
                this.bidStateListener.onPlatformLoaded(this.platform, false);
            }
        }
    }
}
