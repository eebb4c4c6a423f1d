package com.welbelia.lunasolcallibrary.eclipse;

import java.util.Calendar;

/**
 *  A solar eclipse: its kind and the instant of greatest eclipse (UTC).
 *  */
public class SolarEclipse {

	public enum Type {
		PARTIAL,
		ANNULAR,
		TOTAL
	}

	private final Type mType;
	private final Calendar mMaximumEclipse;

	SolarEclipse(Type type, Calendar maximumEclipse) {
		mType = type;
		mMaximumEclipse = maximumEclipse;
	}

	public Calendar getMaximumEclipse() {
		return mMaximumEclipse;
	}

	public Type getType() {
		return mType;
	}
}
