/*
 * Parses and formats HTTP-header dates in GMT, using US-locale day and month names.
 */
package com.aliyun.openservices.odps.common.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates in the RFC 822 form of HTTP headers, e.g. "Thu, 01 Jan 2026 00:00:00 GMT".
 */
public class DateUtil {

  /**
   * A new format is built on each call because SimpleDateFormat is not thread-safe, so no instance
   * is shared between threads.
   */
  private static DateFormat rfc822Format() {
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format;
  }

  public static Date parseRfc822Date(String dateString) throws ParseException {
    return rfc822Format().parse(dateString);
  }

  public static String formatRfc822Date(Date date) {
    return rfc822Format().format(date);
  }
}
