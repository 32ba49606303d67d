// Stand-in for the Kuaishou ad SDK, which no registry serves: the entry point to its load manager.
package com.kwad.sdk.api;

public class KsAdSDK {
    private static final KsLoadManager loadManager = new KsLoadManager();

    public static KsLoadManager getLoadManager() {
        return loadManager;
    }
}
