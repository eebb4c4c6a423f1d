package com.welbelia.sunfacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;

import com.welbelia.lunasolcallibrary.CelestialObjectPosition;
import com.welbelia.lunasolcallibrary.CelestialObjectRiseSet;
import com.welbelia.lunasolcallibrary.CelestialSeasons;
import com.welbelia.sunfacts.model.Convert;
import com.welbelia.sunfacts.model.Place;
import com.welbelia.sunfacts.model.TimeFormatter;

import java.text.DateFormat;
import java.util.Calendar;

// Class that draws a view element for showing the Sun's path.
// The x axis is the current day, the y axis is the altitude.
//
public class SunPathPlotView extends PathPlotView
{
	// Sun path polylines of the June and December solstices.
	private Path mSummerSolsticePolyline = new Path();
	private Path mWinterSolsticePolyline = new Path();

	// Creates a new sun path plot view
	//
	// @param context
	// 			     the context
	// @param attrs
	// 			     the view attributes
	public SunPathPlotView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	// Calculate the summer solstice/winter solstice polyline.
	// Only plotted for locations outside the tropics.
	//
	// @param polyline
	//			the polyline to draw
	// @param solsticeDate
	//			the solstice date with UTC timezone
	// @param latitude
	//			the latitude
	// @param longitude
	//			the longitude
	// @param south
	//			true, if the sun is on the south side
	//
    private void PlotSolsticePath(Path polyline, Calendar solsticeDate, double latitude, double longitude, boolean south)
	{
		// Calculate the suns rise & set times of the solstice.
		CelestialObjectRiseSet sunRiseSet = mCelestialCalculator.calcSunRiseSet(solsticeDate, latitude, longitude);

		polyline.reset();

		// One day (86400 seconds) is spread over the canvas width,
		// starting at local midnight.

		boolean firstPoint = true;
		int lastX = 0;
		float lastY = 0;

		if (sunRiseSet.type != CelestialObjectRiseSet.RiseSetType.AllDayBelowHorizon)
		{
			if ((latitude < 23.5) && (latitude > -23.5))
			{
				// Do not handle locations between the tropics.
				return;
			}

			double currentTimeUTCInMinutes = TimeFormatter.getUTCDiff(mData.getPlace(), mCurrentTimeUTC) * 60;

			Calendar fixedSunrise = mData.convert2Calendar(solsticeDate, sunRiseSet.rise);
			Calendar fixedSunset = mData.convert2Calendar(solsticeDate, sunRiseSet.set);

			Helpers.DumpDate("Solstice Sunrise:", fixedSunrise);
			Helpers.DumpDate("Solstice Sunset :", fixedSunset);
			Helpers.DumpDate("solsticeDate:", solsticeDate);

			// Calculate local midnight of the solstice day in UTC.
			Calendar tempCal1 = (Calendar)solsticeDate.clone();
			tempCal1.set(Calendar.HOUR_OF_DAY, 0);
			tempCal1.set(Calendar.MINUTE, 0);
			tempCal1.set(Calendar.SECOND, 0);
			tempCal1.add(Calendar.MINUTE, (int)currentTimeUTCInMinutes * -1);
			Calendar startCalUTC = (Calendar)tempCal1.clone();
			Helpers.DumpDate("local midnight in UTC:", startCalUTC);

			int secondsPerPixel = (int)(86400.0 / (double)mCanvasWidth);
			int bottomMargin = scale(30);
			int bottomLine = (mCanvasHeight - bottomMargin + 1);
			double maxAltitude = mData.getMaxSunAltitude();
			int plotHeight = mCanvasHeight - bottomMargin - scale(25);
			double stepsPerDegree = (double)plotHeight / maxAltitude;

			for (int x = 0; x < mCanvasWidth; x++)
			{
				// Calculate position of sun.
				int xpos = x;
				if (south == false)
				{
					xpos = mCanvasWidth - x;
				}

				CelestialObjectPosition sunPos = mCelestialCalculator.calcSunCelestialObjectPosition(startCalUTC, latitude, longitude);
				double nextPathAltitude = sunPos.altitude;

				if (nextPathAltitude >= 0)
				{
					// Convert to screen coordinate system.
					int valToDraw = (int)(nextPathAltitude * stepsPerDegree + 0.5);

					// Transform to cartesian coordinate system (0 is bottom).
					valToDraw = bottomLine - valToDraw;

					if (firstPoint == true)
					{
						polyline.moveTo(xpos, valToDraw);
						firstPoint = false;

					}
					else
					{
						polyline.lineTo(xpos, valToDraw);
					}

					lastX = xpos;
					lastY = valToDraw;
				}

				// Move one pixel forward.
				startCalUTC.add(Calendar.SECOND, secondsPerPixel);
			}

			polyline.setLastPoint(lastX, lastY);
		}
	}

