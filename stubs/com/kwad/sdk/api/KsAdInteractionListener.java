// Stand-in for the Kuaishou ad SDK, which no registry serves: what a shown ad tells its app.
package com.kwad.sdk.api;

public interface KsAdInteractionListener {
    void onPageDismiss();
}
