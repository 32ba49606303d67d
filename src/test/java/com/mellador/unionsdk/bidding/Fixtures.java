/*
 * Builders for the Platform and PosInfo configs that the tests and Example hand to the SDK, plus
 * settle, which runs the loopers and the shadow clock until queued answers and timed waits have
 * played out. Each Platform built here gets limit 10 and each position nonPriceCacheCount 2,
 * unless a test changes them afterwards.
 */
package com.mellador.unionsdk.bidding;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mellador.unionsdk.bidding.AdTypes.AdPlatform;
import com.mellador.unionsdk.bidding.AdTypes.PosType;
import com.mellador.unionsdk.model.Game;
import com.mellador.unionsdk.model.Platform;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's config as the tests and the example build it, and the loopers and clock run for them.
 */
public class Fixtures {
    // Runs the loopers and 15 s of the clock, so that each round, load and wait settles.
    public static void settle() {
        // 150 passes of 100 ms cover 15 s. Each pass first runs whatever is due on every looper,
        // then moves the clock so that messages delayed by up to 100 ms fall due on the next pass;
        // a wait longer than 15 s would stay pending.
        for (int i = 0; i < 150; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
    }

    public static Platform platform(AdPlatform network, String posId, int basePrice, int biddingPrice) {
        Platform platform = new Platform();
        platform.type = network.getType();
        platform.posId = posId;
        // Named from the network's enum name and the posId, so ks with "101" gives "ks101".
        platform.posName = network + posId;
        platform.basePrice = basePrice;
        platform.biddingPrice = biddingPrice;
        // 10, so platforms are eligible unless a test lowers it, as batches does with 0.
        platform.limit = 10;
        return platform;
    }

    public static Platform ks(String posId, int basePrice, int biddingPrice) {
        return platform(AdPlatform.ks, posId, basePrice, biddingPrice);
    }

    @SafeVarargs
    public static Game.PosInfo posInfo(PosType posType, int totalCacheCount, List<Platform>... tiers) {
        Game.PosInfo posInfo = new Game.PosInfo();
        posInfo.posType = posType.getType();
        posInfo.posName = posType.name();
        posInfo.totalCacheCount = totalCacheCount;
        // Fixed at 2 for every position built here; batches expects two fallback ads because of
        // it.
        posInfo.nonPriceCacheCount = 2;
        // Copied into an ArrayList, so tiers can be inserted or removed, which the fixed-size
        // Arrays.asList would refuse.
        posInfo.hierarchies = new ArrayList<>(Arrays.asList(tiers));
        return posInfo;
    }

    public static List<Platform> tier(Platform... platforms) {
        // A resizable list, so a platform can join the tier, as 601 joins 602's in
        // winnerJoinsTierOfItsPriceOrGetsItsOwn.
        return new ArrayList<>(Arrays.asList(platforms));
    }
}
