package com.aliyun.openservices.odps.tables;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import com.aliyun.openservices.ClientException;

/**
 * The rows of a table read as text: one line per row, its values separated by commas; a value
 * holding a comma, quote or line break is quoted (a quote doubled), and an unquoted \N is NULL.
 */
public class RecordReader {

  private final Reader in;
  /**
   * -2 before the first read, -1 at end of input, else the first character of the next row,
   * already read.
   */
  private int next = -2;

  RecordReader(Reader in) {
    this.in = in;
  }

  /** The values of the next row (null for a NULL), or null after the last row. */
  public List<String> next() throws ClientException {
    try {
      next = next == -2 ? in.read() : next;
      if (next < 0) {
        return null;
      }
      List<String> row = new ArrayList<String>();
      StringBuilder value = new StringBuilder();
      boolean quoted = false;
      boolean wasQuoted = false;
      for (int c = next; ; c = in.read()) {
        // Inside quotes a doubled quote is one literal quote; any other character closes the
        // quotes and is handled below.
        if (quoted && c == '"') {
          c = in.read();
          if (c != '"') {
            quoted = false;
          }
        } else if (!quoted && c == '"') {
          // Marks the value as quoted, so a quoted \N stays text and is not NULL.
          quoted = wasQuoted = true;
          continue;
        }
        // End of input ends the row even inside open quotes.
        if (c < 0 || !quoted && (c == ',' || c == '\n')) {
          String v = value.toString();
          row.add(!wasQuoted && v.equals("\\N") ? null : v);
          value.setLength(0);
          wasQuoted = false;
          if (c != ',') {
            // Reads one character ahead, so a final line break does not give an empty extra row.
            next = c < 0 ? -1 : in.read();
            return row;
          }
        } else if (quoted || c != '\r') {
          value.append((char) c);
        }
      }
    } catch (IOException e) {
      throw new ClientException(e.getMessage(), e);
    }
  }
}
