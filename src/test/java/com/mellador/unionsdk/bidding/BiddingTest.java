/*
 * Robolectric tests that drive BiddingController and AdManager against the KsLoadManager used
 * here, which fills a positive posId with one ad and answers any other posId with an error, so a
 * negative posId marks a failing platform. Results are read three ways: ad counts from
 * AdManager.getCacheCount, bidResult on each Platform, and analytics lines counted in ShadowLog by
 * count. Loads answer through the main looper and waits run on the shadow clock, so steps are
 * followed by Fixtures.settle. Each test uses its own posId range, so its keys match no other
 * test's cached ads or log lines.
 */
package com.mellador.unionsdk.bidding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.mellador.unionsdk.bidding.Fixtures.ks;
import static com.mellador.unionsdk.bidding.Fixtures.platform;
import static com.mellador.unionsdk.bidding.Fixtures.posInfo;
import static com.mellador.unionsdk.bidding.Fixtures.settle;
import static com.mellador.unionsdk.bidding.Fixtures.tier;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.kwad.sdk.api.KsInterstitialAd;
import com.mellador.unionsdk.bidding.AdTypes.AdPlatform;
import com.mellador.unionsdk.bidding.AdTypes.PosType;
import com.mellador.unionsdk.listener.BidStateListener;
import com.mellador.unionsdk.model.Game;
import com.mellador.unionsdk.model.Platform;
import com.mellador.unionsdk.utils.analytics.AnalyticsEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BiddingTest {
    /**
     * The shared singleton, whose cache the tests read by posId.
     */
    private final AdManager adManager = AdManager.getInstance();

    /**
     * Counts logged analytics lines that start with event followed by a space or by the end of the
     * line. The added space keeps "ID=10" from matching "ID=101 ...", while "ad_load_error
     * ID=-801" still matches "ad_load_error ID=-801 code=...".
     */
    static int count(String event) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AnalyticsEvent.TAG)) {
            if ((item.msg + " ").startsWith(event + " ")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Records each answer in order as "loaded <posId>" or "failed <posId>", so a test can compare
     * the whole sequence; restart requests are ignored.
     */
    static class Recorder implements BidStateListener {
        final List<String> answers = new ArrayList<>();

        @Override
        public void onPlatformLoaded(Platform platform, boolean isCache) {
            answers.add("loaded " + platform.posId);
        }

        @Override
        public void onPlatformFailed(Platform platform) {
            answers.add("failed " + platform.posId);
        }

        @Override
        public void restart() {
        }
    }

    @Test
    public void bidderWinsAndPositionFills() {
        // basePrice 2 makes this platform a bidder; its bid of 500 beats the fixed tier's price 3,
        // which bidSettlement shows is compared as 300.
        Platform bidder = ks("101", 2, 500);
        new BiddingController(PosType.interstitial, posInfo(PosType.interstitial, 2,
                tier(bidder), tier(ks("102", 1, 3)), tier(ks("103", 0, 0))));
        settle();
        assertEquals("win", bidder.bidResult.outcome);
        assertEquals(500, bidder.bidResult.price);
        assertEquals(1, count("bid_result posType=interstitial ID=101 result=win"));
        // The position wants 2 ads, and both are expected under the winner's posId 101.
        assertEquals(2, adManager.getCacheCount(bidder, PosType.interstitial));
        // Exactly one cache_complete line: filling the position is not repeated once it holds its
        // 2 ads.
        assertEquals(1, count("cache_complete posType=interstitial"));
    }

    @Test
    public void startLoadingSkipsRefusedDefault() {
        Game game = new Game();
        // A negative posId, so KsLoadManager answers with an error and startLoading moves on to
        // the next default.
        Platform refused = ks("-201", 0, 0);
        Platform next = ks("202", 0, 0);
        refused.defaultStrategy = next.defaultStrategy = true;
        game.defaultPlatforms.put(PosType.interstitial.getType(), Arrays.asList(refused, next));
        adManager.init(game);
        final List<Platform> results = new ArrayList<>();
        // With no PosInfo, the controller has only the game's defaults from
        // AdManager.getDefaultPlatforms.
        new BiddingController(PosType.interstitial, null).startLoading(new BiddingController.BidResultListener() {
            @Override
            public void onResult(Platform result) {
                results.add(result);
            }
        });
        settle();
        // Only 202 reaches the listener, and only once; the refused default shows up only as its
        // load error.
        assertEquals(Collections.singletonList(next), results);
        assertEquals(1, count("ad_load_error ID=-201"));
    }

    @Test
    public void closedAdRestartsItsPosition() {
        Platform fixed = ks("301", 1, 3);
        // totalCacheCount 7 with a single fixed-price tier.
        BiddingController controller = new BiddingController(PosType.interstitial,
                posInfo(PosType.interstitial, 7, tier(fixed)));
        settle();
        // four cycles, one ad each, are not enough for seven
        assertEquals(4, adManager.getCacheCount(fixed, PosType.interstitial));
        assertEquals(1, count("cache_complete posType=interstitial"));

        // The controller is the BidStateListener handed in here, and onPageDismiss calls restart()
        // on the load listener's bidStateListener, as closing a shown ad would.
        InterstitialLoadListener loadListener = new InterstitialLoadListener(adManager, "301",
                SystemClock.uptimeMillis(), controller, fixed, "301", 1);
        new InterstitialInteractionListener(loadListener).onPageDismiss();
        settle();
        // the restart's cycles are capped at two
        assertEquals(6, adManager.getCacheCount(fixed, PosType.interstitial));
        assertEquals(2, count("cache_complete posType=interstitial"));
    }

    @Test
    public void kuaishouLoadCachesFirstAdOrNothing() {
        int posId = 401;
        // The three types that have a ks loader; posId rises per type (401, 402, 403), so each
        // type's cache and log lines have their own key.
        for (PosType posType : new PosType[]{PosType.interstitial, PosType.fullScreenVideo, PosType.rewardVideo}) {
            Recorder recorder = new Recorder();
            Platform filled = ks(String.valueOf(posId), 1, 3);
            // The same posId negated, which KsLoadManager refuses.
            Platform refused = ks(String.valueOf(-posId), 1, 3);
            adManager.loadAd(posType, filled, recorder, 1);
            adManager.loadAd(posType, refused, recorder, 1);
            settle();
            // Both answers arrive in the order their loads were posted to the main looper.
            assertEquals(Arrays.asList("loaded " + posId, "failed -" + posId), recorder.answers);
            assertEquals(1, adManager.getCacheCount(filled, posType));
            assertEquals(0, adManager.getCacheCount(refused, posType));
            assertEquals(1, count("ad_filled ID=" + posId + " posType=" + posType));
            assertEquals(1, count("ad_load_error ID=-" + posId));
            posId++;
        }
        Recorder recorder = new Recorder();
        Platform empty = ks("404", 1, 3);
        // An empty ad list caches nothing and tells the listener nothing, neither loaded nor
        // failed.
        new InterstitialLoadListener(adManager, "404", SystemClock.uptimeMillis(), recorder, empty, "404", 1)
                .onInterstitialAdLoad(Collections.<KsInterstitialAd>emptyList());
        assertEquals(0, adManager.getCacheCount(empty, PosType.interstitial));
        assertTrue(recorder.answers.isEmpty());
    }

    @Test
    public void bidSettlement() {
        Platform underFixed = ks("501", 2, 250);
        Platform loser = ks("502", 2, 100);
        // Negative posId: its load errors, so its bid ends as failure rather than loss.
        Platform failed = ks("-503", 2, 900);
        new BiddingController(PosType.rewardVideo, posInfo(PosType.rewardVideo, 1,
                tier(underFixed, loser, failed), tier(ks("504", 1, 3))));
        settle();
        // the best bid, 250, is under the lowest fixed price 3 (300): the fixed price wins
        assertEquals("loss", underFixed.bidResult.outcome);
        assertEquals(300, underFixed.bidResult.price);
        assertEquals("loss", loser.bidResult.outcome);
        assertEquals("failure", failed.bidResult.outcome);

        Platform late = ks("505", 2, 900);
        // A bid of 900, well above the fixed tier's price 3.
        new BiddingController(PosType.fullScreenVideo, posInfo(PosType.fullScreenVideo, 1,
                tier(late), tier(ks("506", 1, 3))));
        // the 2 s pass on the controller's thread before the answer reaches the main thread
        ShadowSystemClock.advanceBy(Duration.ofMillis(2001));
        // Only the non-main loopers run here, so whatever the controller has there that falls due
        // within the 2001 ms runs while 505's answer still waits on the main looper; settle then
        // delivers that answer afterwards.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        settle();
        assertEquals("timeout", late.bidResult.outcome);
    }

    @Test
    public void winnerJoinsTierOfItsPriceOrGetsItsOwn() {
        Platform joins = ks("601", 2, 460);
        Game.PosInfo first = posInfo(PosType.interstitial, 1,
                tier(joins), tier(ks("602", 1, 5)), tier(ks("603", 1, 3)));
        new BiddingController(PosType.interstitial, first);
        Platform own = ks("604", 2, 420);
        Game.PosInfo second = posInfo(PosType.interstitial, 1,
                tier(own), tier(ks("605", 1, 5)), tier(ks("606", 1, 3)));
        new BiddingController(PosType.interstitial, second);
        // One pass of the main looper instead of settle, so the shadow clock does not move before
        // the tiers are inspected.
        shadowOf(Looper.getMainLooper()).idle();

        // 460 rounds to 5: it leads the tier priced 5
        assertEquals(2, first.hierarchies.size());
        // 601's own tier is gone: it now sits first in the tier that held 602, which leaves two
        // tiers.
        assertEquals(Arrays.asList("601", "602"), posIds(first.hierarchies.get(0)));
        // 420 rounds to 4: a tier of its own before the one priced 3
        assertEquals(3, second.hierarchies.size());
        // Bidder 604 stands alone in a new tier, placed second, after 605's tier and ahead of
        // 606's.
        assertSame(own, second.hierarchies.get(1).get(0));
        assertEquals(1, second.hierarchies.get(1).size());
        assertEquals(Arrays.asList("606"), posIds(second.hierarchies.get(2)));
    }

    /**
     * Maps a tier to its posIds in order, for list comparisons.
     */
    static List<String> posIds(List<Platform> tier) {
        List<String> ids = new ArrayList<>();
        for (Platform platform : tier) {
            ids.add(platform.posId);
        }
        return ids;
    }

    // restart() refills the position only when its cache is not enough
    private boolean refills(BiddingController controller, PosType posType) {
        // A rise in cache_complete lines after one restart and settle means restart ran a fill
        // cycle to its end; no rise means the cache was judged enough.
        int before = count("cache_complete posType=" + posType);
        controller.restart();
        settle();
        return count("cache_complete posType=" + posType) > before;
    }

    /**
     * Puts ads straight into AdManager's cache under posId, with index 1 and price 0 and no load
     * or log line, so only the cache counts change.
     */
    private void cache(String posId, int ads) {
        for (int i = 0; i < ads; i++) {
            adManager.cacheInterstitial(posId, new KsInterstitialAd(), 1, 0);
        }
    }

    @Test
    public void enoughCache() {
        // no loader for csj here: the positions load nothing, and only their caches decide
        Platform fixed = platform(AdPlatform.csj, "701", 1, 3);
        Platform fallback = platform(AdPlatform.csj, "702", 0, 0);
        // csj has no loader, so each load this controller starts fails through loadAd's posted
        // onPlatformFailed.
        BiddingController controller = new BiddingController(PosType.interstitial,
                posInfo(PosType.interstitial, 2, tier(fixed), tier(fallback)));
        settle();
        // Two ads under the fallback 702 match totalCacheCount 2 in number, yet none of them is
        // under the priced 701.
        cache("702", 2);
        assertTrue("no priced ad (minBidCount)", refills(controller, PosType.interstitial));
        // 701 now holds a priced ad beside the two fallback ads, and restart runs no cycle.
        cache("701", 1);
        assertFalse(refills(controller, PosType.interstitial));

        // One Platform in two tiers: its posId is one cache key, so one ad counts 1 against the 2
        // wanted.
        Platform twice = platform(AdPlatform.csj, "703", 1, 3);
        controller = new BiddingController(PosType.interstitial,
                posInfo(PosType.interstitial, 2, tier(twice), tier(twice)));
        settle();
        cache("703", 1);
        assertTrue("one ad, counted once, under totalCacheCount", refills(controller, PosType.interstitial));

        Platform ksBanner = ks("704", 1, 3);
        Platform csjBanner = platform(AdPlatform.csj, "705", 1, 3);
        controller = new BiddingController(PosType.banner,
                posInfo(PosType.banner, 2, tier(ksBanner), tier(csjBanner)));
        settle();
        // One ad under the ks platform 704 still leaves the banner short.
        cache("704", 1);
        assertTrue("only csj counts on banner", refills(controller, PosType.banner));
        cache("705", 1);
        assertFalse("banner needs one", refills(controller, PosType.banner));

        controller = new BiddingController(PosType.feed,
                posInfo(PosType.feed, 2, tier(platform(AdPlatform.csj, "706", 1, 3))));
        settle();
        cache("706", 1);
        assertFalse("feed needs one", refills(controller, PosType.feed));
    }

    @Test
    public void batches() {
        // Negative posId with price 5: cycles try this tier first, and it always errors.
        Platform failing = ks("-801", 1, 5);
        Platform noneEligible = ks("802", 1, 4);
        // limit 0 leaves this platform no eligible load, so no ad_click_request_time line for 802
        // is expected.
        noneEligible.limit = 0;
        Platform fallback = ks("803", 0, 0);
        new BiddingController(PosType.interstitial, posInfo(PosType.interstitial, 2,
                tier(failing), tier(noneEligible), tier(fallback)));
        // A splash position settled alongside, for which neither a request line nor cache_complete
        // is expected.
        new BiddingController(PosType.splash, posInfo(PosType.splash, 1, tier(ks("804", 1, 5))));
        settle();
        // each of the four cycles tries the failing tier first, then the next eligible one
        assertEquals(4, count("ad_load_error ID=-801"));
        assertEquals(0, count("ad_click_request_time ID=802"));
        // the fallback loads until nonPriceCacheCount (2) fallback ads are cached
        assertEquals(2, adManager.getCacheCount(fallback, PosType.interstitial));
        assertEquals(1, count("cache_complete posType=interstitial"));
        assertEquals(0, count("ad_click_request_time ID=804"));
        assertEquals(0, count("cache_complete posType=splash"));
    }

    @Test
    public void noLoaderAnswersFailedAfterTheCall() {
        Recorder recorder = new Recorder();
        // gdt has no loader, and ks has none for banner, so both calls take loadAd's
        // posted-failure path.
        adManager.loadAd(PosType.interstitial, platform(AdPlatform.gdt, "901", 1, 3), recorder, 1);
        adManager.loadAd(PosType.banner, ks("902", 1, 3), recorder, 1);
        // Nothing yet: the failures are queued on the main looper, not called in place.
        assertTrue(recorder.answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, both answers arrive in call order.
        assertEquals(Arrays.asList("failed 901", "failed 902"), recorder.answers);
    }
}
