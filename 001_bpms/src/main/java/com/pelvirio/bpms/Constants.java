/*
 * Collects application-wide constants: encodings, the root locale directory name, date and number
 * bounds, a file size limit, and string length limits, several given both as int and as matching
 * text. The Date and BigDecimal bounds are final fields assigned once, in the static initializer,
 * when the class loads.
 */
package com.pelvirio.bpms;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Application-wide constant properties
 */
public class Constants {
    /**
     * The content encoding used internally and externally.
     */
    public static final String ENCODING_SYSTEM = "UTF-8";
    /**
     * A JDK charset name for little-endian UTF-16 written with a byte order mark.
     */
    public static final String ENCODING_UTF16 = "x-UTF-16LE-BOM";
    /**
     * The root locale name. The locale comes behind the string in a file name if there is any.
     */
    public static final String ROOT_LOCALE_DIRECTORY = "root";
    /**
     * The maximum java.sql.Date.
     */
    public static final Date MAX_DATE;
    public static final Date MIN_DATE;
    public static final int MAX_STRING_LENGTH = 1000000;
    /**
     * The maximum BigDecimal.
     */
    public static final BigDecimal MAX_NUMBER;
    public static final BigDecimal MIN_NUMBER;
    /**
     * Evaluates to 1,048,576 * 2 = 2,097,152; the cast applies to the double from Math.pow before
     * the multiply.
     */
    public static final long MAX_FILE_SIZE = (long) Math.pow(2, 20) * 2; // (MB)
    // String field length
    public static final int DB_STRING_NAME_LENGTH = 1000;
    /**
     * Each _AS_STRING value repeats its int twin as text, so the pair must be changed together.
     */
    public static final String MAX_STRING_NAME_LENGTH_AS_STRING = "64";
    public static final int MAX_STRING_NAME_LENGTH = 64;
    public static final String MAX_STRING_EMAIL_LENGTH_AS_STRING = "256";
    public static final int MAX_STRING_EMAIL_LENGTH = 256;
    public static final String MAX_STRING_PASSWORD_LENGTH_AS_STRING = "16";
    public static final int MAX_STRING_PASSWORD_LENGTH = 16;
    public static final String MIN_STRING_PASSWORD_LENGTH_AS_STRING = "8";
    public static final int MIN_STRING_PASSWORD_LENGTH = 8;
    /**
     * Accepts one or more characters from '!' to '~', printable ASCII without the space.
     */
    public static final String PASSWORD_PATTERN = "^[!-~]+$";
    public static final String MAX_STRING_NOTE_LENGTH = "256";
    public static final int DB_STRING_NOTE_LENGTH = 8000;
    public static final int DB_STRING_STRING_LENGTH = MAX_STRING_LENGTH;
    public static final int DB_STRING_DISCUSSION_LENGTH = MAX_STRING_LENGTH;
    public static final int DB_STRING_ROLE_LENGTH = 1000;
    public static final int DB_STRING_URL_LENGTH = 1000;
    public static final int DB_STRING_XML_LENGTH = 1000000;
    // others
    /**
     * The maximum result of search.
     */
    public static final int MAX_SEARCH_RESULT = 500;
    public static final int STRING_MAX_LENGTH_SIMPLE_MODE = 10;
    public static final int REGULAR_PING_INTERVAL_MINUTE = 10;
    public static final String MIN_ID_STRING = "0";
    /**
     * The text of Long.MAX_VALUE.
     */
    public static final String MAX_ID_STRING = "9223372036854775807";

    static {
        // Months are zero-based, so this is 2101-01-01 midnight in the default time zone.
        Calendar cal = new GregorianCalendar(2101, 0, 1, 0, 0, 0);
        // Subtracting one millisecond gives the last instant of 2100-12-31.
        MAX_DATE = new Date(cal.getTimeInMillis() - 1L);
        // Reuses the calendar; the time fields stay zero, giving 1900-01-01 00:00:00.
        cal.set(1900, 0, 1);
        MIN_DATE = new Date(cal.getTimeInMillis());
        // Scale 2 gives two decimal places; the bounds are plus and minus one trillion.
        MAX_NUMBER = new BigDecimal("1000000000000.00");
        MIN_NUMBER = new BigDecimal("-1000000000000.00");
    }
}
