/*
 * Table access of the local MapReduce host (both job APIs): reads the rows of an input table or
 * partition (optionally some columns) from the warehouse stand-in, and writes a job's output rows
 * when the job ends, overwriting or appending, creating a missing output partition.
 */
package com.aliyun.odps.mapreduce.runner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.Volumes;
import com.aliyun.odps.Warehouse;
import com.aliyun.odps.volume.FileSystem;

public final class LocalTables {

  private LocalTables() {
  }

  /** One map input: the rows of a table or of one partition, with their columns. */
  public static class Split {
    public final String project;
    public final String table;
    public final PartitionSpec partition;
    public final Column[] columns;
    public final List<Object[]> rows;

    Split(String project, String table, PartitionSpec partition, Column[] columns,
          List<Object[]> rows) {
      this.project = project;
      this.table = table;
      this.partition = partition;
      this.columns = columns;
      this.rows = rows;
    }
  }

  /** "project.table" or "table" in the default project: {project, table}. */
  public static String[] qualify(String project, String defaultProject, String table) {
    if (project == null && table.contains(".")) {
      return table.split("\\.", 2);
    }
    return new String[]{project == null || project.isEmpty() ? defaultProject : project, table};
  }

  /**
   * The splits of an input: the partitions matching the (possibly partial) partition spec when one
   * is given, else every partition of a partitioned table, else the whole table. cols null or
   * empty: all data columns.
   */
  public static List<Split> readInput(String project, String table, PartitionSpec part,
                                      String[] cols) throws IOException {
    try {
      TableSchema schema = Warehouse.readSchema(project, table);
      List<Column> all = schema.getColumns();
      int[] pick;
      Column[] columns;
      if (cols == null || cols.length == 0) {
        columns = all.toArray(new Column[0]);
        pick = null;
      } else {
        columns = new Column[cols.length];
        pick = new int[cols.length];
        for (int i = 0; i < cols.length; i++) {
          if (!schema.containsColumn(cols[i].trim())) {
            throw new IOException("ODPS-0720001: Column not found: " + cols[i] + " in " + table);
          }
          pick[i] = schema.getColumnIndex(cols[i].trim());
          columns[i] = all.get(pick[i]);
        }
      }
      List<PartitionSpec> parts = new ArrayList<>();
      if (schema.getPartitionColumns().isEmpty()) {
        if (part != null && !part.isEmpty()) {
          throw new IOException("ODPS-0720001: Table " + table + " is not partitioned");
        }
        parts.add(new PartitionSpec());
      } else if (part != null && !part.isEmpty()) {
        for (PartitionSpec p : Warehouse.listPartitions(project, table)) {
          boolean match = true;
          for (String k : part.keys()) {
            String v = null;
            for (String pk : p.keys()) {
              v = pk.equalsIgnoreCase(k) ? p.get(pk) : v;
            }
            match &= part.get(k).equals(v);
          }
          if (match) {
            parts.add(p);
          }
        }
        if (parts.isEmpty()) {
          throw new IOException("ODPS-0720001: Partition not found: " + table + "/" + part);
        }
      } else {
        parts.addAll(Warehouse.listPartitions(project, table));
      }
      List<Split> splits = new ArrayList<>();
      for (PartitionSpec p : parts) {
        List<Object[]> rows = Warehouse.readRows(project, table, p);
        if (pick != null) {
          List<Object[]> picked = new ArrayList<>(rows.size());
          for (Object[] row : rows) {
            Object[] r = new Object[pick.length];
            for (int i = 0; i < pick.length; i++) {
              r[i] = pick[i] < row.length ? row[pick[i]] : null;
            }
            picked.add(r);
          }
          rows = picked;
        }
        splits.add(new Split(project, table, p, columns, rows));
      }
      return splits;
    } catch (OdpsException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /** The data columns of an output table. */
  public static Column[] outputColumns(String project, String table) throws IOException {
    try {
      return Warehouse.readSchema(project, table).getColumns().toArray(new Column[0]);
    } catch (OdpsException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /** Checks that the output exists (a missing partition of a partitioned table is created on write). */
  public static void checkOutput(String project, String table, PartitionSpec part)
      throws IOException {
    try {
      boolean partitioned = !Warehouse.readSchema(project, table).getPartitionColumns().isEmpty();
      if (partitioned != (part != null && !part.isEmpty())) {
        throw new IOException("ODPS-0720001: " + (partitioned ? "Partition required for "
                                                               : "Table is not partitioned: ")
                              + project + "." + table);
      }
    } catch (OdpsException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * The file system of the volume partition a job names under label in its setting volumes (lines
   * of [project.]volume TAB partition TAB label); an output partition's folder is created, an
   * input partition's file system is read only.
   */
  public static FileSystem volume(String defaultProject, String volumes, String label,
                                  boolean output) throws IOException {
    if (volumes != null) {
      for (String line : volumes.split("\n")) {
        String[] f = line.split("\t", -1);
        if (f[2].equals(label)) {
          String[] pv = qualify(null, defaultProject, f[0]);
          try {
            Path dir = Volumes.dir(pv[0], pv[1]).resolve(f[1]);
            if (output) {
              Files.createDirectories(dir);
            } else if (!Files.isDirectory(dir)) {
              throw new IOException("ODPS-0720001: Volume partition not found: " + f[0] + "/" + f[1]);
            }
            return new FileSystem(dir.toFile(), !output);
          } catch (OdpsException e) {
            throw new IOException(e.getMessage(), e);
          }
        }
      }
    }
    throw new IOException("ODPS-0720001: No " + (output ? "output" : "input") + " volume labeled "
                          + label);
  }

  public static void write(String project, String table, PartitionSpec part, boolean overwrite,
                           List<Object[]> rows) throws IOException {
    PartitionSpec spec = part == null ? new PartitionSpec() : part;
    try {
      if (!spec.isEmpty()) {
        Warehouse.createPartition(project, table, spec, true);
      }
      if (overwrite) {
        Warehouse.truncate(project, table, spec.isEmpty() ? null : spec);
      }
      if (!rows.isEmpty()) {
        Warehouse.appendRows(project, table, spec, rows);
      }
    } catch (OdpsException e) {
      throw new IOException(e.getMessage(), e);
    }
  }
}
