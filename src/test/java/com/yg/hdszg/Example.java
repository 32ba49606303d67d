/*
 * Runs the app's side from start to end as one Robolectric test. It gives AdManager a Game with
 * interstitial defaults, builds three BiddingControllers, then calls startLoading and restart,
 * printing cache counts between the steps. Each step is followed by settle, so loads, bid rounds
 * and waits finish before the next print.
 */
package com.yg.hdszg;

import static com.mellador.unionsdk.bidding.Fixtures.ks;
import static com.mellador.unionsdk.bidding.Fixtures.posInfo;
import static com.mellador.unionsdk.bidding.Fixtures.settle;
import static com.mellador.unionsdk.bidding.Fixtures.tier;

import com.mellador.unionsdk.bidding.AdManager;
import com.mellador.unionsdk.bidding.AdTypes.PosType;
import com.mellador.unionsdk.bidding.BiddingController;
import com.mellador.unionsdk.model.Game;
import com.mellador.unionsdk.model.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The app's part, under Robolectric: it hands its config to the SDK and fills its positions
 * through the Kuaishou stand-in. Run with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        // Echoes each log line, the analytics lines included, to standard output as it is written.
        ShadowLog.stream = System.out;
        AdManager adManager = AdManager.getInstance();

        System.out.println("== 1. init: interstitial defaults 0 (refused by the stand-in) and 1002");
        Game game = new Game();
        // posId 0 is not positive, so KsLoadManager answers it with an error and the next default,
        // 1002, is tried.
        Platform refused = ks("0", 0, 0);
        Platform second = ks("1002", 0, 0);
        refused.defaultStrategy = second.defaultStrategy = true;
        game.defaultPlatforms.put(PosType.interstitial.getType(), Arrays.asList(refused, second));
        adManager.init(game);

        System.out.println("== 2. interstitial: bidder 2001 (bids 520), fixed tier 2002 (price 3), fallback 2003");
        // basePrice 2 makes this platform a bidder; its bid of 520 competes with the fixed tier's
        // price 3.
        Platform bidder = ks("2001", 2, 520);
        Platform fixed = ks("2002", 1, 3);
        Platform fallback = ks("2003", 0, 0);
        BiddingController interstitial = new BiddingController(PosType.interstitial,
                posInfo(PosType.interstitial, 2, tier(bidder), tier(fixed), tier(fallback)));
        settle();
        // Each posId has its own cache entry, so the three counts show where the 2 wanted ads
        // went.
        for (Platform platform : Arrays.asList(bidder, fixed, fallback)) {
            System.out.println("cached for " + platform.posId + ": " + adManager.getCacheCount(platform, PosType.interstitial));
        }

        System.out.println("== 3. reward video 3001 (wants 6 ads) and full screen video 4001 (wants 1)");
        Platform reward = ks("3001", 1, 3);
        // totalCacheCount 6 from a single fixed tier; closedAdRestartsItsPosition shows one such
        // tier may fall short of what is wanted.
        BiddingController rewardVideo = new BiddingController(PosType.rewardVideo,
                posInfo(PosType.rewardVideo, 6, tier(reward)));
        new BiddingController(PosType.fullScreenVideo, posInfo(PosType.fullScreenVideo, 1, tier(ks("4001", 1, 3))));
        settle();
        System.out.println("cached for 3001: " + adManager.getCacheCount(reward, PosType.rewardVideo));

        System.out.println("== 4. startLoading on the interstitial position");
        // Prints the posName of each platform the position hands back; Fixtures builds these names
        // as network plus posId, e.g. "ks2001".
        interstitial.startLoading(new BiddingController.BidResultListener() {
            @Override
            public void onResult(Platform result) {
                System.out.println("onResult: " + result.posName);
            }
        });
        settle();

        System.out.println("== 5. restart the reward video position, not yet full");
        // Called directly, as a closed ad's onPageDismiss would call it; the count printed next
        // shows what the restart added.
        rewardVideo.restart();
        settle();
        System.out.println("cached for 3001: " + adManager.getCacheCount(reward, PosType.rewardVideo));
    }
}
