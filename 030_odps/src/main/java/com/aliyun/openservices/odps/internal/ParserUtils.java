package com.aliyun.openservices.odps.internal;

import com.aliyun.openservices.odps.common.parser.ResultParseException;
import com.aliyun.openservices.odps.common.utils.DateUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

/**
 * Helpers for reading response headers. An absent or blank date header gives null instead of an
 * error.
 */
public class ParserUtils {
  public static Date convertDate(String header) throws ResultParseException {
    try {
      if (header == null || header.trim().length() == 0) {
        return null;
      }
      // Only a badly formatted date reaches the catch and is wrapped as ResultParseException.
      return DateUtil.parseRfc822Date(header);
    } catch (ParseException e) {
      throw new ResultParseException(e);
    }
  }

  public static String tryGetValue(Map<String, String> map, String key) {
    // An absent key gives null, the same as a key mapped to null.
    return map.containsKey(key) ? map.get(key) : null;
  }
}
