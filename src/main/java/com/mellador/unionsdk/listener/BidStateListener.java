package com.mellador.unionsdk.listener;

import com.mellador.unionsdk.model.Platform;

/**
 * Told how each platform's load or bid ended, and asked to refill a position.
 */
public interface BidStateListener {
    void onPlatformLoaded(Platform platform, boolean isCache);

    /**
     * May arrive on the main thread after the load call has already returned.
     */
    void onPlatformFailed(Platform platform);

    void restart();
}
