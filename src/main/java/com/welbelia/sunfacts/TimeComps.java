/*
 * Plain holder for hours, minutes and seconds as public fields.
 */
package com.welbelia.sunfacts;

public class TimeComps
{
	public int hours;
	public int minutes;
	public int seconds;
}
