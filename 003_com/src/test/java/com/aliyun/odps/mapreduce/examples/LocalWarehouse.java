package com.aliyun.odps.mapreduce.examples;

import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.Warehouse;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: a fresh temporary warehouse for the local MapReduce host (project "local"), tables
 * declared as "name:type,...", and drivers' mains run with System.exit turned into an exception.
 */
public final class LocalWarehouse {

  public static final String PROJECT = "local";

  /** Thrown in place of System.exit; carries the status. */
  public static class Exit extends SecurityException {
    public final int status;

    Exit(int status) {
      super("exit " + status);
      this.status = status;
    }
  }

  private LocalWarehouse() {
  }

  public static File create() throws Exception {
    File dir = Files.createTempDirectory("mr-warehouse").toFile();
    // Later Warehouse calls find the directory through this property.
    System.setProperty(Warehouse.PROPERTY, dir.getPath());
    return dir;
  }

  public static void table(String name, String columns, String partitionColumns) throws Exception {
    TableSchema schema = new TableSchema();
    // Each spec is name:type, with the type in any case; e.g. "k:bigint" gives BIGINT.
    for (String c : columns.split(",")) {
      schema.addColumn(column(c));
    }
    if (partitionColumns != null) {
      for (String c : partitionColumns.split(",")) {
        schema.addPartitionColumn(column(c));
      }
    }
    Warehouse.createTable(PROJECT, name, schema, null, false);
  }

  private static Column column(String spec) {
    String[] nt = spec.split(":");
    return new Column(nt[0], OdpsType.valueOf(nt[1].toUpperCase()));
  }

  public static void rows(String table, String partition, Object[]... rows) throws Exception {
    // An empty spec addresses the whole unpartitioned table.
    PartitionSpec spec = new PartitionSpec(partition == null ? "" : partition);
    if (!spec.isEmpty()) {
      Warehouse.createPartition(PROJECT, table, spec, true);
    }
    Warehouse.appendRows(PROJECT, table, spec, Arrays.asList(rows));
  }

  /** The rows of a table or partition, each as a list, in stored order. */
  public static List<List<Object>> read(String table, String partition) throws Exception {
    List<List<Object>> out = new ArrayList<List<Object>>();
    for (Object[] row : Warehouse.readRows(PROJECT, table,
                                           new PartitionSpec(partition == null ? "" : partition))) {
      out.add(Arrays.asList(row));
    }
    return out;
  }

  /**
   * Runs a main; returns the status of its first System.exit (a driver may catch the exception
   * that stands for it), or 0 when it returns.
   */
  @SuppressWarnings("removal")
  public static int main(Class<?> driver, String... args) throws Exception {
    SecurityManager previous = System.getSecurityManager();
    final Integer[] first = new Integer[1];
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission perm) {
      }

      @Override
      public void checkExit(int status) {
        // Only the first status is kept, so a driver that catches the Exit and exits again does
        // not overwrite it.
        if (first[0] == null) {
          first[0] = status;
        }
        throw new Exit(status);
      }
    });
    try {
      // The (Object) cast passes the array as the single String[] argument instead of spreading it
      // as varargs.
      driver.getMethod("main", String[].class).invoke(null, (Object) args);
      return first[0] == null ? 0 : first[0];
    } catch (java.lang.reflect.InvocationTargetException e) {
      if (e.getCause() instanceof Exit) {
        // Set before any Exit is thrown, so never null here.
        return first[0];
      }
      throw (Exception) e.getCause();
    } finally {
      // Restored whether main returns, exits or throws.
      System.setSecurityManager(previous);
    }
  }
}
