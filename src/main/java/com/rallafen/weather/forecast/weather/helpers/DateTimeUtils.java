/*
 * Formats times for a location whose UTC offset is given in milliseconds, using Joda-Time zones
 * built from that fixed offset rather than the device zone. Most methods take a pattern or style,
 * pick the device's primary locale where needed, and return an empty string after logging any
 * failure. formatDateWithDay joins a short weekday name with formatDateByPreference, whose output
 * follows a user preference, the system date-format setting or the platform's medium date format.
 */
package com.rallafen.weather.forecast.weather.helpers;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This class help to use joda library to calculate location time instead of device time.
 */
public class DateTimeUtils {

    /**
     * gmtOffset is milliseconds east of UTC; e.g. timeMillis 0 with offset 25200000 (seven hours)
     * and pattern "HH:mm" gives "07:00".
     */
    public static String formatTime(long timeMillis, int gmtOffset, String format) {
        try {
            DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
            // forOffsetMillis only accepts offsets within about plus or minus 24 hours; a bad
            // pattern or offset throws and ends in the empty string.
            DateTimeZone timeZone = DateTimeZone.forOffsetMillis(gmtOffset);
            DateTime dateTime = new DateTime(timeMillis, timeZone);
            return formatter.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    public static String formatCurrentTime(int gmtOffset, String format) {
        try {
            DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
            DateTimeZone timeZone = DateTimeZone.forOffsetMillis(gmtOffset);
            DateTime dateTime = new DateTime(System.currentTimeMillis(), timeZone);
            return formatter.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    public static String formatDateWithDay(Context context, int gmtOffset) {
        StringBuilder builder = new StringBuilder();
        String day = formatTime(System.currentTimeMillis(), gmtOffset, "EEE");
        String date = formatDateByPreference(context, System.currentTimeMillis(), gmtOffset);
        // The weekday is prefixed only when the date does not already start with it; e.g. day
        // "Tue" with date "Tue 03/04" is kept as is, while date "03/04" becomes "Tue, 03/04".
        if (!date.startsWith(day)) {
            builder.append(day);
            builder.append(", ");
        }
        builder.append(date);

        return builder.toString().trim();
    }

    public static String formatLongDate(long timeMillis, int gmtOffset, Context context) {
        try {
            Locale locale;
            // From API 24 the first entry of the locale list is used; older versions read the
            // single configuration locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }
            DateTimeZone timeZone = DateTimeZone.forOffsetMillis(gmtOffset);
            DateTime dateTime = new DateTime(timeMillis, timeZone);
            // longDate gives the locale's long date style with no time part.
            return DateTimeFormat.longDate().withLocale(locale).print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    public static String formatTimeWithLocale(long timeMillis, int gmtOffset, String format, Context context) {
        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }
            DateTimeFormatter formatter = DateTimeFormat.forPattern(format).withLocale(locale);
            DateTimeZone timeZone = DateTimeZone.forOffsetMillis(gmtOffset);
            DateTime dateTime = new DateTime(timeMillis, timeZone);
            return formatter.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    /**
     * Prints the current date in medium style with no time; unlike the offset-based methods it
     * uses Joda's default zone.
     */
    public static String formatMediumDate(Context context) {
        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }

            // Equals the current system time in milliseconds.
            long timeMillis = Calendar.getInstance().getTime().getTime();

            // In the style string the first character sets the date style and the second the time
            // style; "-" leaves the time out.
            DateTimeFormatter formatter = DateTimeFormat.forStyle("M-").withLocale(locale);
            return formatter.print(timeMillis);
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    /**
     * Prints the current time with the caller's pattern in the device locale and Joda's default
     * zone.
     */
    public static String formatDateWithPattern(Context context, String format) {
        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }

            long timeMillis = Calendar.getInstance().getTime().getTime();

            DateTimeFormatter formatter = DateTimeFormat.forPattern(format).withLocale(locale);
            return formatter.print(timeMillis);
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    public static String formatDateByPreference(Context context, long timeMillis, int gmtOffset) {
        try {
            DateTimeZone timeZone = DateTimeZone.forOffsetMillis(gmtOffset);
            DateTime dateTime = new DateTime(timeMillis, timeZone);

            String formatPref = SharedPreference.getString(context, "DATE_FORMAT", "");
            // The stored DATE_FORMAT value picks the path: empty or SYSTEM_DATE_FORMAT means the
            // device setting, and anything else is used as a Joda pattern.
            if (formatPref.isEmpty() || formatPref.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                String systemDateFormat = android.provider.Settings.System.getString(context.getContentResolver(),
                        android.provider.Settings.System.DATE_FORMAT);
                java.text.DateFormat dateFormat;
                // When the device has no date-format setting, the platform's medium date format
                // for the context is used; otherwise the setting's pattern is given to
                // SimpleDateFormat.
                if (TextUtils.isEmpty(systemDateFormat)) {
                    dateFormat = DateFormat.getMediumDateFormat(context.getApplicationContext());
                } else {
                    dateFormat = new SimpleDateFormat(systemDateFormat);
                }
                dateFormat.setTimeZone(dateTime.getZone().toTimeZone());
                return dateFormat.format(dateTime.getMillis()).trim();
            } else {
                // The custom pattern is printed from the offset-based DateTime in the default
                // locale, since no locale is set on the formatter.
                return DateTimeFormat.forPattern(formatPref).print(dateTime);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }
}
