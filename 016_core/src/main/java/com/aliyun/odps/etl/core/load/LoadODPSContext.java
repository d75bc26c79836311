/*
 * Holds the settings a LoadODPS reads: the charset for string columns, a date parser, an optional
 * column spec and the pack size limit in bytes. Both constructors build the formatter the same
 * way; the second also takes the buffer size in place of the 10 MB default.
 */
package com.aliyun.odps.etl.core.load;

import com.aliyun.odps.etl.core.api.ETLCompilationException;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.TimeZone;

/**
 * Context for ODPS loader.
 */
public class LoadODPSContext {
  public String charset;
  public SimpleDateFormat dateFormatter;
  public Collection<String> columnSpec;  // column specification
  public long bufferSize;  // upload buffer

  public LoadODPSContext(
      String charset, String timeFormat, String timeZone, Collection<String> columnSpec) {
    this.charset = charset;
    this.columnSpec = columnSpec;

    // by default, the upload unit is 10MB
    this.bufferSize = 10 * 1024 * 1024;

    this.dateFormatter = new SimpleDateFormat(timeFormat);

    TimeZone tz = TimeZone.getTimeZone(timeZone);
    // TimeZone.getTimeZone returns GMT for an ID it does not recognize, so a GMT result is
    // accepted only when "GMT" itself was asked for; an unknown ID such as "Foo/Bar" is rejected.
    if (tz == null || ("GMT".equals(tz.getID()) && !"GMT".equals(timeZone))) {
      throw new ETLCompilationException("Getting Timezone error");
    }
    this.dateFormatter.setLenient(false);
    this.dateFormatter.setTimeZone(tz);
  }

  public LoadODPSContext(
      String charset, String timeFormat, String timeZone, Collection<String> columnSpec, long bufferSize) {
    this.charset = charset;
    this.columnSpec = columnSpec;
    this.bufferSize = bufferSize;

    // Zero passes this check; only negative sizes are rejected.
    if (bufferSize < 0) {
      throw new ETLCompilationException("buffer size < 0");
    }

    this.dateFormatter = new SimpleDateFormat(timeFormat);

    TimeZone tz = TimeZone.getTimeZone(timeZone);
    if (tz == null || ("GMT".equals(tz.getID()) && !"GMT".equals(timeZone))) {
      throw new ETLCompilationException("Getting Timezone error");
    }
    this.dateFormatter.setLenient(false);
    this.dateFormatter.setTimeZone(tz);
  }
}
