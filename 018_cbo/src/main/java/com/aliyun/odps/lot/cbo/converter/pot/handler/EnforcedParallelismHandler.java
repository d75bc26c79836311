/*
 * Copies the parallelism that operators demand onto their task as enforced parallelism. Each
 * operator mapped to a task is asked for its expected parallelism; a positive value is stored if
 * the task has none, and a value differing from one already stored raises an exception. Null or
 * non-positive expectations are ignored.
 */
package com.aliyun.odps.lot.cbo.converter.pot.handler;

import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.converter.pot.PotConverter;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;

import org.apache.calcite.rel.RelNode;

public class EnforcedParallelismHandler implements Handler {

  public static final Handler INSTANCE = new EnforcedParallelismHandler();

  private EnforcedParallelismHandler() {
  }

  @Override
  public void execute(PotConverter.ConvertContext ctx) {
    for (Pot.Task.Builder task : ctx.getAllTasks()) {
      for (RelNode n : ctx.getTask2RelNode().get(task)) {
        Integer expectedParallelism = OdpsRelOptUtils.getExpectedParallelism(n);
        // Re-read for each operator so a value stored by an earlier operator of the same task is
        // what later ones are compared against.
        Integer parallelism = task.hasEnforcedParallelism() ? task.getEnforcedParallelism() : null;

        if (expectedParallelism != null && expectedParallelism > 0) {
          if (parallelism == null) {
            task.setEnforcedParallelism(expectedParallelism);
          } else if (!parallelism.equals(expectedParallelism)) {
            // Operators in the same task must not enforce different parallelism.
            throw new RuntimeException(String.format(
                "Task %s has been enforcely set twice with different parallelism (%d, %d), "
                    + "something wrong happend.",
                task.getId(), parallelism, expectedParallelism));
          }
        }
      }
    }
  }
}
