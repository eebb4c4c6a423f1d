/*
 * Base image view for a day-long altitude plot, and shared state and helpers for subclasses that
 * draw it. plotPath stores the time, position, coordinates and marker bitmap and asks for a
 * redraw. onSizeChanged must run before drawing or touching, as it sets the canvas size and
 * creates mPath, the per-column y values a subclass fills in while drawing. onTouchEvent lets the
 * user press the marker bitmap and drag it, turning the touched column into a time of day that the
 * listener receives.
 */
package com.welbelia.sunfacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.welbelia.lunasolcallibrary.CelestialCalculator;
import com.welbelia.lunasolcallibrary.CelestialObjectPosition;
import com.welbelia.sunfacts.model.DataModel;

import java.util.Calendar;
import java.util.Date;

public class PathPlotView extends AppCompatImageView {
	/**
	 * onMoving(false) is sent when a press lands on the bitmap, and onMoving(true) on every
	 * release.
	 */
	public interface OnStateChangedListener {
		void onMoving(boolean stopped);

		/**
		 * Callback method to be invoked when the time changed
		 *
		 * @param hourOfDay
		 *        new hour of day.
		 * @param minute
		 *        new minute.
		 */
		void onTimeChanged(int hourOfDay, int minute);
	}

	/**
	 * Display density, used by scale() to turn dp values into pixels.
	 */
	private final float mScale;
	protected OnStateChangedListener stateChangedListener;

	final Context mContext;
	final Paint mPlotPaint;
	final Paint mSolsticePlotPaint;
	final Paint mLineMarkerPaint;
	final Paint mDegreesLabelPaint;
	final Paint mTimeLabelPaint;
	final Paint mTextMarkerPaint;
	final Path mPolyline;

	DataModel mData;
	/**
	 * One y value per canvas column, length equal to the view width; ACTION_UP compares the touch
	 * y against it.
	 */
	float[] mPath;
	CelestialCalculator mCelestialCalculator;
	CelestialObjectPosition mPos;

	protected Date mWestDate;
	protected Date mEastDate;

	double mLatitude;
	double mLongitude;
	Calendar mCurrentTimeUTC;
	Bitmap mBitmap;

	/**
	 * True from a press on the bitmap until the finger lifts.
	 */
	private boolean mMovingBitmap = false;

	int mCanvasHeight, mCanvasWidth;
	/**
	 * Top-left corner of the marker bitmap as last drawn by the subclass.
	 */
	float mLastX, mLastY;

	public PathPlotView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mScale = context.getResources().getDisplayMetrics().density;

		mCelestialCalculator = new CelestialCalculator();

		mWestDate = new Date();
		mEastDate = new Date();

		mPlotPaint = new Paint();
		mPlotPaint.setColor(Color.WHITE);
		mPlotPaint.setStyle(Paint.Style.STROKE);
		mPlotPaint.setStrokeWidth(4);

		mSolsticePlotPaint = new Paint();
		mSolsticePlotPaint.setColor(Color.BLACK);
		mSolsticePlotPaint.setStyle(Paint.Style.STROKE);
		mSolsticePlotPaint.setStrokeWidth(4);

		mLineMarkerPaint = new Paint();
		mLineMarkerPaint.setColor(Color.LTGRAY);
		mLineMarkerPaint.setStyle(Paint.Style.STROKE);
		mLineMarkerPaint.setStrokeWidth(2);

		mDegreesLabelPaint = new Paint();
		mDegreesLabelPaint.setColor(Color.GREEN);
		mDegreesLabelPaint.setTextSize(scale(10));
		mDegreesLabelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		mTimeLabelPaint = new Paint();
		mTimeLabelPaint.setColor(Color.WHITE);
		mTimeLabelPaint.setTextSize(scale(10));
		mTimeLabelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		mTextMarkerPaint = new Paint();
		mTextMarkerPaint.setColor(Color.WHITE);
		mTextMarkerPaint.setTextSize(scale(10));
		mTextMarkerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		// Outside the layout editor the context must be a MainActivity, or the cast throws a
		// ClassCastException.
		if (!isInEditMode()) {
			mData = ((SunFactsApp) ((MainActivity) context).getApplication()).getData();
		}

