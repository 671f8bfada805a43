/*
 * Holds one shared date-time pattern: full month name, day, year, 12-hour time with an AM/PM
 * marker.
 */
package com.welrovel.abcsdk;

import java.text.SimpleDateFormat;

/**
 * Class for storing format constants
 *
 */
public class ABCFormatters {

    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("MMMM d',' yyyy h':'mma");

}
