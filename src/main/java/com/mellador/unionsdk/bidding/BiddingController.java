/*
 * Drives ad loading for one placement. It first runs a header-bidding round among the
 * price-bidding (basePrice 2) sources and settles the winner against the cheapest fixed-price
 * level. It then loads the tiered levels one batch at a time until hasEnoughCache passes or
 * cycleCount reaches maxCycles. Each batch is posted as a MSG_LOAD message to a private
 * HandlerThread whose handler calls requestBids, and every load answers through onPlatformLoaded
 * or onPlatformFailed, which move to the next level, start another cycle or finish. Bid answers
 * come through bidCallback into recordPlatformResult, raced by resultTask after timeoutMillis;
 * both settle under the instance monitor and then hand over to requestNextHierarchy. A separate
 * sequential mode, started by startLoading, tries AdManager's default platforms one at a time and
 * reports the first success to the BidResultListener.
 */
package com.mellador.unionsdk.bidding;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.mellador.unionsdk.bidding.AdTypes.AdPlatform;
import com.mellador.unionsdk.bidding.AdTypes.PosType;
import com.mellador.unionsdk.listener.BidStateListener;
import com.mellador.unionsdk.model.Game;
import com.mellador.unionsdk.model.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads started for tier batches report to this class's own listener methods, while bid requests
 * report to the separate bidCallback.
 */
public class BiddingController implements BidStateListener {
    private String tag = BiddingController.class.getName();
    // 消息处理
    private BidHandler handler;
    // 超时时间(毫秒)
    private int timeoutMillis = 2000;
    // 是否正在加载
    private volatile boolean running = true;
    // 是否已穷尽所有广告
    private volatile boolean exhausted = false;
    // 当前批次广告位加载结果
    private HashMap<String, Boolean> loadStates = new HashMap<>();
    // 当前广告位分层序号
    private int hierarchyIndex;
    // 当前广告位单个加载序号
    private int singleIndex;
    // 当轮等待id
    private List<String> pendingIds = new ArrayList<>();
    // 循环的次数
    private int cycleCount = 0;
    /**
     * Cache targets for hasEnoughCache: at least minBidCount priced ads and totalCacheCount ads in
     * all. nonPriceCacheCount caps when bottom (basePrice 0) entries are still loaded. The
     * constructor replaces totalCacheCount and nonPriceCacheCount with the values from posInfo.
     */
    private int totalCacheCount = 2,minBidCount = 1,nonPriceCacheCount = 2;
    /**
     * Last counts of cached priced and bottom ads, written by hasEnoughCache. otherCount gates
     * bottom entries in loadNextBatch and requestNextHierarchy, and it stays 0 until
     * hasEnoughCache first runs.
     */
    private int priceCount = 0,otherCount = 0;

    /**
     * Upper bound on cycleCount checked by retryOrFinish; restart lowers it to 2.
     */
    private int maxCycles = 4;
    private PosType posType;
    // 广告位详细信息, 兑底广告位排列
    private Game.PosInfo posInfo;

    // 广告位加载结果回调
    private BidResultListener listener;

    /**
     * Receives the first platform that loads in the sequential default-platform mode started by
     * startLoading.
     */
    public interface BidResultListener {
        void onResult(Platform result);
    }

