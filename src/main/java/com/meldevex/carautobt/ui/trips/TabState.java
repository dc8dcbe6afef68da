/*
 * One static, process-wide value that any screen can read or set.
 */
package com.meldevex.carautobt.ui.trips;

/**
 * The page of TripsTabbedActivity that is in front, counted from 1.
 */
public class TabState {
    public static int currentPage = 1;
}
