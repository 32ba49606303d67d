/*
 * Builds BidResult records tagged with one of four outcome strings (win, loss, failure or
 * timeout), each carrying a price and an adn; AdManager.reportBidResult logs all three fields.
 */
package com.mellador.unionsdk.bidding;

/**
 * Makes the bid result kept in Platform.bidResult and reported after a bid round.
 */
public class BidResultFactory {
    public static class BidResult {
        public String outcome;
        public int price;
        public String adn;
    }

    public static BidResult win(int price, String adn) {
        return create("win", price, adn);
    }

    public static BidResult loss(int price, String adn) {
        return create("loss", price, adn);
    }

    public static BidResult failure(int price, String adn) {
        return create("failure", price, adn);
    }

    public static BidResult timeout(int price, String adn) {
        return create("timeout", price, adn);
    }

    /**
     * Each call returns a fresh object, so results kept on different Platforms never share state.
     */
    private static BidResult create(String outcome, int price, String adn) {
        BidResult result = new BidResult();
        result.outcome = outcome;
        result.price = price;
        result.adn = adn;
        return result;
    }
}
