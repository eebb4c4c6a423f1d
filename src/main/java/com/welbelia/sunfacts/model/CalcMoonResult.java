/*
 * Holds one moon calculation: the age is numeric, and every other value is kept as text.
 */
package com.welbelia.sunfacts.model;

public class CalcMoonResult {
    public double age;
    public String visibilityAge;
    public String phase;
    public String moonrise;
    public String moonriseAzimuth;
    public String moonset;
    public String moonsetAzimuth;
}
