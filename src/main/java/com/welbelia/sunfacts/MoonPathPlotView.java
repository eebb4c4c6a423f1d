/*
 * Draws the moon's altitude over one local day as a curve, one canvas column per slice of the day,
 * on top of what PathPlotView draws. It takes the time, position, coordinates and marker bitmap
 * stored by plotPath, and the selected date, place and rise, set and noon data from mData. While
 * tracing the curve it fills the inherited mPath per column and finds the columns of moonrise,
 * moonset, the noon direction, east and west for the labels and tick marks. It stores the drawn
 * bitmap's corner in mLastX and mLastY, which onTouchEvent uses to hit-test drags.
 */
package com.welbelia.sunfacts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.welbelia.lunasolcallibrary.CelestialObjectPosition;
import com.welbelia.sunfacts.logging.FileLog;

import java.text.DateFormat;
import java.util.Calendar;

public class MoonPathPlotView extends PathPlotView {
	public MoonPathPlotView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (SunFactsApp.DO_LOG) {
			FileLog.i("SunFacts", "onDraw()");
		}

		super.onDraw(canvas);

		// plotPath has not run yet, so there is no time or position to plot.
		if (mCurrentTimeUTC == null)
			return;

		double curHour = mCurrentTimeUTC.get(Calendar.HOUR_OF_DAY) + mCurrentTimeUTC.get(Calendar.MINUTE) / 60. + mCurrentTimeUTC.get(Calendar.SECOND) / 3600.;

		// The selected date is cloned so that moving it to the place's local midnight does not
		// change the model's calendar.
		Calendar currentDate = (Calendar) mData.getCurrentDate().clone();
		currentDate.setTimeZone(mData.getPlace().getTimezone());
		currentDate.set(Calendar.HOUR_OF_DAY, 0);
		currentDate.set(Calendar.MINUTE, 0);
		currentDate.set(Calendar.SECOND, 0);

		Calendar date = mData.selected2utcTz(currentDate);
		double culminationUTC = date.get(Calendar.HOUR_OF_DAY) + date.get(Calendar.MINUTE) / 60. + date.get(Calendar.SECOND) / 3600.;

		// If the current time falls on another day of month than date, 24 h is added: with date at
		// 22:00 and the current time at 01:00 next day, curHour becomes 25 and the difference is 3
		// h.
		if (mCurrentTimeUTC.get(Calendar.DAY_OF_MONTH) != date.get(Calendar.DAY_OF_MONTH))
			curHour += 24;

		// The variable is reused to hold the seconds from date to now, for example 3 h gives 10800
		// s, which later places the bitmap.
		culminationUTC = (curHour - culminationUTC) * 3600.;

		int plotBorder = scale(30);

		double secondsPerPixel = 86400.0 / (double) mCanvasWidth;

		double yZero = (mCanvasHeight - plotBorder) + 1;
		// Pixels per degree: an altitude equal to the maximum sun altitude lands at y = scale(10)
		// + 1, so the moon shares the sun plot's vertical scale.
		double kPlot = (mCanvasHeight - plotBorder - scale(10)) / mData.getMaxSunAltitude();

		double from = 0;
		// With a width of 1000, northern columns run 0 to 999, and southern ones run 1000 down to
		// 1, so column 1000 falls outside mPath.
		double to = mCanvasWidth - from + 0.5;

		Calendar iterationTime = (Calendar) date.clone();

		mPolyline.reset();

		float positionOfRise = -1;
		float positionOfSet = -1;
		float positionOfNoon = -1;
		float positionOfEast = -1;
		float positionOfWest = -1;
		// Noon, east and west are each only marked when the azimuth of some column comes within
		// 10, 2 or 2 degrees of the target; otherwise the position stays -1 and the marker is
		// skipped.
		float currentMinimumToNoon = 10;
		float currentMinimumToEast = 2;
		float currentMinimumToWest = 2;
		int stepping, last;
		boolean northernHemisphere = mData.northernHemisphere();
		// the plot runs left to right on the northern hemisphere and right to left on the southern one
		if (northernHemisphere) {
			stepping = 1;
			last = (int) to;
			from = (int) from;
		} else {
			stepping = -1;
			last = (int) from;
			from = (int) to;
		}

