/*
 * Lays out a scrolling list of 36 months, each a header row followed by one row per day, starting
 * from the selected month one year earlier. updateCurrentDay() rebuilds the section table and row
 * count, and the lookups map a flat row position back to its month section or tell whether it is a
 * header.
 */
package com.welbelia.sunfacts.model;

import com.welbelia.sunfacts.SunFactsApp;
import com.welbelia.sunfacts.logging.FileLog;

import java.util.Calendar;

public class MonthViewData {
    private int mCurrentDayOfMonth;
    private int mEntryCount;
    private MonthViewSection mMonthList[];

    /**
     * Returns the last section whose start is at or below the item, and the last section for
     * positions past its start. Example: with starts 0 and 32, item 31 gives 0 and item 32 gives
     * 1.
     */
    private int getSectionIdxForItem(int item) {
        int idx = mMonthList.length - 1;
        final int count = mMonthList.length;
        for (int i = 1; i < count; ++i) {
            if (mMonthList[i].startItemIdx > item) {
                idx = i - 1;
                break;
            }
        }
        return idx;
    }

    public int getCurrentDayOfMonth() {
        return mCurrentDayOfMonth;
    }

    public int getEntryCount() {
        return mEntryCount;
    }

    public MonthViewSection getMonthViewSection(int idx) { return mMonthList[idx]; }

    public MonthViewSection getMonthViewSectionForIdx(int idx) {
        int sectionIdx = getSectionIdxForItem(idx);
        return sectionIdx != -1 ? mMonthList[sectionIdx] : null;
    }

    public void init(Calendar selCalendar) {
        updateCurrentDay(selCalendar);
    }

    public boolean isSectionHeader(int idx) {
        boolean isHeader = false;
        for (MonthViewSection s : mMonthList) {
            if (s.startItemIdx == idx) {
                isHeader = true;
                break;
            }
        }
        return isHeader;
    }

    public void updateCurrentDay(Calendar selCalendar) {
        if (SunFactsApp.DO_LOG) FileLog.i("SunFacts", "MonthViewData updateCurrentDay()");
        // Starts at 36 for the header rows; each month's day count is added in the loop.
        mEntryCount = 36;

        // Selecting March 2024 gives sections from March 2023 through February 2026.
        int year = selCalendar.get(Calendar.YEAR) - 1;
        int month = selCalendar.get(Calendar.MONTH);
        mCurrentDayOfMonth = selCalendar.get(Calendar.DAY_OF_MONTH);

        int days[] = new int[] {
                31,
                28,
                31,
                30,
                31,
                30,
                31,
                31,
                30,
                31,
                30,
                31 };

        mMonthList = new MonthViewSection[36];
        int startItemIdx = 0;
        for (int i = 0; i<36; ++i) {
            MonthViewSection monthViewSection = new MonthViewSection();
            monthViewSection.month = month;
            monthViewSection.year = year;
            int rows = days[month];
            // Gregorian leap rule on the section's year, so February 2024 gets 29 rows.
            if ((month == 1) && (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0))) {
                rows++;
            }
            monthViewSection.startItemIdx = startItemIdx;
            // Skips the header plus the day rows: March at 0 with 31 days puts the next header at
            // 32.
            startItemIdx += rows + 1;
            mEntryCount += rows;
            mMonthList[i] = monthViewSection;
            month++;
            if (month > 11) {
                month = 0;
                year++;
            }
        }
    }
}
