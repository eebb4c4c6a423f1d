/*
 * Holds one sun calculation's times, day length, noon altitude and azimuths, all as text.
 */
package com.welbelia.sunfacts.model;

public class CalcSunResult {
    public String sunrise;
    public String noon;
    public String sunset;
    public String dayLength;
    public String noonAltitude;
    public String sunriseAzimuth;
    public String sunsetAzimuth;
}