	// Finds the dates to the west/east direction.
	// The whole day is sampled, starting at local midnight.
	//
	// @param latitude
	//			the latitude
	// @param longitude
	//			the longitude
	// @param inputDate
	//			the date
	//
	private Calendar[] calcEastAndWestDates(double latitude, double longitude, Calendar inputDate)
	{
		// Get start date and convert to UTC.
		Calendar startDate1 = mData.local2selectedTz(inputDate);
		startDate1.set(Calendar.HOUR_OF_DAY, 0);
		startDate1.set(Calendar.MINUTE, 0);
		startDate1.set(Calendar.SECOND, 0);
		Calendar startDateUTC = mData.selected2utcTz(startDate1);

		// Start conditions.
		double deltaEast = 1;
		double deltaWest = 1;
		long dateWest = 0;
		long dateEast = 0;

		// Sample the whole day today.
		int steps = 2* 1440;  // in half minutes

		for (int offset = 0; offset < steps; offset++)
        {
            // Calculate the position of the sun.
			CelestialObjectPosition sampleCurPos = mCelestialCalculator.calcSunCelestialObjectPosition(startDateUTC, latitude, longitude);

			// Check for the offsets and store the date with smallest difference.
			double delta = sampleCurPos.azimuth - 90.0;
			double azimuthDelta = Math.abs(delta);
			if (azimuthDelta < deltaEast)
			{
				deltaEast = azimuthDelta;
				dateEast = startDateUTC.getTimeInMillis();
			}

			// Same for the west direction.
			delta = sampleCurPos.azimuth - 270.0;
			azimuthDelta = Math.abs(delta);
			if (azimuthDelta < deltaWest)
			{
				deltaWest = azimuthDelta;
				dateWest = startDateUTC.getTimeInMillis();
			}

            // Sample every 30 secs.
        	startDateUTC.add(Calendar.SECOND, 30);
        }

        Calendar values[] = new Calendar[2];

        if (dateEast != 0)
    	{
    		Calendar east = Calendar.getInstance();
    		east.setTimeInMillis(dateEast);
    		values[0] = east;
    	}
        else
    	{
    		values[0] = null;
    	}

        if (dateWest != 0)
    	{
    		Calendar west = Calendar.getInstance();
    		west.setTimeInMillis(dateWest);
    		values[1] = west;
    	}
        else
    	{
    		values[1] = null;
    	}

        return values;
	}

