/*
 * Holds combined moon and sun results; the phase index and percentage are package-private, unlike
 * the other fields.
 */
package com.welbelia.sunfacts.model;

public class CalcResult {
    public double moonAge;
    public String moonrise;
    public String moonset;
    public boolean moonriseBeforeMoonset;
    public String sunrise;
    public String sunset;
    int moonphaseIdx;
    double moonPercentage;
}