		mPolyline = new Path();
	}

	// The time axis runs right to left on the southern hemisphere; SunPathPlotView mirrors it by
	// the sun's noon direction, as it draws.
	boolean isTimeAxisMirrored() {
		return !mData.northernHemisphere();
	}

	private void setNewTime(int xPos) {
		if (isTimeAxisMirrored()) {
			// On a mirrored axis, column 200 of 1000 stands for the time of column 800.
			xPos = mCanvasWidth - xPos;
		}

		double secondsPerPixel = 86400.0 / (double) mCanvasWidth;

		// The exact seconds per pixel are used, as in drawing: at 1000 px column 500 gives 43200 s,
		// which reports 12:00.
		int time = (int) (xPos * secondsPerPixel);

		// Hours and minutes come from the whole seconds, and the leftover seconds are dropped:
		// 45000 s reports 12:30.
		if (stateChangedListener != null)
			stateChangedListener.onTimeChanged(time / 3600, (time % 3600) / 60);
	}

	void drawMarker(final Canvas canvas, final int resourceId, final int x, final int y, final Paint paint) {
		final String text = mContext.getString(resourceId);

		double width = paint.measureText(text);
		// The text is centred on x with no clamping, so it may run past the canvas edges.
		int xPos = x - (int) (width / 2);

		canvas.drawText(text, xPos, y, paint);
	}

	void drawMarker(final Canvas canvas, final String text, final int x, final int y, final Paint paint) {
		double width = paint.measureText(text);
		int xPos = x - (int) (width / 2);

		canvas.drawText(text, xPos, y, paint);
	}

	void drawString(final Canvas canvas, final String text, final int x, final int y, final Paint paint) {
		float width = paint.measureText(text);

		int xPos = x - (int) (width / 2);

		// Text that would pass the right edge is aligned to it instead: at width 1000 a 60 px
		// label at x 990 starts at 940.
		if (x + width / 2 > mCanvasWidth)
			xPos = (int) (mCanvasWidth - width);

		// A label near the left edge, or with x of -1, starts at 0.
		if (xPos < 0)
			xPos = 0;

		canvas.drawText(text, xPos, y, paint);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		// A new, zeroed array replaces the old one, so per-column values exist again only after
		// the next draw.
		mPath = new float[w];

		mCanvasWidth = w;
		mCanvasHeight = h;

		super.onSizeChanged(w, h, oldw, oldh);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Events are consumed even before a bitmap is set, so the view never passes touches on.
		if (mBitmap == null)
			return true;

		float y = event.getY();
		int x = (int) event.getX();

		// Clamping x to valid columns keeps mPath[x] in range on ACTION_UP, and a release beyond
		// the edge still ends the move.
		x = Math.max(0, Math.min(x, mPath.length - 1));

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The hit area spans a full bitmap size on each side of the stored corner, so it
				// is twice the bitmap in each direction.
				Region r = new Region((int) mLastX - mBitmap.getWidth(), (int) mLastY - mBitmap.getHeight(), (int) mLastX + mBitmap.getWidth(), (int) mLastY + mBitmap.getHeight());
				if (r.contains(x, (int) (y + 0.5))) {
					mMovingBitmap = true;
					if (stateChangedListener != null)
						stateChangedListener.onMoving(false);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mMovingBitmap) setNewTime(x);
				break;
			case MotionEvent.ACTION_UP:
				// A release within 60 px of the curve at that column sets the time even without a
				// drag, so a tap on the curve selects its time.
				if (Math.abs(mPath[x] - y) < 60 || mMovingBitmap) {
					setNewTime(x);
				}
				mMovingBitmap = false;
				if (stateChangedListener != null)
					stateChangedListener.onMoving(true);
				break;
		}

		return true;
	}

	/**
	 * The values are only read in the next onDraw, which invalidate schedules.
	 */
	public void plotPath(Calendar currentTimeUTC, CelestialObjectPosition pos, double latitude, double longitude, Bitmap bitmap) {
		mCurrentTimeUTC = currentTimeUTC;
		mPos = pos;
		mLatitude = latitude;
		mLongitude = longitude;
		mBitmap = bitmap;

		invalidate();
	}

	int scale(int value) {
		// Rounds to the nearest pixel: at density 2.0, scale(30) gives 60.
		return (int) (value * mScale + 0.5f);
	}

	public void setOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
		stateChangedListener = onStateChangedListener;
	}
}
