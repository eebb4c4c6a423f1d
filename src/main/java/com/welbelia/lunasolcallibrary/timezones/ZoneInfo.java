package com.welbelia.lunasolcallibrary.timezones;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A time zone built from one zone record of tzdata.bin: a compiled zone file (TZif) whose
 * version 1 block holds the transition times, the offset of each period and whether it is
 * daylight saving time.
 */
final class ZoneInfo extends TimeZone {

    private static final long serialVersionUID = 1L;

    /** Transition times in seconds since 1970 (UTC), ascending. */
    private final int[] transitions;
    /** Index into offsets/isDst of the period starting at each transition. */
    private final byte[] types;
    /** Offset from UTC of each period type in milliseconds. */
    private final int[] offsets;
    private final boolean[] isDst;
    /** Type in force before the first transition. */
    private final int firstType;
    private int rawOffset;
    private final int dstSavings;
    private final boolean useDst;

    private ZoneInfo(String id, int[] transitions, byte[] types, int[] offsets, boolean[] isDst) {
        setID(id);
        this.transitions = transitions;
        this.types = types;
        this.offsets = offsets;
        this.isDst = isDst;

        // Before the first transition the first standard time type applies (type 0 otherwise).
        int first = 0;
        for (int i = 0; i < isDst.length; i++) {
            if (!isDst[i]) {
                first = i;
                break;
            }
        }
        firstType = first;

        // Raw offset and DST savings are those of the latest standard and daylight periods that
        // have begun; daylight time is in use if a change to it still lies ahead.
        long now = System.currentTimeMillis() / 1000;
        int raw = offsets[firstType];
        int savings = 0;
        boolean dstAhead = false;
        for (int i = 0; i < transitions.length; i++) {
            int type = types[i] & 0xFF;
            if (transitions[i] > now && isDst[type]) {
                dstAhead = true;
            }
            if (!isDst[type] && transitions[i] <= now) {
                raw = offsets[type];
            }
        }
        for (int i = 0; i < transitions.length; i++) {
            int type = types[i] & 0xFF;
            if (isDst[type] && (transitions[i] <= now || savings == 0)) {
                savings = offsets[type] - raw;
            }
        }
        rawOffset = raw;
        useDst = dstAhead;
        dstSavings = useDst ? savings : 0;
    }

    /**
     * Reads a zone record positioned at the stream's current byte.
     * @return the time zone, or null if the record is not a compiled zone file.
     */
    static TimeZone makeTimeZone(String id, InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        byte[] head = new byte[44];
        dis.readFully(head);
        if (head[0] != 'T' || head[1] != 'Z' || head[2] != 'i' || head[3] != 'f') {
            return null;
        }
        // The six big-endian counts at the end of the 44-byte header.
        ByteBuffer counts = ByteBuffer.wrap(head, 20, 24);
        int isUtCount = counts.getInt();
        int isStdCount = counts.getInt();
        int leapCount = counts.getInt();
        int timeCount = counts.getInt();
        int typeCount = counts.getInt();
        int charCount = counts.getInt();

        int[] transitions = new int[timeCount];
        for (int i = 0; i < timeCount; i++) {
            transitions[i] = dis.readInt();
        }
        byte[] types = new byte[timeCount];
        dis.readFully(types);
        int[] offsets = new int[typeCount];
        boolean[] isDst = new boolean[typeCount];
        for (int i = 0; i < typeCount; i++) {
            offsets[i] = dis.readInt() * 1000;
            isDst[i] = dis.readByte() != 0;
            dis.readByte(); // abbreviation index, not used
        }
        // Abbreviations, leap seconds and the UT/standard indicators are not used.
        dis.skipBytes(charCount + leapCount * 8 + isStdCount + isUtCount);
        if (typeCount == 0) {
            return null;
        }
        return new ZoneInfo(id, transitions, types, offsets, isDst);
    }

    private int typeAt(long millis) {
        long seconds = Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.floorDiv(millis, 1000L)));
        int idx = Arrays.binarySearch(transitions, (int) seconds);
        if (idx < 0) {
            idx = -idx - 2;
        }
        return idx < 0 ? firstType : types[idx] & 0xFF;
    }

    @Override
    public int getOffset(long date) {
        return offsets[typeAt(date)];
    }

    @Override
    public int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds) {
        // The date is local standard time, as TimeZone defines it.
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(Calendar.ERA, era);
        utc.set(year, month, day);
        return getOffset(utc.getTimeInMillis() + milliseconds - rawOffset);
    }

    @Override
    public void setRawOffset(int offsetMillis) {
        rawOffset = offsetMillis;
    }

    @Override
    public int getRawOffset() {
        return rawOffset;
    }

    @Override
    public int getDSTSavings() {
        return dstSavings;
    }

    @Override
    public boolean useDaylightTime() {
        return useDst;
    }

    @Override
    public boolean inDaylightTime(Date date) {
        return isDst[typeAt(date.getTime())];
    }
}
