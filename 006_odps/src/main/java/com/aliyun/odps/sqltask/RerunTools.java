/*
 * Recognizes known failure causes in a job's result text, using one static predicate for each
 * cause.
 */
package com.aliyun.odps.sqltask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RerunTools {

  /**
   * matches() must cover the whole input, and "." does not match line breaks here, so the phrase
   * has to be on a single-line result to match.
   */
  static Pattern smallTableExceeds = Pattern.compile(".*Hash (Semi )?Join Cursor.*small table exceeds.*");

  public static boolean isFailedForSmallTableExceed(String result) {
    Matcher m = smallTableExceeds.matcher(result);
    return m.matches();
  }

  static String circleInOneTaskPattern = "Unsupported pot : Found circle in one task";

  public static boolean isFailedForCircleInOneTask(String fuxiResult) {
    // A plain substring test, so the phrase matches anywhere in the text, across any number of
    // lines.
    return fuxiResult.contains(circleInOneTaskPattern);
  }

  static Pattern dataOverride = Pattern.compile(".*table data changed while reading.*|.*File size is not same with expected.*");

  public static boolean isFailedForDataOverride(String fuxiResult) {
    Matcher m = dataOverride.matcher(fuxiResult);
    return m.matches();
  }
}
