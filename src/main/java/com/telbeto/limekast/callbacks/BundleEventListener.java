package com.telbeto.limekast.callbacks;

import android.os.Bundle;

/**
 * Receives named events with an optional Bundle from views and media tasks, for example
 * "ANY.MEDIA_DOWNLOADED" when a player's media has finished downloading.
 */
public interface BundleEventListener {
    void onEvent(String event, Bundle data);
}
