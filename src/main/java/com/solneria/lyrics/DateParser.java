/*
 * Tries a fixed list of date patterns in order and returns the first strict match. The order of
 * FORMATS therefore decides which pattern wins when several could read the same text.
 */
package com.solneria.lyrics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the publication dates found in podcast feeds: RFC 822 (RSS pubDate) and ISO 8601 forms.
 */
public final class DateParser {

    /**
     * DateFormat.parse(String) accepts text with trailing characters, so a shorter pattern could
     * match a prefix of a longer form; the longer forms must stay ahead. Patterns without a zone
     * are read in the device's default time zone.
     */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** The date, or null when the text has none of the known forms. */
    public static Date parse(String text) {
        if (text == null)
            return null;
        String trimmed = text.trim();
        for (String format : FORMATS) {
            // SimpleDateFormat is not thread-safe, so each call builds its own instances instead
            // of sharing static ones.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // Strict mode rejects out-of-range fields, such as month 13, instead of rolling them
            // over into the next year.
            parser.setLenient(false);
            try {
                return parser.parse(trimmed);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
