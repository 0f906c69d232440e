/*
 * Static helpers that format a Date in the calendar and numbering system of a java.util.Locale,
 * using ICU's SimpleDateFormat, and that turn any Unicode decimal digits back into ASCII.
 */
package net.fenvedex.collector.util;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.ULocale;

import java.util.Date;
import java.util.Locale;

/**
 * Formats an instant in the locale's own calendar and digits; for "fa" that is the Persian calendar.
 */
public class CalendarUtil {

    public static String getDateWithoutTime(Date date, Locale locale) {
        // A new formatter is built per call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between threads.
        return new SimpleDateFormat("yyyy/MM/dd", ULocale.forLocale(locale)).format(date);
    }

    public static String getTimeWithoutDate(Date date, Locale locale) {
        return new SimpleDateFormat("HH:mm:ss", ULocale.forLocale(locale)).format(date);
    }

    /**
     * Turns the locale's digits into ASCII digits and keeps every other character.
     */
    public static String getEnglishDateString(String localDate) {
        StringBuilder englishDate = new StringBuilder();
        for (char c : localDate.toCharArray()) {
            // Character.digit gives a decimal digit's value in any script; for example, the
            // Extended Arabic-Indic four (U+06F4) has value 4, and '0' + 4 gives '4', while '/'
            // and ':' pass through unchanged.
            englishDate.append(Character.isDigit(c) ? (char) ('0' + Character.digit(c, 10)) : c);
        }
        return englishDate.toString();
    }
}
