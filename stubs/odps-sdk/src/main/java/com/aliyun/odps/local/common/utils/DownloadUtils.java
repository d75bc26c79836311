/*
 * Stand-in for the service SDK's local-run download helpers: copies a table's schema and rows
 * (up to the warehouse's record limit) from the service client into the local warehouse, rows
 * as CSV in the warehouse's encoding.
 */
package com.aliyun.odps.local.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordReader;
import com.aliyun.odps.local.common.TableMeta;
import com.aliyun.odps.local.common.WareHouse;
import com.aliyun.odps.type.TypeInfo;

public final class DownloadUtils {

  public static final Charset encoding = StandardCharsets.UTF_8;

  static final String NULL = "\\N";
  static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

  private DownloadUtils() {
  }

  /** Copies the table (only the given partitions when spec is not null) into the warehouse. */
  public static void downloadTable(WareHouse wh, String project, String table, PartitionSpec spec)
      throws IOException, OdpsException {
    if (wh.getOdps() == null) {
      throw new IOException("Table " + project + "." + table + " is not in the local warehouse and no service client is set");
    }
    Table t = wh.getOdps().tables().get(project, table);
    List<Column> cols = t.getSchema().getColumns();
    List<Column> parts = t.getSchema().getPartitionColumns();
    File tableDir = wh.getTableDir(project, table);
    SchemaUtils.writeSchema(new TableMeta(project, table, cols.toArray(new Column[0]),
                                          parts.toArray(new Column[0])), tableDir);
    List<PartitionSpec> specs = new ArrayList<>();
    if (parts.isEmpty()) {
      specs.add(null);
    } else {
      t.getPartitions().forEach(p -> specs.add(p.getPartitionSpec()));
    }
    for (PartitionSpec ps : specs) {
      if (ps != null && spec != null && !PartitionUtils.match(spec, ps)) {
        continue;
      }
      File dir = tableDir;
      for (int i = 0; ps != null && i < parts.size(); i++) {
        dir = new File(dir, parts.get(i).getName() + "=" + ps.get(parts.get(i).getName()));
      }
      dir.mkdirs();
      try (RecordReader reader = t.read(ps, cols, wh.getRecordLimit());
           Writer out = Files.newBufferedWriter(new File(dir, "data").toPath(), encoding)) {
        Record r;
        while ((r = reader.read()) != null) {
          StringBuilder line = new StringBuilder();
          for (int i = 0; i < cols.size(); i++) {
            line.append(i > 0 ? "," : "").append(toText(r.get(i)));
          }
          out.write(line.append('\n').toString());
        }
      }
    }
  }

  static String toText(Object v) {
    if (v == null) {
      return NULL;
    }
    String s = v instanceof Date ? new SimpleDateFormat(DATETIME_FORMAT).format((Date) v)
        : v instanceof byte[] ? new String((byte[]) v, encoding) : v.toString();
    if (s.equals(NULL) || s.matches("(?s).*[,\"\r\n].*")) {
      return "\"" + s.replace("\"", "\"\"") + "\"";
    }
    return s;
  }

  /** The rows of a CSV data file, each field parsed as the column type says. */
  public static List<Object[]> readRows(File file, TypeInfo[] types) throws IOException {
    String text = new String(Files.readAllBytes(file.toPath()), encoding);
    List<Object[]> rows = new ArrayList<>();
    List<Object> row = new ArrayList<>();
    StringBuilder field = new StringBuilder();
    boolean quoted = false;
    boolean wasQuoted = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (quoted) {
        if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
          field.append('"');
          i++;
        } else if (c == '"') {
          quoted = false;
        } else {
          field.append(c);
        }
      } else if (c == '"') {
        quoted = true;
        wasQuoted = true;
      } else if (c == ',' || c == '\n') {
        row.add(fromText(field.toString(), wasQuoted, types, row.size()));
        field.setLength(0);
        wasQuoted = false;
        if (c == '\n') {
          rows.add(row.toArray());
          row.clear();
        }
      } else if (c != '\r') {
        field.append(c);
      }
    }
    if (field.length() > 0 || !row.isEmpty()) {
      row.add(fromText(field.toString(), wasQuoted, types, row.size()));
      rows.add(row.toArray());
    }
    return rows;
  }

  private static Object fromText(String s, boolean quoted, TypeInfo[] types, int index) throws IOException {
    if (!quoted && s.equals(NULL)) {
      return null;
    }
    if (index >= types.length) {
      throw new IOException("Row has more than " + types.length + " fields");
    }
    try {
      switch (types[index].getOdpsType()) {
        case BIGINT: return Long.valueOf(s.trim());
        case INT: return Integer.valueOf(s.trim());
        case SMALLINT: return Short.valueOf(s.trim());
        case TINYINT: return Byte.valueOf(s.trim());
        case DOUBLE: return Double.valueOf(s.trim());
        case FLOAT: return Float.valueOf(s.trim());
        case BOOLEAN: return Boolean.valueOf(s.trim());
        case DECIMAL: return new BigDecimal(s.trim());
        case DATETIME: return new SimpleDateFormat(DATETIME_FORMAT).parse(s.trim());
        default: return s;
      }
    } catch (NumberFormatException | java.text.ParseException e) {
      throw new IOException("Field " + index + " '" + s + "' is not a " + types[index].getTypeName(), e);
    }
  }
}
