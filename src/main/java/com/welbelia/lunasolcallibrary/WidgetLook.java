package com.welbelia.lunasolcallibrary;

import android.graphics.Color;

/**
 * Look of the home screen widgets: background colour, text colour and background opacity.
 * Spinner positions follow R.array.backgrounds and R.array.colors.
 */
public class WidgetLook {

	/**
	 * The value is the position in R.array.backgrounds and the int stored in the preferences.
	 */
	public enum BackgroundColor {
		BG_COLOR_UNDEF(-1, Color.BLACK),
		BG_COLOR_DARK_BLUE(0, 0xFF0D1B4C),
		BG_COLOR_BLACK(1, Color.BLACK),
		BG_COLOR_GREY(2, 0xFF424242),
		BG_COLOR_TRANSPARENT(3, Color.TRANSPARENT);

		private final int mValue;
		private final int mColor;

		BackgroundColor(int value, int color) {
			mValue = value;
			mColor = color;
		}

		public int getValue() {
			return mValue;
		}

		public static BackgroundColor get(int value) {
			for (BackgroundColor bgColor : values()) {
				if (bgColor.mValue == value) {
					return bgColor;
				}
			}
			return BG_COLOR_UNDEF;
		}
	}

	// Text colours in the order of R.array.colors: white, yellow, light blue, black.
	private static final int[] TEXT_COLORS = { Color.WHITE, 0xFFFFEB3B, 0xFF90CAF9, Color.BLACK };

	private BackgroundColor mBackgroundColor;
	private int mTextColor;
	private int mTransparencyLevel;
	private boolean mTransparentBackground;

	public WidgetLook(BackgroundColor backgroundColor, int textColor, int transparencyLevel, boolean transparentBackground) {
		mBackgroundColor = backgroundColor;
		mTextColor = textColor;
		mTransparencyLevel = transparencyLevel;
		mTransparentBackground = transparentBackground;
	}

	// Older versions stored a background drawable id; dark blue was the only background drawable.
	public static BackgroundColor backgroundResourceId2BackgroundColor(int backgroundResourceId) {
		return BackgroundColor.BG_COLOR_DARK_BLUE;
	}

	public static int colorIdx2colorEnum(int idx) {
		return TEXT_COLORS[idx];
	}

	public static int colorEnum2colorIdx(int color) {
		for (int idx = 0; idx < TEXT_COLORS.length; idx++) {
			if (TEXT_COLORS[idx] == color) {
				return idx;
			}
		}
		return 0;
	}

	public static BackgroundColor idx2backgroundColor(int idx) {
		return BackgroundColor.get(idx);
	}

	public int getBackgroundColorIdx() {
		return mBackgroundColor.getValue();
	}

	public BackgroundColor getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(BackgroundColor backgroundColor) {
		mBackgroundColor = backgroundColor;
	}

	// The background colour with the transparency level (0..255) as its alpha.
	public int getBackgroundColorValue() {
		return (mBackgroundColor.mColor & 0x00FFFFFF) | (mTransparencyLevel << 24);
	}

	public int getTextColorId() {
		return mTextColor;
	}

	public void setTextColorId(int textColor) {
		mTextColor = textColor;
	}

	public boolean hasTransparentBackground() {
		return mTransparentBackground;
	}

	public void setTransparentBackgroundFlag(boolean transparentBackground) {
		mTransparentBackground = transparentBackground;
	}

	public int getTransparencyLevel() {
		return mTransparencyLevel;
	}

	public void setTransparencyLevel(int transparencyLevel) {
		mTransparencyLevel = transparencyLevel;
	}
}
