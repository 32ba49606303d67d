/*
 * Receives the result of one full-screen video ad request and passes it on to AdManager and an
 * optional bid-state listener. Both callbacks first report the request's elapsed time. A failure
 * goes to handleLoadError and is reported as a platform failure. A non-empty result is reported as
 * a fill, cached under posKey with slotIndex and the platform's bidding price, then reported as
 * loaded.
 */
package com.mellador.unionsdk.bidding;

import android.os.SystemClock;

import com.kwad.sdk.api.KsFullScreenVideoAd;
import com.kwad.sdk.api.KsLoadManager;
import com.mellador.unionsdk.listener.BidStateListener;
import com.mellador.unionsdk.model.Platform;
import com.mellador.unionsdk.utils.analytics.AnalyticsEvent;

import java.util.List;

class FullScreenVideoLoadListener implements KsLoadManager.FullScreenVideoAdListener {
    final AdManager adManager;
    final String adId;
    final long startTime;
    /**
     * May be null; every use is guarded, so loading still works without bid tracking.
     */
    final BidStateListener bidStateListener;
    final Platform platform;
    final String posKey;
    final int slotIndex;

    FullScreenVideoLoadListener(AdManager adManager, String adId, long startTime, BidStateListener bidStateListener, Platform platform, String posKey, int index) {
        this.adManager = adManager;
        this.adId = adId;
        this.startTime = startTime;
        this.bidStateListener = bidStateListener;
        this.platform = platform;
        this.posKey = posKey;
        this.slotIndex = index;
    }

    /**
     * Empty; results are handled in onFullScreenVideoAdLoad.
     */
    public void onFullScreenVideoResult(List<KsFullScreenVideoAd> list) {
    }

    @Override
    public void onError(int code, String mes) {
        // Elapsed time uses the uptime clock, so startTime must come from
        // SystemClock.uptimeMillis(); a start of 5000 and a callback at 5750 report 750 ms.
        new AnalyticsEvent("ad_click_request_time").param("ID", this.adId).duration(SystemClock.uptimeMillis() - this.startTime).build().report();
        this.adManager.handleLoadError(code, mes, this.adId);
        if (this.bidStateListener != null) {
            this.bidStateListener.onPlatformFailed(this.platform);
        }
    }

    @Override
    public void onFullScreenVideoAdLoad(List<KsFullScreenVideoAd> list) {
        new AnalyticsEvent("ad_click_request_time").param("ID", this.adId).duration(SystemClock.uptimeMillis() - this.startTime).build().report();
        // On a null or empty list nothing is cached, and the bid listener hears neither success
        // nor failure.
        if (list != null && list.size() > 0) {
            new AnalyticsEvent("ks_ad_fill").param("ID", this.adId).build().report();
            this.adManager.onAdFilled(this.posKey, AdTypes.PosType.fullScreenVideo);
            // Only the first ad is used; any further entries are ignored.
            KsFullScreenVideoAd fullScreenVideoAd = list.get(0);
            fullScreenVideoAd.setFullScreenVideoAdInteractionListener(new FullScreenInteractionListener(this));
            this.adManager.cacheFullScreenVideo(this.posKey, fullScreenVideoAd, this.slotIndex, this.platform.biddingPrice);
            if (this.bidStateListener != null) {
                this.bidStateListener.onPlatformLoaded(this.platform, false);
            }
        }
    }
}
