/*
 * Plain fields for one plot's x positions, maximum altitude and dates.
 */
package com.welbelia.sunfacts;

class PathPlotResults {
	int culminationX;
	double maxAltitude;
	int riseX;
	int setX;
	int eastX;
	int westX;
	long eastDate;
	long westDate;
}
