package com.welbelia.sunfacts.model;

import java.util.Calendar;

public class Solstice {
    /** Date and time of the solstice. */
    public final Calendar solsticeDate;
    /** true for the winter solstice. */
    public final boolean isWinter;

    Solstice(Calendar date, boolean isWinter) {
        solsticeDate = date;
        this.isWinter = isWinter;
    }
}