		double dayMaximum = 0.0;
		float lastAltitude = -1;
		boolean firstEntryInPath = true;

		for (int xPos = (int) from; northernHemisphere ? xPos < last : xPos > last; xPos += stepping) {
			CelestialObjectPosition sp = mCelestialCalculator.calcMoonCelestialObjectPosition(iterationTime, mLatitude, mLongitude);

			// The first column has no previous altitude to compare with.
			if (xPos != from) {
				// A negative product means the altitude changed sign between two columns; the
				// crossing is drawn on the baseline as a rise if it went up, else as a set.
				if (lastAltitude * sp.altitude < 0) {
					if (lastAltitude < sp.altitude)
						positionOfRise = xPos;
					else
						positionOfSet = xPos;

					if (firstEntryInPath) {
						mPolyline.moveTo(xPos, (float) yZero);
						firstEntryInPath = false;
					} else {
						mPolyline.lineTo(xPos, (float) yZero);
					}
					// The bounds check skips column mCanvasWidth, which is only reached on the
					// southern hemisphere.
					if (xPos >= 0 && xPos < mPath.length)
						mPath[xPos] = (float) yZero;
				}
			}

			// Columns below the horizon add no point, so the path jumps along the baseline from
			// the set point to the next rise point.
			if (sp.altitude >= 0) {
				double yPos = yZero - (kPlot * sp.altitude);
				if (firstEntryInPath) {
					mPolyline.moveTo(xPos, (float) yPos);
					firstEntryInPath = false;
				} else {
					mPolyline.lineTo(xPos, (float) yPos);
				}
				if (xPos >= 0 && xPos < mPath.length)
					mPath[xPos] = (float) yPos;
			}

			lastAltitude = (float) sp.altitude;

			// The noon column is the one whose azimuth lies closest to 180 on the northern
			// hemisphere or 360 on the southern one.
			double toNoon = Math.abs(sp.azimuth - (northernHemisphere ? 180 : 360));
			if (toNoon < currentMinimumToNoon) {
				positionOfNoon = xPos;
				currentMinimumToNoon = (float) toNoon;
			}

			float toEast = (float) Math.abs(sp.azimuth - 90);
			if (toEast < currentMinimumToEast) {
				positionOfEast = xPos;
				currentMinimumToEast = toEast;
			}

			float toWest = (float) Math.abs(sp.azimuth - 270);
			if (toWest < currentMinimumToWest) {
				positionOfWest = xPos;
				currentMinimumToWest = toWest;
			}

			if (sp.altitude > dayMaximum)
				dayMaximum = sp.altitude;

			// The step is taken in milliseconds, so the columns cover the full day of the scale used
			// for the bitmap (at 1000 px, 86.4 s per column).
			iterationTime.add(Calendar.MILLISECOND, (int) (secondsPerPixel * 1000));
		}
		// dayMaximum starts at 0, so a moon that never rises puts this mark on the plot's base.
		int yNoonMark = mCanvasHeight - plotBorder - (int) (dayMaximum * kPlot);

		if (mData.isMoonNoonValid()) {
			// Passing the canvas width as the centre makes drawString push the altitude text flush
			// against the right edge.
			drawString(canvas, mData.getMoonnoonAltitude(), mCanvasWidth, yNoonMark, mDegreesLabelPaint);
			canvas.drawLine(positionOfNoon, yNoonMark, mCanvasWidth - 1, yNoonMark, mLineMarkerPaint);
		}
		canvas.drawLine(0, (int) yZero, mCanvasWidth, (int) yZero, mPlotPaint);

		// East, west and the noon direction are written scale(14) below the baseline, and the time
		// labels below them at scale(26).
		final int positionOfTextMarkers = (int) yZero + scale(14);

