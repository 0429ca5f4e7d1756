/*
 * Turns Unix timestamps held as decimal strings into text with the patterns in Format, and parses
 * text back into a Date. formatTimestampSeconds and formatTimestampMillis each accept 10- or
 * 13-digit strings, convert them to the unit they need, and format through getSimpleDateFormat,
 * which hands out one static SimpleDateFormat after switching its pattern. format applies this to
 * the current time, and formatSmart chooses hour-minute text for today's timestamps and month-day
 * text for all others. Input that is empty, "0", the wrong length or not numeric gives the string
 * "0" rather than an exception.
 */
package com.nornenex.bookread.page;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    /**
     * Raw pattern strings for methods such as parseDate that take a pattern; each one equals the
     * pattern of one Format constant.
     */
    public static final String DOT_DATE = "yyyy.MM.dd";
    public static final String CN_MONTH_DAY = "MM月dd日";
    public static final String CN_MONTH_DAY_TIME = "MM月dd日 HH:mm";
    public static final String CN_DATE_TIME_MINUTES = "yyyy年MM月dd日 HH:mm";
    public static final String CN_DATE_TIME_SECONDS = "yyyy年MM月dd日 HH:mm:ss";
    public static final String DATE_TIME_DASH_SECONDS = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_TIME_SPACED_SECONDS = "yyyy-MM-dd   HH:mm:ss";
    public static final String DATE_DASH = "yyyy-MM-dd";
    public static final String DATE_COMPACT = "yyyyMMdd";
    public static final String COMPACT_DATE_TIME = "yyyyMMddHHmmss";
    public static final String TIME_MINUTES = "HH:mm";
    public static final String TIME_SECONDS = "HH:mm:ss";
    public static final String DATE_TIME_MINUTES = "yyyy-MM-dd HH:mm";
    public static final String DATE_TIME_MILLIS = "yyyy-MM-dd HH:mm:ss.SSS";
    public static final String DATE_HOUR_COMPACT = "yyyyMMdd.HH";

    public static Long currentTimeSeconds() {
        // Integer division drops the milliseconds, so present-day values give the 10-digit strings
        // that formatTimestampSeconds accepts.
        return System.currentTimeMillis() / 1000;
    }

    public static String format(Format format) {
        return formatTimestampSeconds(String.valueOf(currentTimeSeconds()), format);
    }

    /**
     * Accepts seconds or milliseconds by length: "1700000000123" is cut to "1700000000" and
     * multiplied by 1000, so the sub-second part is lost. A 10-character string with non-digits
     * fails in Long.valueOf, the catch leaves result at "0", and that is returned.
     */
    public static String formatTimestampSeconds(String timestampInSeconds, Format format) {
        String result = "0";
        if (!TextUtils.isEmpty(timestampInSeconds) && !"0".equals(timestampInSeconds)
                && (timestampInSeconds.length() == 10 || timestampInSeconds.length() == 13)){
            if (timestampInSeconds.length() == 13){
                timestampInSeconds = timestampInSeconds.substring(0,10);
            }
            // Returns the shared formatter, so its pattern is whatever this call set.
            SimpleDateFormat sdf = getSimpleDateFormat(format);
            try {
                result = sdf.format(new Date(Long.valueOf(timestampInSeconds) * 1000));
            } catch (Exception e) {

            }
        }else{
            result = "0";
        }
        return result;
    }

    /**
     * A 10-digit value is taken as seconds and padded to milliseconds, so "1700000000" becomes
     * "1700000000000" and both units give the same Date.
     */
    public static String formatTimestampMillis(String timestampInMillis, Format format) {
        String result = "0";
        if (!TextUtils.isEmpty(timestampInMillis) && !"0".equals(timestampInMillis)
                && (timestampInMillis.length() == 10 || timestampInMillis.length() == 13)){
            if (timestampInMillis.length() == 10){
                timestampInMillis += "000";
            }
            SimpleDateFormat sdf = getSimpleDateFormat(format);
            try {
                result = sdf.format(new Date(Long.valueOf(timestampInMillis)));
            } catch (Exception e) {

            }
        }else{
            result = "0";
        }
        return result;
    }

    public enum Format {

        FORMAT_1("yyyy年MM月dd日 HH:mm:ss"),
        FORMAT_10("yyyy-MM-dd HH:mm:ss.SSS"),
        FORMAT_11("HH:mm"),
        FORMAT_12("MM月dd日 HH:mm"),
        FORMAT_13("MM月dd日"),
        FORMAT_14("HH:mm:ss"),
        FORMAT_15("yyyyMMdd.HH"),
        FORMAT_2("yyyy-MM-dd   HH:mm:ss"),
        FORMAT_3("yyyy-MM-dd"),
        FORMAT_4("yyyy.MM.dd"),
        FORMAT_5("yyyyMMdd"),
        FORMAT_6("yyyyMMddHHmmss"),
        FORMAT_7("yyyy-MM-dd HH:mm:ss"),
        FORMAT_8("yyyy年MM月dd日 HH:mm"),
        FORMAT_9("yyyy-MM-dd HH:mm");

        private String pattern;

        Format(String pattern) {
            this.pattern = pattern;
        }

        public String getPattern() {
            return pattern;
        }
    }

    // Shared formatter whose pattern is switched on each call; not thread-safe.
    private static SimpleDateFormat sharedFormat;

    /**
     * The first call builds the instance and later calls only re-point its pattern. A reference
     * returned earlier therefore formats with the newest pattern.
     */
    public static SimpleDateFormat getSimpleDateFormat(Format format) {
        if (sharedFormat == null) {
            sharedFormat = new SimpleDateFormat(format.getPattern());
        } else {
            sharedFormat.applyPattern(format.getPattern());
        }
        return sharedFormat;
    }

    public static Date parseDate(String date, String pattern) {
        // Creates a new formatter on every call. A parse failure is printed and null is returned,
        // so callers must check for null.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Date theDate = null;
        try {
            theDate = sdf.parse(date);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return theDate;
    }

    /**
     * A 10-digit value is padded to milliseconds, but any length other than 10 or 13 reaches
     * formatTimestampMillis unchanged and comes back as "0". A null argument throws here, and
     * non-digits throw from parseLong.
     */
    public static String formatSmart(String timestamp) {
        if (timestamp.length() == 10) {
            timestamp += "000";
        }

        // The calendar first gives today's year and day-of-year and is then moved to the
        // timestamp. The year must also match, because day-of-year numbers repeat every year.
        Calendar calendar = Calendar.getInstance();

        int currentYear = calendar.get(Calendar.YEAR);
        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);

        calendar.setTimeInMillis(Long.parseLong(timestamp));

        int checkingYear = calendar.get(Calendar.YEAR);
        int checkingDay = calendar.get(Calendar.DAY_OF_YEAR);

        if (currentYear == checkingYear) {
            if (currentDay == checkingDay) {
                return formatTimestampMillis(String.valueOf(timestamp), Format.FORMAT_11);
            } else {
                return formatTimestampMillis(String.valueOf(timestamp), Format.FORMAT_13);
            }
        } else {
            return formatTimestampMillis(String.valueOf(timestamp), Format.FORMAT_13);
        }
    }
}
