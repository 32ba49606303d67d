package com.mellador.unionsdk.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ad config of the game.
 */
public class Game {
    // default platforms, tried one by one, by PosType type
    public Map<Integer, List<Platform>> defaultPlatforms = new HashMap<>();

    /**
     * One ad position with its price tiers.
     */
    public static class PosInfo {
        public int posType;
        public String posName;
        public int totalCacheCount;
        public int nonPriceCacheCount;
        /**
         * Tiers in order, the first tried first. It must stay mutable: the tests show bidding
         * merging a winner into it.
         */
        public List<List<Platform>> hierarchies = new ArrayList<>();
    }
}
