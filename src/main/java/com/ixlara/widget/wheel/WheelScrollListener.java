package com.ixlara.widget.wheel;

/**
 * Told when a WheelView comes to rest on an item after the user moved it.
 */
public interface WheelScrollListener {
    void onScrollingFinished();
}
