package com.telbeto.limekast.listeners;

/**
 * Implemented by a kast page; called when the host's edit action is pressed for it.
 */
public interface KastEditListener {
    void onActionClicked();
}
