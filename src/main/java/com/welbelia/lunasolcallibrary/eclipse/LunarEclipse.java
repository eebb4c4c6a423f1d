package com.welbelia.lunasolcallibrary.eclipse;

import java.util.Calendar;

/**
 *  A lunar eclipse: its kind and the instant of mid-eclipse (UTC).
 *  */
public class LunarEclipse {

	public enum Type {
		PENUMBRAL,
		PARTIAL,
		TOTAL
	}

	private final Type mType;
	private final Calendar mMid;

	LunarEclipse(Type type, Calendar mid) {
		mType = type;
		mMid = mid;
	}

	public Calendar getMid() {
		return mMid;
	}

	public Type getType() {
		return mType;
	}
}
