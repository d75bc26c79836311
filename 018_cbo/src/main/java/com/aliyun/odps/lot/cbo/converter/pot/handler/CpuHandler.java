/*
 * Fills in the configured ideal CPU for tasks that have none yet, so values set earlier are kept.
 * A task qualifies by the first letter of its id ("M", "R" or "J"), and only when the user CPU
 * setting for that kind is zero or negative; tasks with any other prefix are left alone.
 */
package com.aliyun.odps.lot.cbo.converter.pot.handler;

import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.converter.pot.PotConverter;

public class CpuHandler implements Handler {

  public static final Handler INSTANCE = new CpuHandler();

  private CpuHandler() {
  }

  @Override
  public void execute(PotConverter.ConvertContext convertContext) {
    OdpsRelContext odpsRelContext = convertContext.getOdpsRelContext();

    int idealCpu = odpsRelContext.getConfig().getIdealCpu();
    // A non-positive ideal CPU turns the handler off.
    if (idealCpu <= 0) {
      return;
    }

    for (Pot.Task.Builder task : convertContext.getAllTasks()) {
      if (task.hasCpu()) {
        continue;
      }

      boolean allowed = false;
      if (task.getId().startsWith("M")
          && odpsRelContext.getConfig().getUserMapCpu() <= 0) {
        allowed = true;
      } else if (task.getId().startsWith("R")
          && odpsRelContext.getConfig().getUserReduceCpu() <= 0) {
        allowed = true;
      } else if (task.getId().startsWith("J")
          && odpsRelContext.getConfig().getUserJoinCpu() <= 0) {
        allowed = true;
      }
      if (allowed) {
        task.setCpu(idealCpu);
      }
    }
  }
}
