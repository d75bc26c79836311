/*
 * Parses a trimmed "table" or "project.table" string into a TableInfo, rejecting anything with
 * more dot-separated parts.
 */
package com.aliyun.odps.util;

import com.aliyun.odps.data.TableInfo;

public class TableInputFormatUtils {
  public static TableInfo parseTableInfo(String input) {
    // split drops trailing empty parts, so "proj." gives one part and is read as table "proj",
    // while "a.b.c" throws.
    String[] inputTable = input.trim().split("\\.");
    if (inputTable.length == 1) {
      return TableInfo.builder().tableName(inputTable[0]).build();
    } else if (inputTable.length == 2) {
      return TableInfo.builder().projectName(inputTable[0]).tableName(inputTable[1]).build();
    } else {
      throw new RuntimeException("TableName Invalid: " + input);
    }
  }
}
