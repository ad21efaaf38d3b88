/*
 * Single callback that hands the tapped item of type T to its listener.
 */
package com.galnodor.ui.adapter;

/** Told when the user taps an item of a list. */
public interface ServiceSelectionListener<T> {
    void onServiceSelected(T item);
}
