package com.mellador.unionsdk.bidding;

import com.kwad.sdk.api.KsAdInteractionListener;

/**
 * Listens to a shown interstitial ad. When it is closed, its position is refilled.
 */
class InterstitialInteractionListener implements KsAdInteractionListener {
    final InterstitialLoadListener loadListener;

    InterstitialInteractionListener(InterstitialLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void onPageDismiss() {
        // The field is read at dismiss time, not at construction. A null listener means no refill.
        if (loadListener.bidStateListener != null) {
            loadListener.bidStateListener.restart();
        }
    }
}
