/*
 * Joins path segments, putting the separator only between them: append("a", "b") yields "a/b".
 */
package com.aliyun.openservices.odps.common.utils;

public class PathBuilder {

  private StringBuilder stringBuilder = new StringBuilder();
  private String separator = "/";

  public String getSeparator() {
    return separator;
  }

  public void setSeparator(String separator) {
    CodingUtils.assertParameterNotNull(separator, "separator");
    this.separator = separator;
  }

  public PathBuilder append(String seg) {
    // The check is on length, so an empty first segment adds no separator: append("", "x") gives
    // "x". A new separator affects only later appends.
    if (stringBuilder.length() > 0) {
      stringBuilder.append(separator);
    }

    stringBuilder.append(seg);
    return this;
  }

  public PathBuilder append(String... segs) {
    CodingUtils.assertParameterNotNull(segs, "segs");

    for (String seg : segs) {
      append(seg);
    }

    return this;
  }

  @Override
  public String toString() {
    return stringBuilder.toString();
  }
}
