package com.telbeto.limekast.fragments;

/**
 * Kast page of an image kast (category 2). KastFragment's setupThumbPlayer already shows the
 * image in the thumbnail player (and downloads it on request), so this page adds nothing.
 */
public class ImageKastFragment extends KastFragment {
}
