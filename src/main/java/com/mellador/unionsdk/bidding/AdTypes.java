package com.mellador.unionsdk.bidding;

/**
 * Ids of ad position types and ad networks, as the config and the code compare them.
 */
public class AdTypes {
    public enum PosType {
        /**
         * The config stores these numbers. The names show up in analytics text and getPosName, so
         * renaming a constant changes reported text.
         */
        splash(1), banner(2), feed(3), interstitial(4), rewardVideo(5), fullScreenVideo(6);

        private final int type;

        PosType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public enum AdPlatform {
        csj(1), gdt(2), mtg(3), ks(4);

        private final int type;

        AdPlatform(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
