package com.welbelia.sunfacts.model;

/**
 * One month header: zero-based month, year and starting row.
 */
public class MonthViewSection {
    public int month;
    public int year;
    public int startItemIdx;
}
