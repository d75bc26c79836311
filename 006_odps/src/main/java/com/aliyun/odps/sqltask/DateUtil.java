/*
 * Parses a date string with a given SimpleDateFormat pattern and returns null, rather than
 * throwing, when the text does not match.
 */
package com.aliyun.odps.sqltask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    static Date tryParseDate(String input, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);

        try {
            return simpleDateFormat.parse(input);
        } catch (ParseException e) {
            // unparsable input yields null
        }

        return null;
    }
}
