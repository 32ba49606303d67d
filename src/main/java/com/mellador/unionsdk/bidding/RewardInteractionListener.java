package com.mellador.unionsdk.bidding;

import com.kwad.sdk.api.KsAdInteractionListener;

/**
 * Listens to a shown reward video ad. When it is closed, its position is refilled.
 */
class RewardInteractionListener implements KsAdInteractionListener {
    final RewardVideoLoadListener loadListener;

    RewardInteractionListener(RewardVideoLoadListener loadListener) {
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