    // Draw the vertical markers.
	//
	// @param c
	//			the canvas to draw graphics into
	// @param startDateUTC
	//			the start date in UTC
	// @param south
	//			true, if the sun is at the south side
	// @param secondsPerPixel
	//			the seconds per pixel (step size)
	// @param sunRiseXPos
	//			the sunrise x posoition in pixel
	// @param sunSetPos
	//			the sunset x position in pixel
	// @param sunnoonPos
	//			the sunnoon x position in pixel
	// @param startPix
	//			the x axis starting pixel for drawing
	// @param stepsPerDegree
	//			the steps (pixel) per degree
	// @param bottomMargin
	//			the bottom margin
	// @param maxAltitude
	//			the maximum altitude
	//
	private void drawMarkers(Canvas c, Calendar startDateUTC, boolean south, double secondsPerPixel, int sunRiseXPos,
			int sunSetPos, int sunnoonPos, double startPix, double stepsPerDegree, int bottomMargin, double maxAltitude)
	{
		// Calculate the x positions of the east and west dates.

		double eastXPos = -1;
		double westXPos = -1;
		Calendar eastDate = null;
		Calendar westDate = null;

		Calendar dates[] = calcEastAndWestDates(mLatitude, mLongitude, mCurrentTimeUTC);
		if ((dates != null) && (dates.length == 2))
		{
			eastDate = dates[0];
			westDate = dates[1];

			if (eastDate != null)
			{
				eastXPos = (eastDate.getTimeInMillis() - startDateUTC.getTimeInMillis()) / 1000.0;
				eastXPos /= secondsPerPixel;
				if (south == false)
				{
					eastXPos = mCanvasWidth - eastXPos;
				}
			}
			else
			{
				eastXPos = -1;
			}
			if (westDate != null)
			{
				westXPos = (westDate.getTimeInMillis() - startDateUTC.getTimeInMillis()) / 1000.0;
				westXPos /= secondsPerPixel;
				if (south == false)
				{
					westXPos = mCanvasWidth - westXPos;
				}
			}
			else
			{
				westXPos =  -1;

			}
		}

		// Draw vertical marker
		int lineBottomMargin = scale(25);

		if (mData.isSunriseValid() == true)
		{
			// Draw sunrise
			c.drawLine(sunRiseXPos, (int)(startPix + 20), sunRiseXPos, lineBottomMargin - 20, mLineMarkerPaint);
		}

		if (mData.isSunsetValid() == true)
		{
			// Draw sunset
			c.drawLine(sunSetPos, (int)(startPix + 20), sunSetPos, lineBottomMargin - 20, mLineMarkerPaint);
		}

		if (mData.isSunNoonValid() == true)
		{
			// Draw sunnoon
			c.drawLine(sunnoonPos, (int)(startPix - 5), sunnoonPos, lineBottomMargin - 20, mLineMarkerPaint);

			String noonAltitude = mData.getSunnoonAltitude();
			int noonAltitudeY = mCanvasHeight - bottomMargin - (int)(stepsPerDegree * maxAltitude);

			// Draw the noon altitude label.
	    	drawString(c, noonAltitude, mCanvasWidth, noonAltitudeY, mDegreesLabelPaint);

			// Draw a horizontal line at the noon altitude.
			c.drawLine(0, noonAltitudeY, mCanvasWidth - 1, noonAltitudeY, mLineMarkerPaint);
		}

		// Setup time format of timezone of current place.
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
		timeFormat.setTimeZone(mData.getPlace().getTimezone());

		int textMarkerY = (int)startPix + scale(14);
		int timeMarkerY =  (int)startPix - scale(8);

		c.drawLine(0, (int)startPix, mCanvasWidth, (int)startPix, mPlotPaint);

		if (eastXPos != -1)
	    {
			c.drawLine((float)eastXPos, (int)(startPix - 5), (float)eastXPos, (int)(startPix + 5), mPlotPaint);
	    	drawMarker(c, R.string.east, (int)eastXPos, textMarkerY, mTextMarkerPaint);
	    	drawMarker(c, timeFormat.format(eastDate.getTime()), (int)eastXPos, timeMarkerY, mTimeLabelPaint);
	    }
		c.drawLine(sunnoonPos, (int)(startPix - 5), sunnoonPos, (int)(startPix + 5), mPlotPaint);
		drawMarker(c, south ? R.string.south : R.string.north, sunnoonPos, textMarkerY, mTextMarkerPaint);
		if (westXPos != -1)
	    {
			c.drawLine((float)westXPos, (int)(startPix - 5), (float)westXPos, (int)(startPix + 5), mPlotPaint);
	    	drawMarker(c, R.string.west, (int)westXPos, textMarkerY, mTextMarkerPaint);
	    	drawMarker(c, timeFormat.format(westDate.getTime()), (int)westXPos, timeMarkerY, mTimeLabelPaint);
	    }
		if (mData.isSunriseValid() == true)
		{
			String sunriseAzimuth = mData.getSunriseAzimuth();
			drawString(c, sunriseAzimuth, sunRiseXPos,  (int)(startPix + scale(26)), mDegreesLabelPaint);

			String timeStr = timeFormat.format(mData.getSunrise().getTime());
			drawString(c, timeStr, sunRiseXPos,  scale(10), mTimeLabelPaint);
		}
		if (mData.isSunsetValid() == true)
		{
			String sunsetAzimuth = mData.getSunsetAzimuth();
			drawString(c, sunsetAzimuth, sunSetPos,  (int)(startPix + scale(26)), mDegreesLabelPaint);

			String timeStr = timeFormat.format(mData.getSunset().getTime());
			drawString(c, timeStr, sunSetPos,  scale(10), mTimeLabelPaint);
		}

		if (mData.isSunNoonValid() == true)
		{
			String timeStr = timeFormat.format(mData.getSunNoon().getTime());
			drawString(c, timeStr, sunnoonPos,  scale(10), mTimeLabelPaint);
		}
	}

