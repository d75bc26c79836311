/*
 * Holds execution data for one plan: its id, task-to-table and stats maps, inputs and outputs kept
 * in insertion order, the query, settings and profile files. TablePartition builds a
 * table/partition name for an output target.
 */
package com.aliyun.odps.sqltask.operation;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.sqltask.DDLPlanStatItem;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class SqlActionExecutorContext {

  int planId;
  Map<String,String> potTask2TableMapping;
  Map<String, DDLPlanStatItem> stats;
  public Map<String, Map<String, List<String>> > inputs = new LinkedHashMap<>();
  public Map<String, Map<String, TablePartition>> outputs = new LinkedHashMap<>();
  public String query;
  public Map<String, String> settings;
  public Map<String, String> profileDirFiles = new HashMap<>();
  Map<String,String> tableTempPath= new HashMap<>();

  public static class TablePartition {
    public String cluster;
    public String tableName;
    public PartitionSpec partitionSpec;

    /**
     * When extra is null the object's own spec is used. Otherwise the own spec is copied and
     * extra's entries are added on top, replacing any matching keys. With a spec, partName is
     * built escaped or plain and joined to the table as "table/partName". With no spec, partName
     * is null and the full string is just the table name.
     */
    public Pair<String, String> getFullStringAndPartName(Map<String, String> extra, boolean escape) {
      PartitionSpec newPartitionSpec = null;
      if (extra == null) {
        newPartitionSpec = partitionSpec;
      } else {
        // A new spec is built, so extra never changes this.partitionSpec. With no own spec and an
        // empty extra map, the result is an empty spec rather than null.
        newPartitionSpec = new PartitionSpec();
        if (this.partitionSpec != null) {
          for(String key : this.partitionSpec.keys()) {
            newPartitionSpec.set(key,this.partitionSpec.get(key));
          }
        }
        for (Map.Entry<String, String> it : extra.entrySet()) {
          newPartitionSpec.set(it.getKey(), it.getValue());
        }
      }
      String partName = null;
      if (newPartitionSpec != null) {
        partName = escape
                       ? PartitionUtils.escapePartSpec(newPartitionSpec)
                       : PartitionUtils.getPartSpecStr(newPartitionSpec);
      }
      String fullString = partName == null ? tableName : tableName + "/" + partName;
      return Pair.of(fullString, partName);
    }

    /**
     * Returns only the full table/partition string; the bare partition name is dropped.
     */
    public String getFullString(Map<String, String> extra, boolean escape) {
      return getFullStringAndPartName(extra, escape).getLeft();
    }
  }

}
