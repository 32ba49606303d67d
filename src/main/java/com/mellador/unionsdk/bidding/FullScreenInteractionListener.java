package com.mellador.unionsdk.bidding;

import com.kwad.sdk.api.KsAdInteractionListener;

/**
 * Listens to a shown full screen video ad. When it is closed, its position is refilled.
 */
class FullScreenInteractionListener implements KsAdInteractionListener {
    final FullScreenVideoLoadListener loadListener;

    FullScreenInteractionListener(FullScreenVideoLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void onPageDismiss() {
        // The field is read when the page is dismissed. A null listener makes the dismiss do
        // nothing.
        if (loadListener.bidStateListener != null) {
            loadListener.bidStateListener.restart();
        }
    }
}