    class BidHandler extends Handler {
        public BidHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // Only MSG_LOAD messages carrying a platform list are handled. requestBids then runs
            // on the handler thread, and any exception it throws is printed and swallowed.
            if (msg.what == MSG_LOAD) {
                if (msg.obj != null && msg.obj instanceof List) {
                    try {
                        requestBids((List<Platform>) msg.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    private static final int MSG_LOAD = 10001;

    /**
     * 当posInfo为null，只请求兜底的广告
     */
    public BiddingController(PosType posType, Game.PosInfo posInfo) {
        this.posType = posType;
        // Each controller gets its own HandlerThread, named from the class name and hash code, so
        // batch requests and both timeout tasks run on that thread rather than the caller's.
        HandlerThread thread = new HandlerThread(BiddingController.class.getName() + hashCode());
        thread.start();
        handler = new BidHandler(thread.getLooper());
        if (posInfo != null) {
            this.posInfo = posInfo;
            // Values from posInfo replace the field defaults; banner and feed placements are then
            // forced to need only one cached ad.
            totalCacheCount = posInfo.totalCacheCount;
            nonPriceCacheCount = posInfo.nonPriceCacheCount;
            if (posInfo.posType == PosType.banner.getType() || posInfo.posType == PosType.feed.getType()) {
                totalCacheCount = 1;
            }
            // Splash placements are not started here, and restart skips them too. With a null
            // posInfo nothing starts, and only startLoading can load.
            if (posInfo.posType != PosType.splash.getType()) {
                // 开始竞价
                startCycle();
            }
        }
    }

    /**
     * Bid answers go to the round's resultStates through recordPlatformResult and never touch the
     * tier batch state in pendingIds and loadStates.
     */
    private BidStateListener bidCallback = new BidStateListener() {
        @Override
        public void onPlatformLoaded(Platform platform, boolean isCache) {
            recordPlatformResult(platform, true);
        }

        @Override
        public void onPlatformFailed(Platform platform) {
            recordPlatformResult(platform, false);
        }

        @Override
        public void restart() {

        }
    };

    /**
     * Bidding sources pulled out of the hierarchies by startBidding. processBidResults removes the
     * winner from this list, and rebuildHierarchies puts it back into a level.
     */
    private List<Platform> biddingPlatforms = new ArrayList<>();
    /**
     * Set by resultTask when the bid round times out. Answers that arrive afterwards are then
     * reported as timeouts by recordPlatformResult.
     */
    private volatile boolean timedOut = false;
    // 竞价超时处理任务
    private Runnable resultTask = new Runnable() {
        @Override
        public void run() {
            synchronized (BiddingController.this) {
                // A round that every bidder answered was already settled by recordPlatformResult.
                if (expectedIds.size() == resultStates.size()) {
                    return;
                }
                // The round is marked as timed out before it is settled, so any answer arriving
                // later takes the timeout branch of recordPlatformResult instead of being counted
                // again.
                timedOut = true;
                processBidResults();
                // 完成竞价处理
                requestNextHierarchy();
            }
        }
    };

    /**
     * Ids that were sent a bid request in the current round, and the answers received, keyed by
     * posId. The round is complete when the two sizes match, so a posId that appears twice counts
     * once.
     */
    private Set<String> expectedIds = new HashSet<>();
    private HashMap<String, Boolean> resultStates = new HashMap<>();
    /**
     * Splits the hierarchies: basePrice 2 entries move into biddingPlatforms, and levels left
     * empty are dropped. A bid round runs only when there is at least one bidder and some
     * fixed-price (basePrice 1) entry to compare it with.
     */
    private void startBidding() {
        if (posInfo != null) {
            boolean hasFixedPrice = false;
            for (Iterator<List<Platform>> hierarchyIterator = posInfo.hierarchies.iterator(); hierarchyIterator.hasNext(); ) {
                List<Platform> platforms = hierarchyIterator.next();
                for (Iterator<Platform> iterator = platforms.iterator(); iterator.hasNext(); ) {
                    Platform entry = iterator.next();
                    if (entry.basePrice == 2) {
                        //竞价
                        biddingPlatforms.add(entry);
                        // Removing the bidder from its level means later passes over the
                        // hierarchies no longer see it unless it comes back as a winner.
                        iterator.remove();
                    } else {
                        if (entry.basePrice == 1) {
                            hasFixedPrice = true;
                        }
                    }
                }
                if (platforms.size() == 0) {
                    hierarchyIterator.remove();
                }
            }
            if (biddingPlatforms.size() > 0 && hasFixedPrice) {
                // Fresh collections for each round, so answers from an earlier round do not count
                // toward this round's completion check.
                expectedIds = new HashSet<>();
                resultStates = new HashMap<>();
                timedOut = false;
                // The timeout is posted before the requests go out, so a round whose answers never
                // all arrive is still settled after timeoutMillis (2000 ms by default).
                handler.postDelayed(resultTask, timeoutMillis);
                for(Platform platform : biddingPlatforms) {
                    expectedIds.add(platform.posId);
                    // 请求竞价缓存
                    AdManager.getInstance().requestBid(posType, platform, bidCallback);
                }
            } else {
                // With no bidder, or no fixed price to compare against, no bid round runs and the
                // first eligible level is loaded directly.
                requestNextHierarchy();
            }
        }
    }

    /**
     * 完成所有播放前的缓存
     */
    private void notifyComplete() {
        // Tells AdManager that caching for this placement type is finished; retryOrFinish calls it
        // when the cycles run out or hasEnoughCache passes.
        AdManager.getInstance().notifyCacheComplete(posType);
    }

    /**
     * 获取下一批待加载
     *
     */
    private synchronized void loadNextBatch() {
        // Moves on to the next batch after a load timeout or an all-failed batch, clearing the
        // previous batch's answers first. When singleIndex is above 0 it is in sequential mode and
        // sends the next default platform on its own. Otherwise it loads level hierarchyIndex,
        // which requestNextHierarchy set to the level after the one it sent.
        try {
            loadStates.clear();
            pendingIds.clear();
            // Once the default list is used up, nothing more is sent until startLoading,
            // retryOrFinish or restart clears the flag.
            if (exhausted) {
                return;
            }
            // 处理广告位轮询
            if (singleIndex > 0) {
                List<Platform> platforms = AdManager.getInstance().getDefaultPlatforms(posType);
                // Example with three default platforms: startLoading sends index 0 and sets
                // singleIndex to 1. The next two calls send indexes 1 and 2. The third call finds
                // that 3 is not below 3 and marks the list exhausted.
                if (singleIndex < platforms.size()) {
                    List<Platform> list = new ArrayList<>();
                    list.add(platforms.get(singleIndex));
                    Message message = handler.obtainMessage();
                    message.what = MSG_LOAD;
                    message.obj = list;
                    handler.sendMessage(message);
                    singleIndex++;
                } else {
                    // 重置轮询位置
                    exhausted = true;
                    hierarchyIndex = 0;
                    singleIndex = 0;
                }
            } else {
                // 处理广告位竞价
                if (hierarchyIndex > 0 && hierarchyIndex < posInfo.hierarchies.size()) {
                    exhausted = false;
                    List<Platform> waitLoadPlatforms = new ArrayList<>();
                    // Same eligibility rules as requestNextHierarchy, except that a bottom entry
                    // with adShowCount 0 is taken even when its limit is 0 or less.
                    for (Platform entry : posInfo.hierarchies.get(hierarchyIndex)) {
                        if (entry.basePrice == 2) {
                            // 竞价
                            waitLoadPlatforms.add(entry);
                        } else {
                            if (entry.basePrice == 1) {
                                // 固价
                                if (entry.adShowCount < entry.limit) {
                                    waitLoadPlatforms.add(entry);
                                }
                            } else if (entry.basePrice == 0) {
                                //兜底
                                if (otherCount < nonPriceCacheCount) {
                                    if (entry.adShowCount == 0 || entry.adShowCount < entry.limit) {
                                        if (posInfo.posType == PosType.banner.getType()) {
                                            // On banners, gdt and mtg bottom entries stop being
                                            // tried after more than five failures; other sources
                                            // have no such limit.
                                            if (entry.type == AdPlatform.gdt.getType() ||
                                                    entry.type == AdPlatform.mtg.getType()) {
                                                if (entry.failCount <= 5) {
                                                    waitLoadPlatforms.add(entry);
                                                }
                                            } else {
                                                waitLoadPlatforms.add(entry);
                                            }
                                        } else {
                                            waitLoadPlatforms.add(entry);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (waitLoadPlatforms.size() > 0) {
                        Message message = handler.obtainMessage();
                        message.what = MSG_LOAD;
                        message.obj = waitLoadPlatforms;
                        handler.sendMessage(message);
                        hierarchyIndex++;
                    } else {
                        // An empty level is skipped by advancing the index and recursing. The next
                        // non-empty level, or retryOrFinish past the end, then runs within this
                        // same call.
                        hierarchyIndex++;
                        loadNextBatch();
                    }
                } else {
                    // 重置竞价位置
                    hierarchyIndex = 0;
                    singleIndex = 0;
                    retryOrFinish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Settles one bid round under the instance monitor. It picks the highest-priced successful
     * bidder, compares it with the cheapest fixed-price level, and then reports win, loss or
     * failure for each bidder that answered. Bidders with no answer are not reported here;
     * recordPlatformResult reports them as timeouts if they answer after the round has closed.
     */
    private synchronized void processBidResults() {
        log((posInfo == null? AdManager.getInstance().getPosName(posType.getType()): posInfo.posName) + "处理竞价结果...");
        if (biddingPlatforms != null && biddingPlatforms.size() > 0) {
            // The sort affects only which of two equally priced successes is kept, because the
            // loop below replaces the winner only on a strictly higher price.
            Collections.sort(biddingPlatforms, new Comparator<Platform>() {
                @Override
                public int compare(Platform p1, Platform p2) {
                    if (p1.adPlatform > p2.adPlatform) {
                        return 1;
                    }
                    return -1;
                }
            });

            Platform bidWinner = null;
            for (Platform item : biddingPlatforms) {
                // Only answers recorded as true compete; failures and missing answers both fall to
                // the else branch.
                if (resultStates.containsKey(item.posId) && resultStates.get(item.posId)) {
                    if (resultStates.get(item.posId)) {
                        //返回顺价
                        log((posInfo == null? AdManager.getInstance().getPosName(posType.getType()): posInfo.posName) + item.posName+ "竞价返回结果:" + item.biddingPrice);
                    } else {
                        //返回失败
                        log((posInfo == null? AdManager.getInstance().getPosName(posType.getType()): posInfo.posName) + "竞价返回失败"+ item.posName);
                    }
                    if (bidWinner == null) {
                        bidWinner = item;
                    } else {
                        if (item.biddingPrice > bidWinner.biddingPrice) {
                            bidWinner = item;
                        }
                    }
                } else {
                    //返回超时
                    log((posInfo == null? AdManager.getInstance().getPosName(posType.getType()): posInfo.posName) + "竞价超时");
                }
            }
            String adn = "";
            int finalPrice = 0;

            int lowestPriceValue = Integer.MAX_VALUE;
            //获取固价最低
            Platform lowestPricePlatform = null;
            // Only the first entry of each level is read. A level counts as fixed-price when that
            // entry has basePrice 1, and its price stands for the whole level.
            for (List<Platform> hierarchy : posInfo.hierarchies) {
                if (hierarchy.size() > 0
                        && hierarchy.get(0).basePrice == 1
                        && hierarchy.get(0).biddingPrice < lowestPriceValue) {
                    lowestPriceValue = hierarchy.get(0).biddingPrice;
                    lowestPricePlatform = hierarchy.get(0);
                }
            }
            if (lowestPricePlatform != null) {
                //当前最低价
                log((posInfo == null? AdManager.getInstance().getPosName(posType.getType()): posInfo.posName) + "当前最低价为:" + lowestPriceValue + ",posName:"+ lowestPricePlatform.posName);
            }
            if (bidWinner != null) {
                finalPrice = bidWinner.biddingPrice;
                if (bidWinner.getPlatform() == AdPlatform.mtg) {
                    adn = "MTG";
                    finalPrice = bidWinner.biddingPrice;
                } else if (bidWinner.getPlatform() == AdPlatform.gdt) {
                    adn = "YLH";
                    finalPrice = bidWinner.biddingPrice;
                }
                log((posInfo == null? AdManager.getInstance().getPosName(posType.getType()): posInfo.posName) + "竞价结果:" + finalPrice + ",adn:"+adn);
            }
            // Fixed prices are compared after multiplying by 100, the same scale
            // rebuildHierarchies undoes by dividing the bid by 100. Example: with a cheapest fixed
            // level of 30, a best bid of 2500 gives 2500 < 3000, so the winner is dropped and 3000
            // is reported with the fixed source's adn. A bid of 3200 keeps the winner at 3200.
            // With no successful bid, finalPrice is 0 and any fixed level overrides it.
            if (lowestPricePlatform != null && (finalPrice < lowestPriceValue * 100)) {
                if (lowestPricePlatform.getPlatform() == AdPlatform.mtg) {
                    adn = "MTG";
                } else if (lowestPricePlatform.getPlatform() == AdPlatform.gdt) {
                    adn = "YLH";
                }
                finalPrice = lowestPriceValue * 100;
                bidWinner = null;
            }
            // Each bidder that answered is reported once, with the same finalPrice and adn. When a
            // fixed level outbid them, bidWinner is null and every successful bidder is reported
            // as a loss.
            for (Iterator<Platform> iterator = biddingPlatforms.iterator(); iterator.hasNext(); ) {
                Platform item = iterator.next();
                if (resultStates.containsKey(item.posId)) {
                    if (resultStates.get(item.posId)) {
                        //返回顺价
                        if (item == bidWinner) {
                            item.bidResult = BidResultFactory.win(finalPrice, adn);
                            // The winner leaves biddingPlatforms and is placed into the
                            // hierarchies, so the following requestNextHierarchy can load it as a
                            // basePrice 2 entry.
                            iterator.remove();
                            //开始优先跑这个广告
                            rebuildHierarchies(bidWinner);
                        } else {
                            item.bidResult = BidResultFactory.loss(finalPrice, adn);
                        }
                    } else {
                        //返回失败
                        item.bidResult = BidResultFactory.failure(finalPrice, adn);
                    }
                    AdManager.getInstance().reportBidResult(posType, item);
                }
            }
        }
    }

    private void log(String text) {
    }

    private void startCycle() {
        cycleCount++;
        startBidding();
    }

    /**
     * Collects one bid answer. Answers after a timeout are reported at once as timeouts with price
     * 0 and are not stored. Otherwise the answer is stored by posId, and the last expected answer
     * settles the round straight away.
     */
    private synchronized void recordPlatformResult(Platform platform, boolean success) {
        if (timedOut) {
            platform.bidResult = BidResultFactory.timeout(0, "");
            AdManager.getInstance().reportBidResult(posType, platform);
            return;
        }
        resultStates.put(platform.posId, success);
        // Once every expected bidder has answered, the pending timeout is cancelled, and a
        // timeout that already started finds the round settled, so it is not settled twice.
        if (expectedIds.size() == resultStates.size() && timedOut == false) {
            handler.removeCallbacks(resultTask);
            // 全部返回 → 立即结算
            processBidResults();
            // 完成竞价处理
            requestNextHierarchy();
        }
    }

    private void addPendingId(String posId) {
        pendingIds.add(posId);
    }

    private boolean hasEnoughCache() {
        // Holds the posIds already counted, so a source that appears in several levels adds its
        // cache count only once.
        List<String> posIdCache = new ArrayList<>();
        int priceCacheCount = 0,otherCacheCount = 0;
        if (posInfo != null) {
            for (Iterator<List<Platform>> hierarchyIterator = posInfo.hierarchies.iterator(); hierarchyIterator.hasNext(); ) {
                List<Platform> platforms = hierarchyIterator.next();
                for (Iterator<Platform> iterator = platforms.iterator(); iterator.hasNext(); ) {
                    Platform entry = iterator.next();
                    boolean cached = false;
                    for (String posId : posIdCache) {
                        if (posId.equals(entry.posId)) {
                            cached = true;
                        }
                    }
                    if (!cached) {
                        posIdCache.add(entry.posId);
                        // On banners only csj entries count toward the cache totals.
                        if (posInfo.posType == PosType.banner.getType()) {
                            if (entry.type == AdPlatform.csj.getType()) {
                                if (entry.basePrice == 1 || entry.basePrice == 2) {
                                    // 固定 or 竞价
                                    priceCacheCount += AdManager.getInstance().getCacheCount(entry, posType);
                                } else {
                                    // 兜底
                                    otherCacheCount += AdManager.getInstance().getCacheCount(entry, posType);
                                }
                            }
                        } else {
                            if (entry.basePrice == 1 || entry.basePrice == 2) {
                                // 固定 or 竞价
                                priceCacheCount += AdManager.getInstance().getCacheCount(entry, posType);
                            } else {
                                // 兜底
                                otherCacheCount += AdManager.getInstance().getCacheCount(entry, posType);
                            }
                        }
                    }
                }
            }
        }
        // The counts are kept in fields because otherCount later limits loading of bottom entries.
        priceCount = priceCacheCount;
        otherCount = otherCacheCount;
        // Example with the defaults totalCacheCount 2 and minBidCount 1: 1 priced and 1 bottom ad
        // passes. 1 priced and 0 bottom fails. 0 priced and 3 bottom fails because no priced ad is
        // cached. A banner or feed placement needs only 1 priced ad.
        if (priceCacheCount >= minBidCount
                && (priceCacheCount + otherCacheCount) >= totalCacheCount) {
            return true;
        }
        return false;
    }

    /**
     * 自动补充
     */
    private void retryOrFinish() {
        // Ends a cycle. Batch state and the load timeout are cleared first, so a pending
        // timeoutTask cannot start another batch. Example with maxCycles 4: cycles 1 to 3 each
        // start a new cycle while the cache is short. After the fourth, cycleCount is 4 and the
        // method finishes without checking the cache.
        loadStates.clear();
        pendingIds.clear();
        handler.removeCallbacks(timeoutTask);
        if (cycleCount >= maxCycles) {
            notifyComplete();
        } else {
            if(hasEnoughCache()) {
                notifyComplete();
                return;
            }
            // Resetting singleIndex keeps loadNextBatch in tier mode for the new cycle.
            singleIndex = 0;
            exhausted = false;
            startCycle();
        }
    }

    /**
     * 所有广告都加载失败
     */
    private boolean allBidFailed() {
        // A successful load sets running to false, so any success in the batch makes this return
        // false.
        if (!running) {
            return false;
        }
        // True only when every pending id has answered and every answer is false; an empty batch
        // counts as all failed.
        if (pendingIds.size() == loadStates.size()) {
            int count = 0;
            for (Map.Entry<String, Boolean> entry : loadStates.entrySet()) {
                if (!entry.getValue()) {
                    count++;
                }
            }
            if (count == loadStates.size()) {
                return true;
            }
        }
        return false;
    }

    private void requestBids(List<Platform> platforms) {
        // 发起网络请求
        if (platforms.size() > 0) {
            running = true;
            // 启动超时任务，防止某个请求卡住
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, timeoutMillis);

            pendingIds.clear();
            loadStates.clear();
            for (Platform platform : platforms) {
                addPendingId(platform.posId);
            }
            for (Platform platform : platforms) {
                // Each load reports back to this controller and passes the entry's basePrice
                // along.
                AdManager.getInstance().loadAd(posType, platform,this, platform.basePrice);
            }
        }
    }

    //超时任务
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            synchronized (BiddingController.this) {
                // The timeout does nothing once a load has succeeded, which sets running to
                // false, or once every pending load has answered.
                if (running && loadStates.size() < pendingIds.size()) {
                    // 超时降级处理
                    loadNextBatch();
                }
            }
        }
    };

    /**
     * 根据竞价结果重新处理广告位顺序，现有广告位售卖，后面继续跟随兜底池
     */
    private void rebuildHierarchies(Platform bidWinner) {
        // Inserts the bid winner by price. The bid is divided by 100 and rounded to the level
        // scale, and the first level whose price is not above that value receives the winner. An
        // equal price puts the winner in front of that level's entries; a lower level price gets a
        // new level, holding only the winner, placed before it. Example with levels 50, 30, 10: a
        // bid of 3240 rounds to 32 and gives 50, [winner], 30, 10. A bid of 2960 rounds to 30 and
        // gives 50, [winner and the 30 level's entries], 10.
        List<List<Platform>> newHierarchies = new ArrayList<>();
        boolean canAdd = false;
        int lastIndex = 0;
        // The loop stops as soon as the winner is placed; lastIndex marks where the untouched
        // levels start.
        for (int i = 0; i < posInfo.hierarchies.size() && !canAdd; i++) {
            int price = posInfo.hierarchies.get(i).get(0).biddingPrice;
            if (Math.round(bidWinner.biddingPrice/100.0) == price) {
                List<Platform> newHLine = new ArrayList<>();
                newHLine.add(bidWinner);
                newHLine.addAll(posInfo.hierarchies.get(i));
                newHierarchies.add(newHLine);
                lastIndex = i + 1;
                canAdd = true;
            } else if (Math.round(bidWinner.biddingPrice/100.0) <= price) {
                newHierarchies.add(posInfo.hierarchies.get(i));
                lastIndex = i + 1;
            } else {
                //添加插入项
                List<Platform> newHLine = new ArrayList<>();
                newHLine.add(bidWinner);
                newHierarchies.add(newHLine);
                lastIndex = i;
                canAdd = true;
            }
        }
        // If the winner's price is below every level, the loop ends without placing it, lastIndex
        // equals the size, and the rebuilt list holds only the old levels.
        if (lastIndex < posInfo.hierarchies.size()) {
            //添加后续项
            newHierarchies.addAll(posInfo.hierarchies.subList(lastIndex, posInfo.hierarchies.size()));
        }
        posInfo.hierarchies = newHierarchies;
    }

    @Override
    public void restart() {
        // Starts another pass for this placement with a fresh cycle count and at most two cycles.
        // It is skipped for splash placements and when the cache already suffices; a null posInfo
        // does nothing.
        if (posInfo != null) {
            if (posInfo.posType == PosType.splash.getType()) {
                //开屏不主动触发
                return;
            }
            cycleCount = 0;
            maxCycles = 2;
            singleIndex = 0;
            exhausted = false;
            if(hasEnoughCache()) {
                return;
            }
            startCycle();
        }
    }

    private boolean containsPendingId(String posId) {
        for (String id : pendingIds) {
            if (posId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void onPlatformFailed(final Platform platform) {
        if (platform != null) {
            String posId = platform.posId;
            // A failure in sequential mode goes straight to the next default platform, without a
            // loadStates entry.
            if (platform.defaultStrategy) {
                // 顺序请求
                if (containsPendingId(posId)) {
                    // 开始下一批
                    loadNextBatch();
                }
            } else {
                // Only failures for the current batch count; stale answers from an earlier batch
                // are ignored.
                if (containsPendingId(posId)) {
                    loadStates.put(posId, false);
                    if (loadStates.size() == pendingIds.size()) {
                        // If the batch has a success, or the default list is exhausted,
                        // retryOrFinish closes the cycle after a further 2000 ms on the handler
                        // thread. A batch in which every load failed moves straight on to the next
                        // level through loadNextBatch.
                        if (!allBidFailed() || exhausted) {
                            handler.removeCallbacks(timeoutTask);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    retryOrFinish();
                                }
                            }, 2000);
                        } else {
                            // 全部请求失败则进行补充
                            loadNextBatch();
                        }
                    }
                }
            }
        }
    }

    /**
     * 按分层请求可加载的广告位
     */
    private void requestNextHierarchy() {
        try {
            // Loads the first level, in order, that has any eligible entry. Bidders are always
            // eligible, fixed-price entries while under their show limit, and bottom entries while
            // under both their show limit and the nonPriceCacheCount cap. The list is sent as soon
            // as one level adds to it, so it never mixes levels.
            List<Platform> platforms = new ArrayList<>();
            for (List<Platform> hierarchy : posInfo.hierarchies) {
                //依次加载顺价和兜底的
                for (Platform entry : hierarchy) {
                    if (entry.basePrice == 2) {
                        //竞价
                        platforms.add(entry);
                    } else {
                        if (entry.basePrice == 1) {
                            // 固价
                            if (entry.adShowCount < entry.limit) {
                                platforms.add(entry);
                            }
                        } else if (entry.basePrice == 0) {
                            // 兜底
                            if (otherCount < nonPriceCacheCount) {
                                if (entry.adShowCount < entry.limit) {
                                    if (posInfo.posType == PosType.banner.getType()) {
                                        if (entry.type == AdPlatform.gdt.getType() ||
                                                entry.type == AdPlatform.mtg.getType()) {
                                            if (entry.failCount <= 5) {
                                                platforms.add(entry);
                                            }
                                        } else {
                                            platforms.add(entry);
                                        }
                                    } else {
                                        platforms.add(entry);
                                    }
                                }
                            }
                        }
                    }
                }
                if (platforms.size() > 0) {
                    Message message = handler.obtainMessage();
                    message.what = MSG_LOAD;
                    message.obj = platforms;
                    handler.sendMessage(message);
                    // hierarchyIndex points past the level just sent, so a timeout or an
                    // all-failed batch makes loadNextBatch continue with the following level.
                    hierarchyIndex = posInfo.hierarchies.indexOf(hierarchy) + 1;
                    return;
                }
            }
            // With no eligible entry in any level, the cycle ends at once.
            retryOrFinish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onPlatformLoaded(final Platform platform, final boolean isCache) {
        if (platform != null) {
            String posId = platform.posId;
            // In sequential mode a cached result is accepted even if its id is no longer pending.
            // The listener gets the platform, and running is cleared so the pending timeout does
            // not move on to another platform.
            if (platform.defaultStrategy) {
                // 顺序请求
                if (isCache || containsPendingId(posId)) {
                    loadStates.put(platform.posId, true);
                    running = false;
                    if (listener!=null)
                        listener.onResult(platform);
                }
            } else {
                if (containsPendingId(posId)) {
                    // In tier mode a cached result, or a banner load from any source other than
                    // csj, is recorded as false. Only a fresh load counted as true clears running.
                    if (isCache) {
                        loadStates.put(posId, false);
                    } else {
                        if (this.posInfo.posType == PosType.banner.getType()
                                && platform.type != AdPlatform.csj.getType()) {
                            loadStates.put(posId, false);
                        } else {
                            loadStates.put(posId, true);
                            running = false;
                        }
                    }
                    // Once the batch is complete, the same rules as in onPlatformFailed apply. A
                    // recorded success makes allBidFailed false, so the cycle closes after the
                    // 2000 ms delay.
                    if (loadStates.size() == pendingIds.size()) {
                        if (!allBidFailed() || exhausted) {
                            handler.removeCallbacks(timeoutTask);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    retryOrFinish();
                                }
                            }, 2000);
                        } else {
                            // 全部请求失败则进行补充
                            loadNextBatch();
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts sequential mode by sending the first default platform on its own and setting
     * singleIndex to 1, which makes later loadNextBatch calls continue down the default list. An
     * empty default list sends nothing.
     */
    public void startLoading(BidResultListener listener) {
        this.listener = listener;
        singleIndex = 0;
        exhausted = false;
        List<Platform> platforms = AdManager.getInstance().getDefaultPlatforms(posType);
        if (platforms.size() > 0) {
            List<Platform> list = new ArrayList<>();
            list.add(platforms.get(singleIndex));
            Message message = handler.obtainMessage();
            message.what = MSG_LOAD;
            message.obj = list;
            handler.sendMessage(message);
            singleIndex++;
        }
    }
}
