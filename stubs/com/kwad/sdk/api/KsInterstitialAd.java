// Stand-in for the Kuaishou ad SDK, which no registry serves: one loaded ad, kept until it is shown.
package com.kwad.sdk.api;

public class KsInterstitialAd {
    private KsAdInteractionListener interactionListener;

    public void setAdInteractionListener(KsAdInteractionListener listener) {
        this.interactionListener = listener;
    }
}
