/*
 * Sets ideal data size and parallelism for reduce ("R") and join ("J") tasks when dynamic
 * parallelism is on. It stops early if the feature is disabled, if an available HBO plan disables
 * it, or if the job priority is blacklisted. For each qualifying task, getDecayFactor scales the
 * configured ideal size by per-operator complexity factors, and getParallelism takes a fixed
 * setting or the largest split count of the task's streamline reads. Values already on a task are
 * kept.
 */
package com.aliyun.odps.lot.cbo.converter.pot.handler;

import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.converter.pot.PotConverter;
import com.aliyun.odps.lot.cbo.converter.pot.handler.complexity.ComplexityUtils;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.google.common.base.Splitter;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelMetadataQuery;

public class DynamicParallelismHandler implements Handler {

  public static final Handler INSTANCE = new DynamicParallelismHandler();

  private DynamicParallelismHandler() {
  }

  @Override
  public void execute(PotConverter.ConvertContext convertContext) {
    OdpsRelContext odpsRelContext = convertContext.getOdpsRelContext();
    if (!odpsRelContext.getConfig().isDynamicParallelismEnabled()) {
      return;
    }

    // HBO plan available && HBO disables dynamic parallelism
    if (odpsRelContext.getConfig()
        .isHBOPlanAvailable() && odpsRelContext.getConfig().isHBODisableDynamicParallelism()) {
      return;
    }

    // check black list of priority
    Splitter splitter = Splitter.on(",").trimResults().omitEmptyStrings();
    // The blacklist is comma-separated, trimmed, with empty entries dropped, so " 1, ,3" yields
    // {"1", "3"}; an empty priority never matches.
    Set<String> list = Sets.newHashSet(
        splitter.split(odpsRelContext.getConfig().getBlackListOfDynamicParallelism()));
    String priority = odpsRelContext.getConfig().getSkynetPriority();
    if (!priority.isEmpty() && list.contains(priority)) {
      return;
    }

    Multimap<Pot.Task.Builder, RelNode> task2RelNode = convertContext.getTask2RelNode();
    for (Pot.Task.Builder task : convertContext.getAllTasks()) {
      boolean allowed = false;
      // Only tasks whose user instance count for their kind is zero or negative are sized; map and
      // other tasks are skipped.
      if (task.getId().startsWith("R")
          && odpsRelContext.getConfig().getUserReducerInstances() <= 0) {
        allowed = true;
      } else if (task.getId().startsWith("J")
          && odpsRelContext.getConfig().getUserJoinerInstances() <= 0) {
        allowed = true;
      }

      if (!allowed) {
        continue;
      }

      if (!task.hasIdealDataSize()) {
        // Example: ideal size 256 and decay factor 0.5 give 128; a minimum of 64 keeps 128, a
        // minimum of 200 raises it to 200. Non-positive results are not stored.
        int idealDataSize = (int) Math.floor(odpsRelContext.getConfig().getIdealSize() * getDecayFactor(task, odpsRelContext, task2RelNode));
        idealDataSize = Math.max(idealDataSize, odpsRelContext.getConfig().getMinIdealSize());
        if (idealDataSize > 0) {
          task.setIdealDataSize(idealDataSize);
        }
      }
      if (!task.hasParallelism()) {
        int parallelism = getParallelism(task, odpsRelContext, task2RelNode);
        if (parallelism > 0) {
          task.setParallelism(parallelism);
        }
      }
    }
  }

  /**
   * Returns 1.0 when estimation is off; otherwise multiplies the complexity factors of all
   * operators mapped to the task, then the adjust factor, e.g. 0.8 and 0.5 with adjust 1.0 give
   * 0.4.
   */
  private double getDecayFactor(Pot.Task.Builder task, OdpsRelContext odpsRelContext,
                              Multimap<Pot.Task.Builder, RelNode> task2RelNode) {
    if (!odpsRelContext.getConfig().enableEstimateIdealSize()) {
      return 1.0;
    }

    Collection<RelNode> nodes = task2RelNode.get(task);
    if (task == null) {
      return 1.0;
    }
    double finalFactor = 1.0;
    for (RelNode relNode : nodes) {
      finalFactor *= ComplexityUtils.getDecayFactor(relNode);
    }
    return finalFactor * odpsRelContext.getConfig().getAdjustFactor();
  }

  private int getParallelism(Pot.Task.Builder task, OdpsRelContext odpsRelContext,
      Multimap<Pot.Task.Builder, RelNode> task2RelNode) {
    // A positive configured parallelism overrides estimation for every task.
    int parallelism = odpsRelContext.getConfig().getParallelism();
    if (parallelism > 0) {
      return parallelism;
    }

    if (!odpsRelContext.getConfig().isEstimateParallelismEnabled()) {
      return -1;
    }

    RelMetadataQuery mq = OdpsRelMetadataQuery.instance();

    Collection<RelNode> nodes = task2RelNode.get(task);
    if (nodes == null) {
      return -1;
    }
    // Starting from the non-positive config value, keeps the largest split count among streamline
    // reads; with none, that start value comes back and the caller sets nothing.
    for (RelNode node : nodes) {
      if (node instanceof OdpsPhysicalStreamlineRead) {
        Integer val = mq.splitCount(node);
        parallelism = (val > parallelism) ? val : parallelism;
      }
    }

    return parallelism;
  }
}
