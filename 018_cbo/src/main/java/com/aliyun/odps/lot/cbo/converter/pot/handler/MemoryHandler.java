/*
 * Estimates memory for map, reduce and join tasks that have none and whose user memory setting for
 * their kind is zero or negative, when memory estimation is enabled. The estimate is worker memory
 * plus the memory metadata of every operator in the task, scaled by the memory ratio and floored
 * at the minimum; one operator with a negative estimate leaves the task unset.
 */
package com.aliyun.odps.lot.cbo.converter.pot.handler;

import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.converter.pot.PotConverter;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;

import org.apache.calcite.rel.RelNode;

public class MemoryHandler implements Handler {

  public static final Handler INSTANCE = new MemoryHandler();

  private MemoryHandler() {
  }

  @Override
  public void execute(PotConverter.ConvertContext convertContext) {

    OdpsRelContext odpsRelContext = convertContext.getOdpsRelContext();
    if (!odpsRelContext.getConfig().enableMemoryEstimation()) {
      return;
    }


    for (Pot.Task.Builder task : convertContext.getAllTasks()) {
      if (task.hasMemory()) {
        continue;
      }

      boolean allowed = false;
      if (task.getId().startsWith("M")
          && odpsRelContext.getConfig().getUserMapMemory() <= 0) {
        allowed = true;
      } else if (task.getId().startsWith("R")
          && odpsRelContext.getConfig().getUserReduceMemory() <= 0) {
        allowed = true;
      } else if (task.getId().startsWith("J")
          && odpsRelContext.getConfig().getUserJoinMemory() <= 0) {
        allowed = true;
      }
      // else 其他非mr的task统一使用默认的
      if (!allowed) {
        continue;
      }
      OdpsRelMetadataQuery mq = OdpsRelMetadataQuery.instance();
      // Multiplied by 1024*1024 here and divided back after the ratio, so the result stays in the
      // config's unit: 1024 plus 512 from operators at ratio 1.0 gives 1536.
      double total_memory = odpsRelContext.getConfig().getWorkerMemory() * 1024 * 1024;
      for (RelNode node : convertContext.getTask2RelNode().get(task)) {
        double val = mq.memory(node);
        if (val < 0) {
          allowed = false;
          break;
        }
        total_memory += mq.memory(node);
      }
      // 所有算子的内存都能估算时才设置
      if (allowed) {
        int memory = (int) Math.max(
                total_memory
                * odpsRelContext.getConfig().getMemoryRatio() / 1024.0 / 1024.0,
                odpsRelContext.getConfig().getMinMemory());
        // Values at or above the maximum are dropped, not clamped.
        if (memory > 0 && memory < odpsRelContext.getConfig().getMaxMemory()) {
          task.setMemory(memory);
        }
      }
    }
  }
}
