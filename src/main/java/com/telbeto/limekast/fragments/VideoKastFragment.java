package com.telbeto.limekast.fragments;

/**
 * Kast page of a video kast (category 3). KastFragment's setupThumbPlayer already shows the
 * video's still and plays it in the thumbnail player, so this page adds nothing.
 */
public class VideoKastFragment extends KastFragment {
}
