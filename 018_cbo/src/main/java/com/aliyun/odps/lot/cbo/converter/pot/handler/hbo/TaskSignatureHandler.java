package com.aliyun.odps.lot.cbo.converter.pot.handler.hbo;

import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.converter.pot.PotConverter;
import com.aliyun.odps.lot.cbo.converter.pot.handler.Handler;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalIdentifier;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.calcite.rel.RelNode;

/**
 * Gives every task a signature made of its operators' signatures without constant values, so a
 * history plan recorded for a task can be found again when the same query shape runs with other
 * constants. The map task id to signature goes to "odps.optimizer.task.signature", where
 * {@link HBOHandler} reads it for a partial match.
 */
public class TaskSignatureHandler implements Handler {

  public static final Handler INSTANCE = new TaskSignatureHandler();

  private TaskSignatureHandler() {
  }

  @Override
  public void execute(PotConverter.ConvertContext ctx) {
    // A linked map keeps the JSON in the order of getAllTasks. A repeated task id keeps only the
    // last signature.
    Map<String, String> taskId2Sign = new LinkedHashMap<>();
    for (Pot.Task.Builder task : ctx.getAllTasks()) {
      // Seed 17 and multiplier 31 make the result depend on node order. A task with no
      // OdpsPhysicalIdentifier nodes stays at 17, written "11".
      int sign = 17;
      for (RelNode node : ctx.getTask2RelNode().get(task)) {
        if (node instanceof OdpsPhysicalIdentifier) {
          // Overflow wraps silently, which a hash allows.
          sign = 31 * sign + ((OdpsPhysicalIdentifier) node).getSignature(true);
        }
      }
      // For example, one node of signature 5 gives 31 * 17 + 5 = 532, written "214".
      taskId2Sign.put(task.getId(), Integer.toHexString(sign));
    }
    ctx.getOdpsRelContext().getConfig().set("odps.optimizer.task.signature",
        new Gson().toJson(taskId2Sign));
  }
}
