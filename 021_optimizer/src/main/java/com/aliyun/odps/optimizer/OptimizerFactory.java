/*
 * Creates Optimizer instances: it loads one implementation class by name, instantiates it, and
 * hands it a PlannerContext. The long overload builds that context from its arguments and
 * delegates to the one-argument overload.
 */
package com.aliyun.odps.optimizer;

import com.aliyun.odps.compiler.exception.DataVersionExceptoinManager;
import com.aliyun.odps.compiler.function.FunctionResolver;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.QueryContext;
import com.aliyun.odps.compiler.meta.ScratchDir;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.lot.cbo.monitor.MetricsMonitor;

import java.util.Properties;

public class OptimizerFactory {

  /**
   * Resolved once, when the class is initialised; if the named class is absent, the
   * RuntimeException thrown here turns every later use of OptimizerFactory into an initialisation
   * error.
   */
  private static final Class<? extends Optimizer> DEFAULT_CLZ;
  static {
    try {
      // The cast is unchecked, so a class that does not implement Optimizer gets past this line
      // and fails only at the assignment in getOptimizer, with a ClassCastException.
      DEFAULT_CLZ = (Class<? extends Optimizer>)Class.forName("com.aliyun.odps.lot.cbo.CboOptimizer");
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public static Optimizer getOptimizer(TypeConversion tc, Logger logger,
      MetricsMonitor monitor, FunctionResolver resolver, Odps odps,
      Properties settings, ScratchDir scratchDir, QueryContext queryContext,
      DataVersionExceptoinManager dataVersionExceptoinManager) {
    PlannerContext ctx = PlannerContext.builder()
        .typeConversion(tc)
        .logger(logger)
        .monitor(monitor)
        .resolver(resolver)
        .odps(odps)
        .settings(settings)
        .scratchDir(scratchDir)
        .queryContext(queryContext)
        .dataVersionExceptionManager(dataVersionExceptoinManager).build();
    return getOptimizer(ctx);
  }

  /**
   * 除非是测试替换 optimizer 实现类，否则不要使用该类，使用上面的方法
   */
  public static Optimizer getOptimizer(PlannerContext ctx) {
    try {
      // newInstance needs an accessible no-argument constructor; each call yields a fresh
      // optimizer, so no instance is shared between callers.
      Optimizer opt = DEFAULT_CLZ.newInstance();
      // Runs before the optimizer is returned, so callers always receive one that already holds
      // this context.
      opt.set(ctx);
      return opt;
    } catch (InstantiationException | IllegalAccessException e) {
      // Both reflective failures are rethrown unchecked with the cause kept.
      throw new RuntimeException(e);
    }
  }

}
