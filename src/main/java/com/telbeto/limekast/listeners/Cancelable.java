package com.telbeto.limekast.listeners;

/**
 * A running media transfer that the user can stop.
 */
public interface Cancelable {
    void cancelTransfer();
}
