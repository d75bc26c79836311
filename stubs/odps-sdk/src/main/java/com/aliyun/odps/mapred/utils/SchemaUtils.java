/* Stand-in for the service SDK's schema text helpers: "name:type,name:type" to and from columns. */
package com.aliyun.odps.mapred.utils;

import com.aliyun.odps.Column;
import com.aliyun.odps.type.TypeInfoParser;

public class SchemaUtils {

  public static Column[] fromString(String schema) {
    String s = schema.trim();
    if (s.isEmpty()) {
      return new Column[0];
    }
    String[] parts = s.split(",(?![^(<]*[)>])");
    Column[] cols = new Column[parts.length];
    for (int i = 0; i < parts.length; i++) {
      int colon = parts[i].indexOf(':');
      if (colon <= 0) {
        throw new IllegalArgumentException("Malformed schema: " + schema);
      }
      cols[i] = new Column(parts[i].substring(0, colon).trim(),
                           TypeInfoParser.getTypeInfoFromTypeString(
                               parts[i].substring(colon + 1).trim()));
    }
    return cols;
  }

  public static String toString(Column[] columns) {
    StringBuilder sb = new StringBuilder();
    for (Column c : columns) {
      sb.append(sb.length() == 0 ? "" : ",").append(c.getName()).append(':')
          .append(c.getTypeInfo().getTypeName().toLowerCase());
    }
    return sb.toString();
  }
}
