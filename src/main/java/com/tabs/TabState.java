package com.tabs;

/**
 * A browser tab's saved state.
 */
public class TabState {
}
