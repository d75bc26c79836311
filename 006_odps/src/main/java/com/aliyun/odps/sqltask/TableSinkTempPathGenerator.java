/*
 * Builds temporary output directories for table sinks within one plan. Paths are cached by target
 * signature, so asking again for the same target returns the same path. A new path is a storage
 * base, then the context temp prefix, then planId, an underscore, a per-generator counter and
 * "/data/". The clusters of tables written through their own storage location are collected for
 * callers through getClusters.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.ProjectInfo;
import com.aliyun.odps.sqltask.pot.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TableSinkTempPathGenerator {
  private Map<String, String> signatureToPath;
  /**
   * This counter starts at 0 and advances once per new path. With planId 5, the first target gets
   * "5_0/data/" and the second gets "5_1/data/".
   */
  private long id;
  private int planId;
  private Set<String> clusters;

  public Set<String> getClusters() {
    return clusters;
  }
  private ProjectInfo projectInfo;

  public TableSinkTempPathGenerator(int planId) {
    this.signatureToPath = new HashMap<>();
    this.planId = planId;
    this.projectInfo = Context.getInstance().getDependencyFactory().getProjectInfo();
    this.clusters = new HashSet<>();
  }

  public String getTempPath(Table table, boolean createTableAs, String target) {
    // Lookup uses only the target, so on a hit the table and flags are ignored and the counter
    // does not advance.
    if (signatureToPath.containsKey(target)) {
      return signatureToPath.get(target);
    }

    StringBuilder tempDir = new StringBuilder();
    // Create-table-as, memory and external tables use the project base URI with an empty cluster
    // name, and no cluster is recorded.
    if (createTableAs || table.isMemoryTable() || table.isExternal()) {
      tempDir.append(projectInfo.getPanguUri(table.getProject(), ""));
    } else {
      String cluster = projectInfo.getClusterNameByPath(table.getSd().getLocation());
      tempDir.append(projectInfo.getPanguUri(table.getProject(), cluster));
      clusters.add(cluster);
    }
    tempDir.append(Context.getInstance().getTmpDirPrefix());
    // Plan id and counter are joined with a separator, so plan 1 with id 23 and plan 12 with id 3
    // give distinct names.
    tempDir.append(planId);
    tempDir.append('_');
    tempDir.append(id++);
    tempDir.append("/data/");


    String path = tempDir.toString();
    signatureToPath.put(target, path);
    return path;
  }

  public String getTempPath(Context context, Table table, PartitionSpec partSpec,
                            Boolean isOverWrite, String target) {
    if (signatureToPath.containsKey(target)) {
      return signatureToPath.get(target);
    }

    StringBuilder tempDir = new StringBuilder();
    // Memory and external tables take the project base URI; other tables take the sink location
    // for this partition and overwrite mode.
    if (table.isMemoryTable() || table.isExternal() ) {
      tempDir.append(projectInfo.getPanguUri(table.getProject(), ""));
      tempDir.append(Context.getInstance().getTmpDirPrefix());
    } else {
      String sinkTempPath = context.getOdps().getProjects().get(table.getProject())
          .getTableSinkPath(table.getTable(), partSpec,  isOverWrite);
      // This keeps the prefix as a child directory, so "a/b" becomes "a/b/" before the prefix is
      // appended.
      if (!sinkTempPath.endsWith("/")) {
        sinkTempPath += "/";
      }
      String cluster = projectInfo.getClusterNameByPath(sinkTempPath);
      tempDir.append(sinkTempPath);
      clusters.add(cluster);
    }
    tempDir.append(Context.getInstance().getTmpDirPrefix());
    tempDir.append(planId);
    tempDir.append('_');
    tempDir.append(id++);
    tempDir.append("/data/");

    String path = tempDir.toString();
    signatureToPath.put(target, path);
    return path;
  }
}
