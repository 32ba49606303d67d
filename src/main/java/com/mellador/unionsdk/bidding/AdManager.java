/*
 * Starts ad loads for a position and platform, keeps each loaded ad in a cache keyed by posId, and
 * writes analytics lines through AnalyticsEvent. loadAd sends ks interstitial, full screen and
 * reward video loads to KsAdSDK's load manager, together with a load listener that receives this
 * manager. Any other platform or type gets onPlatformFailed posted to the main looper instead.
 * There is one shared instance, so the cache and the game config are global state. init must run
 * before getDefaultPlatforms can return anything but an empty list.
 */
package com.mellador.unionsdk.bidding;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsFullScreenVideoAd;
import com.kwad.sdk.api.KsInterstitialAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.mellador.unionsdk.bidding.AdTypes.AdPlatform;
import com.mellador.unionsdk.bidding.AdTypes.PosType;
import com.mellador.unionsdk.listener.BidStateListener;
import com.mellador.unionsdk.model.Game;
import com.mellador.unionsdk.model.Platform;
import com.mellador.unionsdk.utils.analytics.AnalyticsEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's ad manager: loads ads through the networks, keeps the loaded ads and reports.
 */
public class AdManager {
    /**
     * Created eagerly with the class, so getInstance never returns null and every caller shares
     * one cache.
     */
    private static final AdManager instance = new AdManager();

    /**
     * Null until init runs; getDefaultPlatforms checks for that.
     */
    private Game game;
    // 已加载的广告, 按posKey
    private final Map<String, List<CachedAd>> cache = new HashMap<>();

    /**
     * One cached ad with the index and price passed to cache; getCacheCount counts these entries
     * and reads neither field.
     */
    static class CachedAd {
        final Object ad;
        final int index;
        final int price;

        CachedAd(Object ad, int index, int price) {
            this.ad = ad;
            this.index = index;
            this.price = price;
        }
    }

    public static AdManager getInstance() {
        return instance;
    }

    public void init(Game game) {
        this.game = game;
    }

    public List<Platform> getDefaultPlatforms(PosType posType) {
        // Defaults are looked up by the PosType's int id, so interstitial is found under 4. A
        // missing game or key gives a new empty list; a list that is found is returned as is.
        List<Platform> platforms = game == null ? null : game.defaultPlatforms.get(posType.getType());
        return platforms == null ? new ArrayList<Platform>() : platforms;
    }

    /**
     * Linear search of the PosType ids: 5 gives "rewardVideo", and an unknown id such as 0 gives
     * the empty string.
     */
    public String getPosName(int type) {
        for (PosType posType : PosType.values()) {
            if (posType.getType() == type) {
                return posType.name();
            }
        }
        return "";
    }

    public void requestBid(PosType posType, Platform platform, BidStateListener listener) {
        // The platform's basePrice (2 for bidding, 1 for fixed price, 0 for fallback) is passed on
        // as loadAd's index.
        loadAd(posType, platform, listener, platform.basePrice);
    }

    public void loadAd(PosType posType, final Platform platform, final BidStateListener listener, int index) {
        // The cache key is the platform's posId, the same key getCacheCount reads.
        String posKey = platform.posId;
        long startTime = SystemClock.uptimeMillis();
        if (platform.type == AdPlatform.ks.getType()) {
            KsLoadManager loadManager = KsAdSDK.getLoadManager();
            // ks posIds must be numeric, or Long.parseLong throws NumberFormatException; negative
            // ones such as -201 parse and still go to the network.
            long posId = Long.parseLong(platform.posId);
            if (posType == PosType.interstitial) {
                loadManager.loadInterstitialAd(posId, new InterstitialLoadListener(this, posKey, startTime, listener, platform, posKey, index));
                return;
            } else if (posType == PosType.fullScreenVideo) {
                loadManager.loadFullScreenVideoAd(posId, new FullScreenVideoLoadListener(this, posKey, startTime, listener, platform, posKey, index));
                return;
            } else if (posType == PosType.rewardVideo) {
                loadManager.loadRewardVideoAd(posId, new RewardVideoLoadListener(this, posKey, startTime, listener, platform, posKey, index));
                return;
            }
        }
        // 没有该平台或类型的加载器: 同网络回调一样在主线程返回失败
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPlatformFailed(platform);
            }
        });
    }

    public void handleLoadError(int code, String mes, String adId) {
        // Example: handleLoadError(40003, "x", "-201") logs "ad_load_error ID=-201 code=40003
        // msg=x", and the tests count such lines by their prefix.
        new AnalyticsEvent("ad_load_error").param("ID", adId).param("code", code).param("msg", mes).build().report();
    }

    public void onAdFilled(String posKey, PosType posType) {
        // posType prints as its enum name, e.g. "ad_filled ID=401 posType=interstitial".
        new AnalyticsEvent("ad_filled").param("ID", posKey).param("posType", posType).build().report();
    }

    public void notifyCacheComplete(PosType posType) {
        new AnalyticsEvent("cache_complete").param("posType", posType).build().report();
    }

    public void reportBidResult(PosType posType, Platform platform) {
        // platform.bidResult must be set beforehand; if it is null, reading its fields throws
        // NullPointerException.
        new AnalyticsEvent("bid_result").param("posType", posType).param("ID", platform.posId)
                .param("result", platform.bidResult.outcome).param("price", platform.bidResult.price)
                .param("adn", platform.bidResult.adn).build().report();
    }

    /**
     * The three typed entry points all feed the one untyped cache, keyed only by posKey.
     */
    public void cacheInterstitial(String posKey, KsInterstitialAd ad, int index, int price) {
        cache(posKey, ad, index, price);
    }

    public void cacheFullScreenVideo(String posKey, KsFullScreenVideoAd ad, int index, int price) {
        cache(posKey, ad, index, price);
    }

    public void cacheRewardVideo(String posKey, KsRewardVideoAd ad, int index, int price) {
        cache(posKey, ad, index, price);
    }

    /**
     * Synchronized with getCacheCount on this instance, so an add and a count never interleave. A
     * key's list is created on its first ad, and the same ad added twice is counted twice.
     */
    private synchronized void cache(String posKey, Object ad, int index, int price) {
        List<CachedAd> ads = cache.get(posKey);
        if (ads == null) {
            ads = new ArrayList<>();
            cache.put(posKey, ads);
        }
        ads.add(new CachedAd(ad, index, price));
    }

    public synchronized int getCacheCount(Platform platform, PosType posType) {
        // Looks up by posId alone, so platforms sharing a posId share one count; a posId that was
        // never cached counts 0.
        List<CachedAd> ads = cache.get(platform.posId);
        return ads == null ? 0 : ads.size();
    }
}
