/*
 * Holds one ad unit's config and run state: type picks the network, posId keys AdManager's loads
 * and cache, and AdManager.reportBidResult reads bidResult.
 */
package com.mellador.unionsdk.model;

import com.mellador.unionsdk.bidding.AdTypes.AdPlatform;
import com.mellador.unionsdk.bidding.BidResultFactory.BidResult;

/**
 * One ad unit of one ad network.
 */
public class Platform {
    public String posId;
    public String posName;
    // 2 bidding, 1 fixed price, 0 fallback
    public int basePrice;
    public int biddingPrice;
    public int adPlatform;
    // the AdPlatform type
    public int type;
    public int adShowCount;
    public int limit;
    public int failCount;
    public boolean defaultStrategy;
    public BidResult bidResult;

    /**
     * Maps type back to its AdPlatform by linear search; an unknown type, such as 0 on a new
     * Platform, gives null.
     */
    public AdPlatform getPlatform() {
        for (AdPlatform platform : AdPlatform.values()) {
            if (platform.getType() == type) {
                return platform;
            }
        }
        return null;
    }
}
