/*
 * Formats epoch milliseconds with the enum's pattern, in the default locale and time zone.
 */
package com.ralsaria.framework2.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {

    public static String format(long millis, DateFormatEnum format) {
        return new SimpleDateFormat(format.getPattern(), Locale.getDefault()).format(new Date(millis));
    }
}
