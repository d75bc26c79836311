/*
 * Records in the optimizer config, under "odps.optimizer.auto.map.join.applied", that the
 * automatic broadcast (map) join rule took effect. The flag is set only when the user gave no map
 * join hint and the planner listener reports the AUTO broadcast join rule as critical; otherwise
 * the config is left untouched.
 */
package com.aliyun.odps.lot.cbo.converter.pot.handler;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.converter.pot.PotConverter;
import com.aliyun.odps.lot.cbo.rules.BroadcastJoinRules;
import com.aliyun.odps.optimizer.OptimizerConfig;

import org.apache.calcite.plan.volcano.PlannerMetricsListener;

/**
 * 记录Auto map join 是否在POT阶段执行过
 */
public class AutoMapJoinHandler implements Handler {

  /**
   * Shared stateless instance; the private constructor allows no others.
   */
  public static final Handler INSTANCE = new AutoMapJoinHandler();

  private AutoMapJoinHandler() {
  }

  @Override
  public void execute(PotConverter.ConvertContext convertContext) {
    OdpsRelContext odpsRelContext = convertContext.getOdpsRelContext();
    OptimizerConfig config = odpsRelContext.getConfig();

    // 用户没有设置hint && auto map join 被应用到
    boolean hasUserMapjoinHint = config.hasUserMapjoinHint();
    PlannerMetricsListener listener = odpsRelContext.getListener();
    if (!hasUserMapjoinHint && listener
        .isCritical(BroadcastJoinRules.AUTO.toString())) {
      convertContext.getOdpsRelContext().getConfig()
          .set("odps.optimizer.auto.map.join.applied", true);
    }
  }
}
