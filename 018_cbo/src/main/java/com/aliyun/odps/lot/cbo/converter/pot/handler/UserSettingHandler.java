/*
 * Applies job-level user settings for CPU, memory, instances and split size to each task, only
 * when new job conf generation is enabled. Tasks accepted by HBOPlanParser.isMapTask take the map
 * CPU, memory and split size; "R" and "J" tasks take their CPU, memory and instance count.
 * Positive values overwrite whatever the task already holds; zero or negative settings leave
 * fields alone.
 */
package com.aliyun.odps.lot.cbo.converter.pot.handler;

import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.converter.pot.PotConverter;
import com.aliyun.odps.lot.cbo.converter.pot.handler.hbo.HBOPlanParser;
import com.aliyun.odps.optimizer.OptimizerConfig;

/**
 * 用户设置了作业级别的cpu，memory，reducer/joiner/splitsize instances
 */
public class UserSettingHandler implements Handler {

  /**
   * Unlike the other handlers, the class has no private constructor, so further instances can be
   * created.
   */
  public static final Handler INSTANCE = new UserSettingHandler();

  @Override
  public void execute(PotConverter.ConvertContext convertContext) {
    OptimizerConfig config = convertContext.getOdpsRelContext().getConfig();
    if (!config.enableNewGenJobConf()) {
      return;
    }

    for (Pot.Task.Builder task : convertContext.getAllTasks()) {
      int cpu = -1;
      int mem = -1;
      int instances = -1;
      int idealDataSize = -1;
      if (HBOPlanParser.isMapTask(task.getId())) {
        cpu = config.getUserMapCpu();
        mem = config.getUserMapMemory();
        idealDataSize = config.getUserSplitSize();
      } else if (task.getId().startsWith("R")) {
        cpu = config.getUserReduceCpu();
        mem = config.getUserReduceMemory();
        instances = config.getUserReducerInstances();
      } else if (task.getId().startsWith("J")) {
        cpu = config.getUserJoinCpu();
        mem = config.getUserJoinMemory();
        instances = config.getUserJoinerInstances();
      }

      if (cpu > 0) {
        task.setCpu(cpu);
      }
      if (mem > 0) {
        task.setMemory(mem);
      }
      if (instances > 0) {
        task.setParallelism(instances);
      }
      if (idealDataSize > 0) {
        task.setIdealDataSize(idealDataSize);
      }
    }
  }
}