		if (positionOfEast != -1) {
			canvas.drawLine(positionOfEast, (int) (yZero - 5), positionOfEast, (int) (yZero + 5), mPlotPaint);
			drawMarker(canvas, R.string.east, (int) positionOfEast, positionOfTextMarkers, mTextMarkerPaint);
		}

		if (positionOfNoon != -1) {
			int directionId = northernHemisphere ? R.string.south : R.string.north;
			drawMarker(canvas, directionId, (int) positionOfNoon, positionOfTextMarkers, mTextMarkerPaint);
		}

		if (positionOfWest != -1) {
			canvas.drawLine(positionOfWest, (int) (yZero - 5), positionOfWest, (int) (yZero + 5), mPlotPaint);
			drawMarker(canvas, R.string.west, (int) positionOfWest, positionOfTextMarkers, mTextMarkerPaint);
		}

		DateFormat df = android.text.format.DateFormat.getTimeFormat(mContext);
		df.setTimeZone(mData.getPlace().getTimezone());

		final int yPosTimeMarker = (int) (yZero + scale(26));
		float widthOfRiseString = 0;
		float widthOfSetString = 0;

		if (mData.isMoonriseValid()) {
			String time = df.format(mData.getMoonrise().getTime());
			widthOfRiseString = mTimeLabelPaint.measureText(time);
			drawString(canvas, time, (int) positionOfRise, yPosTimeMarker, mTimeLabelPaint);
		}

		if (mData.isMoonsetValid()) {
			String time = df.format(mData.getMoonset().getTime());
			widthOfSetString = mTimeLabelPaint.measureText(time);
			drawString(canvas, time, (int) positionOfSet, yPosTimeMarker, mTimeLabelPaint);
		}

		if (mData.isMoonNoonValid()) {
			String noon = df.format(mData.getMoonNoon().getTime());
			float widthOfNoonString = mTimeLabelPaint.measureText(noon);

			// Each label spans half its measured width on either side of its column, as drawString
			// centres it.
			double posRiseStart = positionOfRise - widthOfRiseString / 2.;
			double posRiseEnd = positionOfRise + widthOfRiseString / 2.;
			double posNoonStart = positionOfNoon - widthOfNoonString / 2.;
			double posNoonEnd = positionOfNoon + widthOfNoonString / 2.;
			double posSetStart = positionOfSet - widthOfSetString / 2.;
			double posSetEnd = positionOfSet + widthOfSetString / 2.;

			// move the noon label to the top if it overlaps the rise or set label
			int yNoonPos = yPosTimeMarker;
			// The noon label overlaps a label when each starts before the other ends, on either side.
			if ((posRiseStart <= posNoonEnd && posRiseEnd >= posNoonStart) || (posSetStart <= posNoonEnd && posSetEnd >= posNoonStart))
				yNoonPos = scale(25);

			if (SunFactsApp.DO_LOG) {
				FileLog.i("SunFacts", "posNoonStart: " + posNoonStart);
				FileLog.i("SunFacts", "posNoonEnd: " + posNoonEnd);
				FileLog.i("SunFacts", "posSetStart: " + posSetStart);
				FileLog.i("SunFacts", "posSetEnd: " + posSetEnd);
			}

			drawString(canvas, noon, (int) positionOfNoon, yNoonPos, mTimeLabelPaint);
		}

		canvas.drawPath(mPolyline, mPlotPaint);

		float lastX;

		if (mData.northernHemisphere())
			lastX = (float) (from + ((culminationUTC / secondsPerPixel) - mBitmap.getWidth() / 2.));
		else
			lastX = (float) (from - ((culminationUTC / secondsPerPixel) + mBitmap.getWidth() / 2.));

		float lastY = (float) (yZero - (mPos.altitude * kPlot) - mBitmap.getHeight() / 2.);

		// The bitmap is only drawn while its top lies less than 10 px below the baseline.
		if (lastY < yZero + 10)
			canvas.drawBitmap(mBitmap, lastX, lastY, mPlotPaint);

		// The corner is kept even when the bitmap is not drawn.
		mLastX = lastX;
		mLastY = lastY;
	}
}