	// Draw the celestial object.
	//
	// @param c
	//			the canvas to draw graphics into
	// @param startDateUTC
	//			the start date in UTC
	// @param secondsPerPixel
	//			the seconds per pixel (step size)
	// @param startPix
	//			the x axis starting pixel for drawing
	// @param stepsPerDegree
	//			the steps (pixel) per degree
	//
	void drawCelestialObject(Canvas c, Calendar startDateUTC, double secondsPerPixel, double startPix, double stepsPerDegree)
	{
		long movedSeconds = 0;

		if (isNoonAzimutSouth() == true)
		{
			movedSeconds = (mCurrentTimeUTC.getTimeInMillis() - startDateUTC.getTimeInMillis()) / 1000;

		}
		else
		{
			// North
			Calendar workingDate = (Calendar)startDateUTC.clone();
			workingDate.add(Calendar.DATE, 1);
			movedSeconds = (workingDate.getTimeInMillis() - mCurrentTimeUTC.getTimeInMillis()) / 1000;
		}

		double xpos = movedSeconds;
		xpos /= secondsPerPixel;
		xpos -= mBitmap.getWidth()/2.0;

		double ypos = startPix - mPos.altitude * stepsPerDegree - mBitmap.getHeight()/2.0;

		mLastX = (float)xpos;
		mLastY = (float)ypos;

		c.drawBitmap(mBitmap, mLastX, mLastY, mPlotPaint);
	}

	// Draw the sun path as polyline into the canvas.
	// The sun paths of the June and December solstices are drawn as well.
	//
	// @param c
	//			the canvas to draw graphics into
	// @param startDateUTC
	//			the start date in UTC
	// @param secondsPerPixel
	//			the seconds per pixel (step size)
	// @param startPix
	//			the x axis starting pixel for drawing
	// @param stepsPerDegree
	//			the steps (pixel) per degree
	// @param bottomMargin
	//			the bottom margin
	//
	void drawPath(Canvas c, Calendar startDateUTC, double secondsPerPixel, double startPix, double stepsPerDegree, int bottomMargin)
	{
		Helpers.DumpDate("startDateUTC :", startDateUTC);

		int xPos = 0;

		// Check if north or south.
		boolean south = isNoonAzimutSouth();

		// Calculate the fixed sunrise/sunset times.
		Place place = mData.getPlace();
		CelestialObjectRiseSet sunRiseSet = mCelestialCalculator.calcSunRiseSet(mData.getCurrentDate(), place.getLatitude(), place.getLongitude());
		Calendar fixedSunrise = mData.convert2Calendar(mData.getCurrentDate(), sunRiseSet.rise);
		Calendar fixedSunset = mData.convert2Calendar(mData.getCurrentDate(), sunRiseSet.set);

		Helpers.DumpDate("Sunrise:", fixedSunrise);
		Helpers.DumpDate("Sunset :", fixedSunset);

		int sunRiseXPos = (int)((double)(fixedSunrise.getTimeInMillis() - startDateUTC.getTimeInMillis()) / 1000.0);
		int sunSetPos = (int)((double)(fixedSunset.getTimeInMillis() - startDateUTC.getTimeInMillis()) / 1000.0);
		sunRiseXPos /= secondsPerPixel;
		sunSetPos /= secondsPerPixel;
		int sunnoonPos = 0;
		double maxAltitude = 0;

		int currentYear = mCurrentTimeUTC.get(Calendar.YEAR);

		// Draw summer solstice/winter solstice.

		// June solstice.
		double solsticeTime = CelestialSeasons.calcJuneSolstice(currentYear);
    	Calendar summerSolstice = Convert.double2CalendarUTC(solsticeTime);
    	PlotSolsticePath(mSummerSolsticePolyline, summerSolstice, mLatitude, mLongitude, south);
    	// December solstice.
    	solsticeTime = CelestialSeasons.calcDecemberSolstice(currentYear);
    	Calendar winterSolstice = Convert.double2CalendarUTC(solsticeTime);
    	PlotSolsticePath(mWinterSolsticePolyline, winterSolstice, mLatitude, mLongitude, south);

    	// State of the sun plot polyline.
    	boolean firstPoint = true;
    	boolean sunDown = true;

    	Calendar startCalUTC = (Calendar)startDateUTC.clone();

		// Setup the sun path polyline for the current day.
		mPolyline.reset();

		// Points x/y.
		int lastX = 0;
		float lastY = 0;

		// Calculate every pixel (x-axis) for the path data.
		for (int x = 0; x < (mCanvasWidth + 1); x++)
		{
			// Calculate position of sun.
			xPos = x;
			if (south == false)
			{
				// North
				xPos = mCanvasWidth - x;
			}

			if (xPos < 0)
			{
				continue;
			}
			if (xPos >= mCanvasWidth)
			{
				continue;
			}

		    CelestialObjectPosition sunPos = mCelestialCalculator.calcSunCelestialObjectPosition(startCalUTC, mLatitude, mLongitude);
		    double nextPathAltitude = sunPos.altitude;

	        // Get next derivation.
	        // 0.83 deg for tracking the upper limb of the sun.
	        if ((sunDown == true) && (nextPathAltitude >= -0.83))
	        {
	        	sunRiseXPos = xPos;
	        	sunDown = false;
	        }
	        if ((sunDown == false) && (nextPathAltitude <= -0.83))
	        {
	        	sunSetPos = xPos;
	        	sunDown = true;
	        }
	        if (sunDown == false)
	        {
	        	// Convert to screen coordinate system.
        	    int valToDraw = (int)(nextPathAltitude * stepsPerDegree + 0.5);

        	    // Transform to cartesian coordinate system (0 is bottom).
        	    float yPos = (float)(startPix - valToDraw);

                if (firstPoint == true)
                {
        			mPolyline.moveTo(xPos, yPos);
        			firstPoint = false;
                }
        		else
        		{
        			mPolyline.lineTo(xPos, yPos);
        		}

        		lastX = xPos;
        		lastY = yPos;

        		// Remember the path formed by the sun.
				mPath[xPos] = yPos;
	        }

        	if (nextPathAltitude > maxAltitude)
	        {
	        	maxAltitude = nextPathAltitude;
	        	sunnoonPos = xPos;
	        }

        	// Move one pixel forward.
			startCalUTC.add(Calendar.SECOND, (int)secondsPerPixel);
		}

		mPolyline.setLastPoint(lastX, lastY);

    	// Draw summer/winter solstice.
		c.drawPath(mSummerSolsticePolyline, mSolsticePlotPaint);
		c.drawPath(mWinterSolsticePolyline, mSolsticePlotPaint);

		drawMarkers(c, startDateUTC, south, secondsPerPixel, sunRiseXPos, sunSetPos, sunnoonPos, startPix, stepsPerDegree, bottomMargin, maxAltitude);

	    c.drawPath(mPolyline, mPlotPaint);
	}

