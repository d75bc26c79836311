/*
 * Loads a whole text file into rows: one row per line, columns separated by tabs, each column
 * written as key:value.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.compiler.util.IOUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FileSystemOtsTable {

  List<Map<String, String>> otsRows;

  public FileSystemOtsTable(String file) {
    try {
      final String fullText = IOUtil.readFullText(file);
      // If the text contains any CRLF, lines are split on CRLF, otherwise on LF; empty lines are
      // skipped.
      final String lineSeparator = fullText.indexOf("\r\n") == -1 ? "\n" : "\r\n";
      final String[] rows = fullText.split(lineSeparator);
      System.out.println(rows.length + " rows need to be load.");
      otsRows = new ArrayList<>();
      for (String row : rows) {
        if (row.isEmpty()) {
          continue;
        }
        Map<String, String> otsRow = new HashMap<>();
        final String[] columns = row.split("\t");
        for (String column : columns) {
          System.out.println("Loading column " + column);
          String[] keyValue = column.split(":");
          // Exactly one colon is allowed, so "a:b:c" throws, and so does "k:", because split drops
          // the trailing empty part.
          if (keyValue.length != 2) {
            throw new RuntimeException("Invalid column split result " + column);
          }
          otsRow.put(keyValue[0], keyValue[1]);
        }
        otsRows.add(otsRow);
      }
    } catch (IOException e) {
      // Read failures surface as unchecked exceptions.
      throw new RuntimeException(e);
    }
  }
}
