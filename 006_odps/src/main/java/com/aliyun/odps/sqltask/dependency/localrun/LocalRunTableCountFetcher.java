/*
 * Counts the rows an execution plan will read in a local run. The constructor walks every operator
 * of every task in the plan's task tree and, for each operator whose data source is a table scan,
 * adds the row count of the scanned local table data. getTableCount returns that total, computed
 * once at construction. A scan that lists partitions adds only those found; a scan listing none
 * adds every partition of a partitioned table, or the whole table otherwise.
 */
package com.aliyun.odps.sqltask.dependency.localrun;

import alsario.odps.PartitionSpecProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.Tablescan;

import com.aliyun.odps.compiler.TableInfo;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunPartition;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunTable;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.operation.TableCountFetcher;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class LocalRunTableCountFetcher extends TableCountFetcher {
  /**
   * Running total over all scans; a table scanned by two operators is counted twice.
   */
  private long count = 0;

  public LocalRunTableCountFetcher(Pot.ExecutionPlan pot, Logger logger, TableInfo targetTable) {
    super(pot, logger, targetTable);
    Pot.TaskTree taskTree = pot.getPot();
    for (int i = 0; i < taskTree.getTasksList().size(); ++i) {
      Pot.Task task = taskTree.getTasks(i);

      for (int j = 0; j < task.getOperatorTreeCount(); ++j) {
        alsario.odps.pot.Pot.PhysicalOperator operator= task.getOperatorTree(j);
        if (operator.hasDataSource() && operator.getDataSource().hasTableScan()) {
          Tablescan.TableScan tableScan = operator.getDataSource().getTableScan();
          count += getTableScanCount(tableScan);
        }

      }

    }
  }

  private long getTableScanCount(Tablescan.TableScan tableScan) {
    long rowCount = 0;
    LocalRunTable tableData = new LocalRunTable(tableScan.getProject(), tableScan.getTable());

    if (tableScan.getPartitionsList().size() > 0) {
      for (PartitionSpecProtos.PartitionSpec part : tableScan.getPartitionsList()) {
        // Each spec item becomes a pair of key and constant value, converted through
        // LocalRunUtils, to look up the local partition.
        List<ImmutablePair<String, Object>> partSpec =
          part.getItemsList().stream()
            .map(item -> new ImmutablePair<String, Object>(item.getKey(), LocalRunUtils.getConstantObject(item.getValue())))
            .collect(Collectors.toList());
        LocalRunPartition localRunPartition = tableData.getPartition(partSpec);
        // Listed partitions that have no local data add zero.
        if (localRunPartition != null) {
          rowCount += localRunPartition.getData().getNumRows();
        }
      }
    } else {
      // only process when partition is null
      if (tableData.isPartitionTable()) {
        // Without listed partitions, a partitioned table contributes the rows of all its
        // partitions.
        for (LocalRunPartition localRunPartition : tableData.getAllPartitions()) {
          rowCount += localRunPartition.getData().getNumRows();
        }
      } else {
        rowCount += tableData.getTableData().getNumRows();
      }
    }
    return rowCount;
  }

  @Override
  public long getTableCount() {
    return count;
  }
}
