/*
 * Bundles what an optimizer needs, such as type conversion, logging, metrics, function resolution,
 * metadata, settings, scratch space and query context. Instances are made only through the nested
 * builder, because both constructors are private. The built object keeps the very references it
 * was given, so callers and the optimizer share the same settings and lists.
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

import java.util.List;
import java.util.Properties;

import org.apache.calcite.rel.RelNode;

public class PlannerContext {
  private final TypeConversion tc;
  private final Logger logger;
  private final MetricsMonitor monitor;
  private final FunctionResolver resolver;
  /**
   * Set only through the builder's altPreOpts; OptimizerFactory's long overload never sets it, so
   * there it stays null.
   */
  private final List<RelNode> altPreOpts;
  /**
   * Like the fields below it, not final, yet the class has no setters, so these values do not
   * change after construction.
   */
  private Odps odps;
  private Properties settings;
  private ScratchDir scratchDir;
  private QueryContext queryContext;

  private DataVersionExceptoinManager dataVersionExceptoinManager;


  private PlannerContext(TypeConversion tc, Logger logger,
      MetricsMonitor monitor, FunctionResolver resolver) {
    this(tc, logger, monitor, resolver, null, null, null, null, null, null);
  }

  private PlannerContext(TypeConversion tc, Logger logger, MetricsMonitor monitor,
      FunctionResolver resolver, List<RelNode> altPreOpts,
      Odps odps, Properties settings, ScratchDir scratchDir,
      QueryContext queryContext,
      DataVersionExceptoinManager dataVersionExceptoinManager) {
    this.tc = tc;
    this.logger = logger;
    this.monitor = monitor;
    this.resolver = resolver;
    this.altPreOpts = altPreOpts;
    this.odps = odps;
    this.settings = settings;
    this.scratchDir = scratchDir;
    this.queryContext = queryContext;
    this.dataVersionExceptoinManager = dataVersionExceptoinManager;
  }

  public TypeConversion getTypeConversion() {
    return tc;
  }

  public Logger getLogger() {
    return logger;
  }

  public MetricsMonitor getMonitor() {
    return monitor;
  }

  public static PlannerContextBuilder builder() {
    return new PlannerContextBuilder();
  }

  public FunctionResolver getResolver() {
    return resolver;
  }

  /**
   * Returns the stored list itself, so changes made through it are seen by every holder of this
   * context.
   */
  public List<RelNode> getAltPreOpts() {
    return altPreOpts;
  }

  public Odps getOdps() {
    return odps;
  }

  /**
   * The same Properties object that was passed to the builder, so later edits to it are visible
   * here.
   */
  public Properties getSettings() {
    return settings;
  }

  public ScratchDir getScratchDir() {
    return scratchDir;
  }

  public QueryContext getQueryContext() {
    return queryContext;
  }

  public DataVersionExceptoinManager getDataVersionExceptoinManager() {
    return dataVersionExceptoinManager;
  }

  /**
   * Every field starts null, and any field whose setter is not called stays null in the built
   * context; only queryContext guards against null.
   */
  public static class PlannerContextBuilder {
    private TypeConversion buildingTc;
    private Logger buildingLogger;
    private MetricsMonitor buildingMonitor;
    private FunctionResolver buildingResolver;
    private List<RelNode> buildingAltPreOpts;
    private Odps odps;
    private Properties settings;
    private ScratchDir scratchDir;
    private QueryContext queryContext;
    private DataVersionExceptoinManager dataVersionExceptoinManager;

    public PlannerContextBuilder typeConversion(TypeConversion tc) {
      this.buildingTc = tc;
      return this;
    }

    public PlannerContextBuilder logger(Logger log) {
      this.buildingLogger = log;
      return this;
    }

    public PlannerContextBuilder monitor(MetricsMonitor monitor) {
      this.buildingMonitor = monitor;
      return this;
    }

    public PlannerContextBuilder resolver(FunctionResolver resolver) {
      this.buildingResolver = resolver;
      return this;
    }

    public PlannerContextBuilder altPreOpts(List<RelNode> altPreOpts) {
      this.buildingAltPreOpts = altPreOpts;
      return this;
    }

    public PlannerContextBuilder odps(Odps odps) {
      this.odps = odps;
      return this;
    }

    public PlannerContextBuilder dataVersionExceptionManager(
        DataVersionExceptoinManager dataVersionExceptoinManager) {
      this.dataVersionExceptoinManager = dataVersionExceptoinManager;
      return this;
    }

    /**
     * Can be called more than once; each call makes a new context that shares the same referenced
     * objects.
     */
    public PlannerContext build() {
      return new PlannerContext(this.buildingTc, this.buildingLogger,
          this.buildingMonitor, this.buildingResolver,
          this.buildingAltPreOpts,
          this.odps, this.settings, this.scratchDir, this.queryContext,
          this.dataVersionExceptoinManager);
    }

    /**
     * Stores the reference, not a copy of the properties.
     */
    public PlannerContextBuilder settings(Properties settings) {
      this.settings = settings;
      return this;
    }

    public PlannerContextBuilder scratchDir(ScratchDir scratchDir) {
      this.scratchDir = scratchDir;
      return this;
    }

    public PlannerContextBuilder queryContext(QueryContext queryContext) {
      // Checked only when assertions are enabled; otherwise a null passes through silently.
      assert queryContext != null;
      this.queryContext = queryContext;
      return this;
    }

  }
}
