// Stand-in for the Kuaishou ad SDK, which no registry serves: it answers each load on the main
// thread, with one ad for a positive posId and an error for any other.
package com.kwad.sdk.api;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class KsLoadManager {
    public static final int ERROR_NO_AD = 40003;

    public interface ErrorListener {
        void onError(int code, String msg);
    }

    public interface InterstitialAdListener extends ErrorListener {
        void onRequestResult(int adNumber);

        void onInterstitialAdLoad(List<KsInterstitialAd> list);
    }

    public interface FullScreenVideoAdListener extends ErrorListener {
        void onFullScreenVideoAdLoad(List<KsFullScreenVideoAd> list);
    }

    public interface RewardVideoAdListener extends ErrorListener {
        void onRewardVideoAdLoad(List<KsRewardVideoAd> list);
    }

    public void loadInterstitialAd(long posId, final InterstitialAdListener listener) {
        answer(posId, listener, new Runnable() {
            @Override
            public void run() {
                listener.onRequestResult(1);
                listener.onInterstitialAdLoad(Collections.singletonList(new KsInterstitialAd()));
            }
        });
    }

    public void loadFullScreenVideoAd(long posId, final FullScreenVideoAdListener listener) {
        answer(posId, listener, new Runnable() {
            @Override
            public void run() {
                listener.onFullScreenVideoAdLoad(Collections.singletonList(new KsFullScreenVideoAd()));
            }
        });
    }

    public void loadRewardVideoAd(long posId, final RewardVideoAdListener listener) {
        answer(posId, listener, new Runnable() {
            @Override
            public void run() {
                listener.onRewardVideoAdLoad(Collections.singletonList(new KsRewardVideoAd()));
            }
        });
    }

    private void answer(final long posId, final ErrorListener listener, final Runnable fill) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (posId > 0) {
                    fill.run();
                } else {
                    listener.onError(ERROR_NO_AD, "no ad for posId " + posId);
                }
            }
        });
    }
}
