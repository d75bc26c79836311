/*
 * Chooses split count and ideal split size for tasks that have neither, based on the table each
 * task reads. A task's operators are scanned from last to first: a streamline write decides and
 * ends the scan, while each table scan met before one is tried in turn.
 * setMapParallelismIfApplicable derives the per-split size in MiB from table size and split count
 * and writes both values only when that size exceeds the configured minimum.
 */
package com.aliyun.odps.lot.cbo.converter.pot.handler;

import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.converter.pot.PotConverter;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMdUtils;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableScan;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.google.common.collect.ArrayListMultimap;

import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.metadata.RelMetadataQuery;

/**
 * 确定Mapper的切分大小和并行度.
 */
public class MapParallelismHandler implements Handler {

  public static final Handler INSTANCE = new MapParallelismHandler();
  /**
   * Upper bound on the split count used for sizing.
   */
  private static final int MAX_MAP_NUM = 200000;

  private MapParallelismHandler() {
  }

  @Override
  public void execute(PotConverter.ConvertContext convertContext) {
    ArrayListMultimap<Pot.Task.Builder, RelNode> task2RelNode =
            convertContext.getTask2RelNode();

    for (Pot.Task.Builder task : convertContext.getAllTasks()) {
      if (task.hasIdealDataSize() || task.hasParallelism()) {
        continue;
      }

      List<RelNode> relNodes = task2RelNode.get(task);

      /*
       * DataSource如果跟StreamlineWrite在一个Task里，则以StreamlineWrite算map。
       * 否则以DataSource读算map。
       */
      for (int i = relNodes.size() - 1; i >= 0; i--) {
        RelNode node = relNodes.get(i);
        if (node instanceof OdpsPhysicalStreamlineWrite) {
          setMapParallelismIfApplicable(node, task);
          break;
        } else if (node instanceof OdpsPhysicalTableScan) {
          setMapParallelismIfApplicable(node, task);
        }
      }
    }
  }

  private void setMapParallelismIfApplicable(RelNode node, Pot.Task.Builder task) {
    RelMetadataQuery mq = OdpsRelMetadataQuery.instance();
    int p = Math.min(mq.splitCount(node), MAX_MAP_NUM);
    if (p <= 0) {
      return;
    }

    // 遍历寻找DataSource
    List<RelNode> ts = OdpsRelMdUtils.transitiveAncestors(
        node,
        mq);
    assert ts.size() == 1;
    if (!(ts.get(0) instanceof TableScan)) {
      return;
    }
    TableScan t = (TableScan) ts.get(0);
    OdpsRelOptTable table = (OdpsRelOptTable) t.getTable();
    // Table size in bytes divided by p MiB, rounded up: a 10240 MiB table with p = 20 gives 512.
    int dataSize = (int) Math.ceil(table.getSize() / (p * 1024.0 * 1024.0));
    if (dataSize <= 1) {
      return;
    }
    OdpsRelContext odpsRelContext = OdpsRelContext.getInstance(node.getCluster());
    int maxDataSize =
            odpsRelContext.getConfig().getInteger(
                    "odps.sql.mapper.max.ideal.split.size",
                    Integer.MAX_VALUE);
    int minDataSize =
            odpsRelContext.getConfig().getInteger(
                    "odps.sql.mapper.min.ideal.split.size",
                    256);

    // With the default minimum of 256, the 512 above sets parallelism 20 and ideal size min(512,
    // maximum); 256 or less leaves the task unchanged.
    if (dataSize > minDataSize) {
      task.setParallelism(p);
      task.setIdealDataSize(Math.min(dataSize, maxDataSize));
    }
  }
}
