package com.telbeto.limekast.models;

/**
 * A request from the media thumbnail player to its kast page: action 1 aborts the running
 * download, any other value (re)starts it.
 */
public class KastEvent {
    public int action;
}
