package com.telbeto.limekast.fragments;

/**
 * Kast page of a text kast (category 1; also the page of any kast without a category of its own).
 * KastFragment shows everything such a kast has, including an audio or document attachment in the
 * thumbnail player, so this page adds nothing.
 */
public class TextKastFragment extends KastFragment {
}
