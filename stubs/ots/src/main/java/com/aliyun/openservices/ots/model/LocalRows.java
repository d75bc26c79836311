// Stand-in for the table store service behind the OTS client: the rows of each table, kept in a
// local file per instance and table under the folder set by the system property ots.local.dir
// (default: ots-standin in the temp folder).
package com.aliyun.openservices.ots.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalRows {
  private final File file;

  public LocalRows(String instance, String tableName) {
    File dir = new File(System.getProperty("ots.local.dir",
        new File(System.getProperty("java.io.tmpdir"), "ots-standin").getPath()));
    this.file = new File(new File(dir, instance == null ? "default" : instance), tableName + ".rows");
  }

  private static String key(Map<String, PrimaryKeyValue> primaryKeys) {
    StringBuilder sb = new StringBuilder();
    primaryKeys.forEach((k, v) -> sb.append(k).append('\u0001').append(v.getValue()).append('\u0002'));
    return sb.toString();
  }

  @SuppressWarnings("unchecked")
  private synchronized Map<String, LinkedHashMap<String, ColumnValue>> load() {
    if (!file.exists()) {
      return new LinkedHashMap<>();
    }
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
      return (Map<String, LinkedHashMap<String, ColumnValue>>) in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new IllegalStateException("cannot read " + file, e);
    }
  }

  private synchronized void save(Map<String, LinkedHashMap<String, ColumnValue>> rows) {
    file.getParentFile().mkdirs();
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
      out.writeObject(rows);
    } catch (IOException e) {
      throw new IllegalStateException("cannot write " + file, e);
    }
  }

  public synchronized void put(RowPutChange change) {
    Map<String, LinkedHashMap<String, ColumnValue>> rows = load();
    rows.computeIfAbsent(key(change.getPrimaryKeys()), k -> new LinkedHashMap<>())
        .putAll(change.getAttributeColumns());
    save(rows);
  }

  public synchronized void delete(RowDeleteChange change) {
    Map<String, LinkedHashMap<String, ColumnValue>> rows = load();
    rows.remove(key(change.getPrimaryKeys()));
    save(rows);
  }

  /** The row with the criteria's primary key and only its asked columns (all when none is asked), or null. */
  public synchronized Row get(SingleRowQueryCriteria criteria) {
    Map<String, ColumnValue> stored = load().get(key(criteria.getPrimaryKeys()));
    if (stored == null) {
      return null;
    }
    Row row = new Row();
    stored.forEach((name, value) -> {
      if (criteria.getColumnNames().isEmpty() || criteria.getColumnNames().contains(name)) {
        row.addColumn(name, value);
      }
    });
    return row;
  }
}
