package com.telbeto.limekast.listeners;

import android.support.v4.app.Fragment;

/**
 * Implemented by the screen hosting the kast pages: told which page is on screen and whether its
 * edit button applies.
 */
public interface KastChangeListener {
    void onKastFragmentVisible(Fragment fragment);

    void showEditButton(boolean visible);
}
