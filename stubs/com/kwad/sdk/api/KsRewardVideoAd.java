// Stand-in for the Kuaishou ad SDK, which no registry serves: one loaded ad, kept until it is shown.
package com.kwad.sdk.api;

public class KsRewardVideoAd {
    private KsAdInteractionListener interactionListener;

    public void setRewardAdInteractionListener(KsAdInteractionListener listener) {
        this.interactionListener = listener;
    }
}