	// The plot runs right to left when the sun culminates in the north, so touches map the same way.
	@Override
	boolean isTimeAxisMirrored()
	{
		return !isNoonAzimutSouth();
	}

	// Check if sun azimuth pointing to north/south.
	//
	boolean isNoonAzimutSouth()
	{
		double sunnoonAzimuth = mData.getSunnoonAzimuthValue();
		boolean south =  sunnoonAzimuth == 180;

		return south;
	}

	// Draw the complete graphics for this view.
	//
	// @param c
	//			the canvas to draw graphics into
	//
	@Override
	protected void onDraw(Canvas c)
	{
		if (SunFactsApp.DO_LOG == true)
		{
			Log.i("SunFacts", "onDraw()");
		}

		// Do generic onDraw processing.
		super.onDraw(c);

		if (mCanvasWidth == 0)
		{
			mCanvasWidth = getWidth();
			mCanvasHeight = getHeight();
			mPath = new float[mCanvasWidth];
		}
		if (mCurrentTimeUTC == null)
		{
			return;
		}

		// The path is drawn from local midnight over one day.
		// The local day is retrieved.
		// Note that mCurrentTimeUTC may be in a different timezone than
		// the currently selected timezone. The currently selected timezone
		// determines the day displayed.
		Calendar startCal = (Calendar)mCurrentTimeUTC.clone();
		Calendar localTime = mData.utc2selectedTz(startCal);

		if (localTime.get(Calendar.DATE) != startCal.get(Calendar.DATE))
		{
			// Update year/month/day to the selected timezone.
			startCal.set(Calendar.YEAR, localTime.get(Calendar.YEAR));
			startCal.set(Calendar.MONTH, localTime.get(Calendar.MONTH));
			startCal.set(Calendar.DATE, localTime.get(Calendar.DATE));
		}

		startCal.set(Calendar.HOUR_OF_DAY, 0);
		startCal.set(Calendar.MINUTE, 0);
		startCal.set(Calendar.SECOND, 0);
		startCal.add(Calendar.MINUTE, (int)(TimeFormatter.getUTCDiff(mData.getPlace(), startCal) * 60) * -1);
		Helpers.DumpDate("local midnight in UTC (startDateUTC):", startCal);

		mData.doCalc();

        // Scale one day over the width and the maximum altitude over the height.
		double secondsPerPixel = 86400.0 / (double)mCanvasWidth;
		int bottomMargin = scale(30);
		int bottomLine = (mCanvasHeight - bottomMargin + 1);
		double maxAltitude = mData.getMaxSunAltitude();
		int plotHeight = mCanvasHeight - bottomMargin - scale(25);
		double stepsPerDegree = (double)plotHeight / maxAltitude;

		// Draw the whole path in one step.
		drawPath(c, startCal, secondsPerPixel, bottomLine, stepsPerDegree, bottomMargin);

		// Draw the celestial object.
		drawCelestialObject(c, startCal, secondsPerPixel, bottomLine, stepsPerDegree);
	}

}
