/*
 * Stand-in for the service SDK's local-run warehouse: a folder (given by the caller) with
 *   <project>/tables/<table>/__schema__       project=, table=, columns= and partitions= lines
 *                                              (name:type,... each)
 *   <project>/tables/<table>[/k=v...]/<file>  rows as CSV (UTF-8, \N for null), one folder level
 *                                              per partition column
 * Tables that are not there yet are downloaded from the service client set with setOdps, up to
 * the record limit.
 */
package com.aliyun.odps.local.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.local.common.utils.SchemaUtils;

public class WareHouse {

  private static final Map<String, WareHouse> INSTANCES = new ConcurrentHashMap<>();
  private static volatile WareHouse current;

  private final File root;
  private Odps odps;
  private String tunnelEndpoint;
  private long recordLimit = Long.MAX_VALUE;

  private WareHouse(File root) {
    this.root = root;
  }

  /** The warehouse in the given folder; it becomes the one getInstance() returns. */
  public static WareHouse getInstance(String dir) {
    File root = new File(dir).getAbsoluteFile();
    current = INSTANCES.computeIfAbsent(root.getPath(), k -> new WareHouse(root));
    return current;
  }

  /** The warehouse last opened, else the folder "warehouse" in the working directory. */
  public static WareHouse getInstance() {
    WareHouse wh = current;
    return wh != null ? wh : getInstance("warehouse");
  }

  public File getWarehouseDir() {
    return root;
  }

  public File getProjectDir(String project) {
    return new File(root, project);
  }

  public File getTableDir(String project, String table) {
    return new File(new File(getProjectDir(project), "tables"), table);
  }

  public boolean existsTable(String project, String table) {
    return new File(getTableDir(project, table), SchemaUtils.SCHEMA_FILE).isFile();
  }

  public List<String> getProjectNames() {
    String[] names = root.list((dir, name) -> new File(dir, name).isDirectory());
    List<String> list = names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
    list.sort(null);
    return list;
  }

  /** The table's description, or null when the warehouse doesn't hold the table. */
  public TableMeta getTableMeta(String project, String table) {
    return existsTable(project, table) ? SchemaUtils.readSchema(getTableDir(project, table)) : null;
  }

  /** Each partition of the table with the folder that holds its rows. */
  public Map<PartitionSpec, File> getPartitionToPathMap(String project, String table) {
    Map<PartitionSpec, File> map = new LinkedHashMap<>();
    TableMeta meta = getTableMeta(project, table);
    if (meta != null && meta.getPartitions() != null && meta.getPartitions().length > 0) {
      collectPartitions(getTableDir(project, table), meta.getPartitions().length, new PartitionSpec(), map);
    }
    return map;
  }

  private static void collectPartitions(File dir, int depth, PartitionSpec spec, Map<PartitionSpec, File> map) {
    if (depth == 0) {
      map.put(spec, dir);
      return;
    }
    File[] subs = dir.listFiles(f -> f.isDirectory() && f.getName().contains("="));
    if (subs == null) {
      return;
    }
    Arrays.sort(subs);
    for (File sub : subs) {
      String[] kv = sub.getName().split("=", 2);
      PartitionSpec next = new PartitionSpec();
      for (String key : spec.keys()) {
        next.set(key, spec.get(key));
      }
      next.set(kv[0], kv[1]);
      collectPartitions(sub, depth - 1, next, map);
    }
  }

  public Odps getOdps() {
    return odps;
  }

  public void setOdps(Odps odps) {
    this.odps = odps;
  }

  public String getTunnelEndpoint() {
    return tunnelEndpoint;
  }

  public void setTunnelEndpoint(String tunnelEndpoint) {
    this.tunnelEndpoint = tunnelEndpoint;
  }

  public long getRecordLimit() {
    return recordLimit;
  }

  /** Rows downloaded per table or partition; blank means no limit. */
  public void setRecordLimit(String limit) {
    recordLimit = limit == null || limit.trim().isEmpty() ? Long.MAX_VALUE : Long.parseLong(limit.trim());
  }
}
