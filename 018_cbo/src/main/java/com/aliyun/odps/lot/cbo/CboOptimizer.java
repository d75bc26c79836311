/*
 * Performs cost-based query plan optimization: a caller-supplied builder turns the query into a
 * Calcite relational tree, which is rewritten with hints, passed with a list of heuristic (Hep)
 * programs to a pre-transformer, then run through a cost-based planner whose rule set is filtered
 * by configuration, validated, and converted into a protobuf execution plan. The outer optimize
 * method wraps one processor run with metrics, metadata setup and teardown, and on certain
 * failures retries either with named rules switched off or with a reduced rule set and naive
 * metadata. set must be called before optimize, because the planner context it stores feeds the
 * lazily built relational context, the cluster and the metadata manager. Registered listeners are
 * told about the plan at each stage.
 */
package com.aliyun.odps.lot.cbo;

import alsario.odps.pot.Pot;

import com.aliyun.odps.PerformanceDuration;
import com.aliyun.odps.compiler.exception.DataVersionException;
import com.aliyun.odps.compiler.exception.PlanMismatchException;
import com.aliyun.odps.lot.cbo.converter.pot.PotConverter;
import com.aliyun.odps.lot.cbo.freeride.FreeridePlanner;
import com.aliyun.odps.lot.cbo.hint.HintParser;
import com.aliyun.odps.lot.cbo.hint.HintRewriter;
import com.aliyun.odps.lot.cbo.monitor.MonitorFactory;
import com.aliyun.odps.lot.cbo.monitor.MulticastMetricsMonitor;
import com.aliyun.odps.lot.cbo.plan.splitting.OdpsSplittingException;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.DisruptorSplitInfoGenerator;
import com.aliyun.odps.lot.cbo.planner.MainTransformer;
import com.aliyun.odps.lot.cbo.planner.PlannerFactory;
import com.aliyun.odps.lot.cbo.planner.PreTransformer;
import com.aliyun.odps.lot.cbo.planner.TurnOffRuleException;
import com.aliyun.odps.lot.cbo.profiling.PlanMetrics;
import com.aliyun.odps.lot.cbo.rel.core.VirtualRoot;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataProviderFactory;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.rex.OdpsRexBuilder;
import com.aliyun.odps.lot.cbo.rules.OptimizePhase;
import com.aliyun.odps.lot.cbo.rules.RuleCollection;
import com.aliyun.odps.lot.cbo.type.OdpsRelDataTypeFactory;
import com.aliyun.odps.lot.cbo.utils.DotPrinter;
import com.aliyun.odps.lot.cbo.utils.OdpsTimer;
import com.aliyun.odps.lot.cbo.validator.RelValidator;
import com.aliyun.odps.lot.cbo.validator.RelValidatorFactory;
import com.aliyun.odps.lot.cbo.validator.TableSinkRelValidator;
import com.aliyun.odps.optimizer.Optimizer;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.aliyun.odps.optimizer.OptimizerListener;
import com.aliyun.odps.optimizer.PlannerContext;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.GsonBuilder;
import com.google.protobuf.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepMatchOrder;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.JaninoRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.sql.SqlExplainLevel;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.commons.compiler.CompilerFactoryFactory;

/**
 * Entry point of the optimizer; the inner processor classes read this object's config, rules,
 * listeners and context, so they only exist per optimizer instance.
 */
public class CboOptimizer implements Optimizer {

  private static final Log LOG = LogFactory.getLog(CboOptimizer.class);

  /**
   * Calcite framework config handed to the relational-tree builder and to every planner factory.
   */
  private final FrameworkConfig config;
  /**
   * Base rule set for the cost-based phase, before black/white lists and config switches are
   * applied in getRuleSet.
   */
  private final Set<RelOptRule> rules;
  /**
   * Planner context stored by set(); null until then, and most methods dereference it.
   */
  protected PlannerContext ctx;
  /**
   * Built lazily by getOdpsRelContext and cached for the life of this optimizer.
   */
  protected OdpsRelContext odpsRelContext;
  private List<OptimizerListener> listeners;

    /**
     * Uses the default rule collection of the main optimize phase.
     */
    public CboOptimizer() {
        this(RuleCollection.builder(OptimizePhase.OPTIMIZE).build());
    }

    /**
     * Builds a default framework config around a fresh root schema.
     */
    public CboOptimizer(Set<RelOptRule> rules) {
        this(Frameworks.newConfigBuilder()
                         .defaultSchema(Frameworks.createRootSchema(true))
                         .build(),
                rules);
    }

  public CboOptimizer(FrameworkConfig config, Set<RelOptRule> rules) {
    this.config = config;
    this.rules = rules;
    listeners = Lists.newArrayList();
  }

  /**
   * Builds ten Hep programs in this order: CP, P1, TRANSITIVE, SPD, P1 again, P2, TOMULTIJOIN,
   * TOUDJMULTIJOIN, CP again and TS2V. Each phase's rules are reduced by the black list; all but
   * the first also get back the white-listed names configured for that phase.
   */
  public static List<HepProgram> getHepPrograms(
    Set<String> blackList, Set<String> whiteList, OdpsRelContext context) {
    List<HepProgram> programs = Lists.newArrayList();
    // The first CP pass takes no white-list additions, unlike the later CP pass.
    programs.add(new HepProgramBuilder()
                           .addMatchLimit(context.getConfig().getMatchLimit())
                           .addMatchOrder(HepMatchOrder.ARBITRARY)
                           .addRuleCollection(
                             RuleCollection.builder(OptimizePhase.CP).withoutAll(blackList).build())
                           .build());
    programs.add(new HepProgramBuilder()
                         .addMatchLimit(context.getConfig().getMatchLimit())
                         .addMatchOrder(HepMatchOrder.ARBITRARY)
                         .addRuleCollection(
                             RuleCollection.builder(OptimizePhase.P1)
                                     .withoutAll(blackList)
                                     .withAll(getPhaseWhiteList(whiteList, OptimizePhase.P1))
                                     .build())
                         .build());
    // TRANSITIVE and SPD use their own match limits from the config instead of the general one.
    programs.add(new HepProgramBuilder()
                         .addMatchLimit(context.getConfig().getMatchLimitOfTransitive())
                         .addMatchOrder(HepMatchOrder.ARBITRARY)
                         .addRuleCollection(
                             RuleCollection.builder(OptimizePhase.TRANSITIVE)
                                     .withoutAll(blackList)
                                     .withAll(getPhaseWhiteList(whiteList, OptimizePhase.TRANSITIVE))
                                     .build())
                         .build());
    programs.add(new HepProgramBuilder()
                         .addMatchLimit(context.getConfig().getMatchLimitOfSPD())
                         .addMatchOrder(HepMatchOrder.ARBITRARY)
                         .addRuleCollection(
                             RuleCollection.builder(OptimizePhase.SPD)
                                     .withoutAll(blackList)
                                     .withAll(getPhaseWhiteList(whiteList, OptimizePhase.SPD))
                                     .build())
                         .build());
    programs.add(new HepProgramBuilder()
                         .addMatchLimit(context.getConfig().getMatchLimit())
                         .addMatchOrder(HepMatchOrder.ARBITRARY)
                         .addRuleCollection(
                             RuleCollection.builder(OptimizePhase.P1)
                                     .withoutAll(blackList)
                                     .withAll(getPhaseWhiteList(whiteList, OptimizePhase.P1))
                                     .build())
                         .build());
    programs.add(new HepProgramBuilder()
                         .addMatchLimit(context.getConfig().getMatchLimit())
                         .addMatchOrder(HepMatchOrder.ARBITRARY)
                         .addRuleCollection(
                             RuleCollection.builder(OptimizePhase.P2)
                                     .withoutAll(blackList)
                                     .withAll(getPhaseWhiteList(whiteList, OptimizePhase.P2))
                                     .build())
                         .build());
    // The two multi-join passes match bottom-up; every other pass uses arbitrary order.
    programs.add(new HepProgramBuilder()
                         .addMatchLimit(context.getConfig().getMatchLimit())
                         .addMatchOrder(HepMatchOrder.BOTTOM_UP)
                         .addRuleCollection(
                             RuleCollection.builder(OptimizePhase.TOMULTIJOIN)
                                     .withoutAll(blackList)
                                     .withAll(getPhaseWhiteList(whiteList, OptimizePhase.TOMULTIJOIN))
                                     .build())
                         .build());
    programs.add(new HepProgramBuilder()
      .addMatchLimit(context.getConfig().getMatchLimit())
      .addMatchOrder(HepMatchOrder.BOTTOM_UP)
      .addRuleCollection(
        RuleCollection.builder(OptimizePhase.TOUDJMULTIJOIN)
          .withoutAll(blackList)
          .withAll(getPhaseWhiteList(whiteList, OptimizePhase.TOUDJMULTIJOIN))
          .build())
      .build());
    // The last two passes use a fixed match limit of 1200 rather than a configured one.
    programs.add(new HepProgramBuilder()
                         .addMatchLimit(1200)
                         .addMatchOrder(HepMatchOrder.ARBITRARY)
                         .addRuleCollection(
                             RuleCollection.builder(OptimizePhase.CP).withoutAll(blackList).withAll(getPhaseWhiteList(whiteList, OptimizePhase.CP)).build())
                         .build());
    programs.add(new HepProgramBuilder()
                         .addMatchLimit(1200)
                         .addMatchOrder(HepMatchOrder.ARBITRARY)
                         .addRuleCollection(
                             RuleCollection.builder(OptimizePhase.TS2V)
                                     .withoutAll(blackList)
                                     .withAll(getPhaseWhiteList(whiteList, OptimizePhase.TS2V))
                                     .build())
                         .build());
    return programs;
  }

  /**
   * Returns the names configured for the phase that also appear in the white list, compared in
   * upper case. Example: white list {"abc", "xy"} and phase names {"ABC", "DEF"} give {"ABC"};
   * names in the phase config that are not upper case can never match.
   */
  private static Set<String> getPhaseWhiteList(Set<String> whiteList, OptimizePhase phase) {
    Set<String> rules = RuleCollection.RuleConfig.getRuleConfig(phase);
    Set<String> whiteListInUpperCase = Sets.newHashSet();
    whiteList.forEach(e -> whiteListInUpperCase.add(e.toUpperCase()));
    rules.retainAll(whiteListInUpperCase);
    return rules;
  }

  @Override
  public void set(PlannerContext c) {
    this.ctx = c;
    LogFactory.getFactory().setAttribute("logger", c.getLogger());
  }

  /**
   * Lazily derives the relational context from the planner context; set must have run first or
   * this reads a null context.
   */
  public OdpsRelContext getOdpsRelContext() {
    if (odpsRelContext == null) {
      odpsRelContext = OdpsRelOptUtils.getOdpsRelContext(ctx);
    }
    return odpsRelContext;
  }

  /**
   * One optimization run over a freshly built cluster; subclasses choose the output message type
   * through build and can adjust settings, rules and metadata through the protected hooks.
   */
  public abstract class OptimizerProcessor<T extends Message> {

    private RelOptCluster cluster;

    /**
     * Caches the cluster so that the context lookup, the tree builder and the planner all work on
     * the same cluster instance.
     */
    public RelOptCluster getProcessorCluster() {
      if (cluster == null) cluster = getCluster();
      return cluster;
    }

    /**
     * Returns the tree unchanged when the context has no hints or when the parser attaches no hint
     * to any node; only otherwise is the rewriter run.
     */
    private RelNode rewriteWithHint(RelNode root, OdpsRelContext context) {
      if (context.getHints() == null || context.getHints().size() == 0) {
        return root;
      }
      HintParser hintParser = new HintParser(context);
      hintParser.go(root);
      if (hintParser.getNode2Hints().size() == 0) {
        return root;
      }
      HintRewriter hintRewriter = new HintRewriter(hintParser.getNode2Hints());
      return hintRewriter.go(root);
    }

    /**
     * Runs the table-reference-columns metadata query over the whole tree with an empty column
     * set; its return value is not used here.
     */
    private void collectTableReferenceColumns(RelNode root) {
      OdpsRelMetadataQuery omq = OdpsRelMetadataQuery.instance();
      omq.tableReferenceColumns(root, ImmutableBitSet.of());
    }

    /**
     * Runs the full pipeline: hint rewrite, metadata setup, black/white list assembly, Hep
     * pre-transformation, cost-based transformation, optional plan and cost dumps, validation and
     * conversion to the output message. blackListExt carries extra rule names to switch off on a
     * retry and may be null.
     */
    public T optimize(BiFunction<FrameworkConfig, RelOptCluster, RelNode> relNodeBuilder, Set<String> blackListExt) {
      // Probes whether Janino's compiler factory can be found; on a NullPointerException the
      // thread's context class loader is replaced by Janino's own loader, and any other failure
      // aborts the run.
      try {
        CompilerFactoryFactory.getDefaultCompilerFactory();
      } catch (java.lang.NullPointerException ne) { // fall back to Janino's own class loader
        ClassLoader cl = CompilerFactoryFactory.class.getClassLoader();
        if (cl == null) {
          throw new RuntimeException("Default class loader not found for janino");
        } else {
          Thread.currentThread().setContextClassLoader(cl);
        }
      } catch (Exception e) {
        throw new RuntimeException("Janino library initialize failed.", e);
      }
      try {
        OdpsRelContext ctx = OdpsRelContext.getInstance(getProcessorCluster());
        RelNode initialPlan = relNodeBuilder.apply(config, getProcessorCluster());
        RelNode origPlan = rewriteWithHint(initialPlan, ctx);

        LOG.info("RelNode Builder finished");

        // The metadata provider is installed for the current thread before any metadata query,
        // including collectTableReferenceColumns below, runs.
        JaninoRelMetadataProvider metadataProvider = JaninoRelMetadataProvider.of(getMetadataProvider());
        RelMetadataQuery.THREAD_PROVIDERS.set(metadataProvider);

        collectTableReferenceColumns(origPlan);
        listeners.forEach(l -> l.onBegin(origPlan));
        if (LOG.isDebugEnabled()) {
          LOG.debug("DAG original: " + DotPrinter.getDot(origPlan));
          LOG.debug("Plan original: " + OdpsRelOptUtils.printRelTree(origPlan));
        }

        // Creating the factory calls getOdpsRelContext, which also fills the outer context field
        // that getHepPrograms reads directly further down.
        PlannerFactory factory = new PlannerFactory(config, CboOptimizer.this.getOdpsRelContext());
        // The settings hook runs before the rule lists are read, so a subclass can change config
        // values that affect them.
        processSettings(cluster);
        // Lists are comma-separated; entries are trimmed and empty ones dropped, so an unset
        // setting yields an empty set.
        Splitter splitter = Splitter.on(",").trimResults().omitEmptyStrings();
        OptimizerConfig env = ctx.getConfig();
        String bl = env.get("odps.optimizer.cbo.rule.filter.black", "");
        Set<String> blackList = Sets.newHashSet(splitter.split(bl));
        // A virtual root in the plan always black-lists the "lm" rule.
        if (origPlan instanceof VirtualRoot) {
          blackList.add("lm");
        }
        if (blackListExt != null) {
          blackList.addAll(blackListExt);
        }
        Set<String> whiteList = Sets.newHashSet(splitter.split(env.get("odps.optimizer.cbo.rule.filter.white", "")));
        // Names blocked for the retry are also removed from the white list, so a white-list entry
        // cannot bring them back.
        if (blackListExt != null) {
          blackList.addAll(blackListExt);
          whiteList.removeAll(blackListExt);
        }
        List<HepProgram> programs = CboOptimizer.getHepPrograms(blackList, whiteList, CboOptimizer.this.odpsRelContext);

        PreTransformer preTransformer = new PreTransformer(null, programs, factory);
        RelNode preProcessPlan = preTransformer.transform(origPlan);
        LOG.info("Pre Transformer finished");
        listeners.forEach(l -> l.onPreProcess(preProcessPlan));

        // The cost-based rules are registered on the cluster's own planner, which MainTransformer
        // then runs.
        Set<RelOptRule> ruleSet = getRuleSet(cluster, blackList, whiteList);
        RelOptPlanner planner = cluster.getPlanner();
        ruleSet.forEach(planner::addRule);

        MainTransformer transformer = new MainTransformer(planner);
        RelNode optimalPlan = transformer.transform(preProcessPlan);
        LOG.info("Main Transformer finished");
        listeners.forEach(l -> l.onOptimize(optimalPlan));

        String toDump = env.get("odps.optimizer.cbo.dump");
        String dumpDir = env.get("odps.compiler.scratch.dir");

        // The printed optimal plan is stored in the config unless running offline; playback stores
        // it even when offline.
        if (!env.isOffline() || env.isPlayback()) {
          env.set("odps.optimizer.rel.plan",
                  OdpsRelOptUtils.escapeDetail(OdpsRelOptUtils.printRelTree(optimalPlan)));
        }

        // The cost dump needs the dump flag set to exactly "true" and online mode; a missing
        // trailing separator is appended to the scratch directory before the file name.
        if (!env.isOffline() && "true".equals(toDump)) {
          if (!dumpDir.endsWith(java.io.File.separator)) {
            dumpDir += java.io.File.separator;
          }
          String costDumpFile = env.get("optimizer.cost.file", "cost.file");
          dumpPlanCost(dumpDir + costDumpFile, optimalPlan);
        }

        // Both the generic validator and the table-sink validator must pass before the plan is
        // converted.
        RelValidator validator = RelValidatorFactory.get();
        validator.validate(optimalPlan);
        new TableSinkRelValidator().validate(optimalPlan);
        RelNode transformedOptimalPlan = PotConverter.transform(optimalPlan);
        listeners.forEach(l -> l.onPostProcess(transformedOptimalPlan));
        PotConverter.ConvertContext convertContext = PotConverter.getConvertContext(transformedOptimalPlan);
        return build(convertContext);
      } catch (AssertionError e) {
        Throwable cause = e.getCause();
        if (cause == null) {
          // A rule's own assertion: the planner passes it on unwrapped, so it is the failure itself.
          throw e;
        } else if (cause instanceof Error) {
          throw (Error) cause;
        } else if (cause instanceof RelOptPlanner.CannotPlanException) {
          throw (RuntimeException) cause;
        } else if (cause instanceof DataVersionException) {
          throw (DataVersionException) cause;
        }else {
          throw new RuntimeException(e);
        }
      }
    }

    /**
     * Starts from the base rules and applies, in order: POJR removed on unsafe casts, black list,
     * white list, per-rule config switches, aggressive join ordering, aggregation flags, aggregate
     * pushdown, then the CJ and HJ conditions.
     */
    Set<RelOptRule> getRuleSet(RelOptCluster cluster, Set<String> blackList,
                               Set<String> whiteList) {
      OdpsRelContext ctx = OdpsRelContext.getInstance(cluster);
      OptimizerConfig env = ctx.getConfig();
      RuleCollection.RuleCollectionBuilder builder = RuleCollection.builder(rules);
      if (ctx.hasUnsafeCast()) {
        builder.without(RuleCollection.RuleConfig.POJR);
      }
      builder
          .withoutAll(blackList)
          .withAll(whiteList);

      // Every config key with the per-rule prefix names one rule: a value of ENABLE in any case
      // adds it, any other value removes it. Example: prefix + "XYZ" = "enable" calls with("XYZ").
      for (Map.Entry<String, String> e : env.entrySet()) {
        if (e.getKey().startsWith("odps.optimizer.rule.")) {
          String rule = e.getKey().substring("odps.optimizer.rule.".length()).trim();
          if (e.getValue().equalsIgnoreCase("ENABLE")) {
            builder.with(rule);
          } else {
            builder.without(rule);
          }
        }
      }

      // Aggressive join ordering adds POJR, and this step comes after the unsafe-cast removal
      // above.
      if (env.getJoinOrderingMode().equals("aggressive")) {
        builder.with(RuleCollection.RuleConfig.POJR);
      }

      // Skewed group-by requires map aggregation: both settings together throw, skew alone swaps
      // in A3 for A1 and A2, and map aggregation off always removes A2.
      boolean skewInData = env.getBool("odps.sql.groupby.skewindata", false);
      boolean mapAggregate = env.getBool("odps.sql.map.aggr", true);
      if (skewInData && !mapAggregate) {
        throw new RuntimeException(
                "The two flags \"odps.sql.groupby.skewindata and\" and \"odps.sql.map.aggr\" are conflict");
      } else if (skewInData) {
        builder.with(RuleCollection.RuleConfig.A3)
               .without(RuleCollection.RuleConfig.A1)
               .without(RuleCollection.RuleConfig.A2);
      }
      if (!mapAggregate) {
        builder.without(RuleCollection.RuleConfig.A2);
      }

		if (!env.enableAggregatePushdown()) {
       builder.without(RuleCollection.RuleConfig.AJT)
              .without(RuleCollection.RuleConfig.APM);
		}

      // CJ is removed when conditional mapjoin is disabled or "cj" is black-listed; the next block
      // also removes it for the legacy job master (its default is true), any service mode other
      // than "off", or when history-based settings disable it and a history plan is available.
      if (!ctx.getConfig().enableConditionalMapjoin() || blackList.contains("cj")) {
        builder.without(RuleCollection.RuleConfig.CJ);
      }

      if (env.getBool("odps.use.legacy.fuxi.jobmaster", true)
          || !env.get("odps.service.mode", "off").equals("off")
          || (ctx.getConfig().isHBODisableConditionalMapjoin() && ctx.getConfig().isHBOPlanAvailable())) {
        builder.without(RuleCollection.RuleConfig.CJ);
      }

      // HJ is removed whenever the builder reports CJ as added.
      if (builder.hasAdded(RuleCollection.RuleConfig.CJ)) {
        builder.without(RuleCollection.RuleConfig.HJ);
      }

      return builder.build();
    }

    /**
     * Hook for subclasses, called once per run before the black and white lists are read; does
     * nothing by default.
     */
    protected void processSettings(RelOptCluster cluster) {}

    /**
     * Full metadata provider; the naive processor replaces it.
     */
    protected RelMetadataProvider getMetadataProvider() {
      return OdpsRelMetadataProviderFactory.complete();
    }

    /**
     * Turns the conversion result into the subclass's output message.
     */
    protected abstract T build(PotConverter.ConvertContext convertContext);

    /**
     * Writes the plan with all attributes to the file; an IO failure is only logged, so the run
     * still returns a plan.
     */
    private void dumpPlanCost(String costFileName, RelNode node) {
      String costContent = RelOptUtil.toString(node, SqlExplainLevel.ALL_ATTRIBUTES);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Cost file: " + costFileName);
        LOG.debug("Cost content: " + costContent);
      }

      try {
        FileUtils.write(new File(costFileName), costContent);
      } catch (IOException e) {
        LOG.error(e);
      }
    }
  }

  /**
   * Each call makes a new Volcano planner and a new cluster over the shared type factory.
   */
  protected RelOptCluster getCluster() {
    PlannerFactory factory = new PlannerFactory(config, getOdpsRelContext());
    RelOptPlanner planner = factory.createVolcanoPlanner();
    RexBuilder rexBuilder = new OdpsRexBuilder(OdpsRelDataTypeFactory.INSTANCE);

    return RelOptCluster.create(planner, rexBuilder);
  }

  /**
   * Builds a cluster on a new relational context taken from the planner context, copying the
   * history task plan and the node-to-task map from the cached context, which must already exist.
   */
  protected RelOptCluster getReoptmizerCluster(FrameworkConfig config) {
    OdpsRelContext relContext = OdpsRelOptUtils.getOdpsRelContext(ctx);
    relContext.registerHBOTaskPlan(odpsRelContext.getHboTaskPlan());
    relContext.registerRelNode2TaskId(odpsRelContext.getRelnode2TaskId());
    PlannerFactory factory = new PlannerFactory(config, relContext);
    RelOptPlanner planner = factory.createVolcanoPlanner();
    RexBuilder rexBuilder = new OdpsRexBuilder(OdpsRelDataTypeFactory.INSTANCE);

    return RelOptCluster.create(planner, rexBuilder);
  }

  /**
   * Processor whose output is the execution plan built by the conversion context.
   */
  public class PotProcessor extends OptimizerProcessor<Pot.ExecutionPlan> {


    @Override
    protected Pot.ExecutionPlan build(PotConverter.ConvertContext convertContext) {
      return convertContext.buildPot();
    }
  }

  /**
   * Reduced processor used on fallback: no time limit from the config, a naive metadata provider
   * and at most six rules.
   */
  private class NaivePotProcessor extends PotProcessor {
    @Override
    protected void processSettings(RelOptCluster cluster) {
      super.processSettings(cluster);
      // Sets the timeout setting to Integer.MAX_VALUE and adds Integer.MAX_VALUE ms to the timer's
      // excluded time when a timer exists.
      OdpsRelContext.getInstance(cluster).getConfig().set("odps.optimizer.cbo.timeout.millis", Integer.MAX_VALUE);
      OdpsTimer timer = OdpsRelContext.getInstance(cluster).getTimer();
      if (timer != null) {
        timer.incrementExcludedMillis(Integer.MAX_VALUE);
      }
    }

    @Override
    protected Set<RelOptRule> getRuleSet(RelOptCluster cluster, Set<String> blackList,
                                         Set<String> whiteList) {
      // Mask of the six rules the naive run may keep.
      Set<RelOptRule> mask = RuleCollection.builder()
              .with(RuleCollection.RuleConfig.CP).with(RuleCollection.RuleConfig.PPD)
              .with(RuleCollection.RuleConfig.PPR)
              .with(RuleCollection.RuleConfig.MJR).with(RuleCollection.RuleConfig.RE)
              .with(RuleCollection.RuleConfig.NPBUILD)
              .build();
      // Intersects the normally filtered set with the mask, so a masked rule that the black list
      // or config removed stays out.
      Set<RelOptRule> rs = super.getRuleSet(cluster, blackList, whiteList);
      rs.retainAll(mask);
      return rs;
    }

    @Override
    protected RelMetadataProvider getMetadataProvider() {
      return OdpsRelMetadataProviderFactory.naive();
    }
  }

  /**
   * Runs one optimization with metrics and metadata in place; on AssertionError or
   * RetryableException it retries once, either with the named rules turned off or with the naive
   * processor, then optionally generates split info.
   */
  public Pot.ExecutionPlan optimize(BiFunction<FrameworkConfig, RelOptCluster, RelNode> relNodeBuilder) {
    MetaManagerWrapper.setMetaManager(ctx.getOdps(), ctx.getSettings());
    MulticastMetricsMonitor monitor =  null;
    // An existing multicast monitor is reused; any other monitor is wrapped in a new multicast one
    // so the metadata manager's monitor can be added alongside it.
    if (ctx.getMonitor() != null && ctx.getMonitor() instanceof MulticastMetricsMonitor) {
      monitor = (MulticastMetricsMonitor)ctx.getMonitor();
    } else {
      monitor = new MulticastMetricsMonitor();
      if (ctx.getMonitor() != null) {
        monitor.addMonitor(ctx.getMonitor());
      }
    }
    monitor.addMonitor(MetaManagerWrapper.getInstance().getMonitor());

    MonitorFactory.setMetricsMonitor(monitor);
    OdpsRelContext odpsRelContext = null;
    Pot.ExecutionPlan plan;
    try {
      // The duration closes when the first attempt ends and records its latency, in ms, as a log
      // line and as a metric.
      try (PerformanceDuration ignore = new PerformanceDuration("CboOptimizer.optimizer",
          LOG, (start, stop) -> {
            LOG.info("Optimizer latency: " + (stop - start) + " ms");
            MonitorFactory.getMetricsMonitor().increment(
                PlanMetrics.PLAN_OPTIMIZATION_LATENCY.name(), stop - start);
          })) {
        PotProcessor optimizerProcessor = new PotProcessor();
        // The context is captured before optimize runs so that the failure and cleanup paths can
        // use it even when the run throws.
        odpsRelContext = OdpsRelContext.getInstance(optimizerProcessor.getProcessorCluster());
        plan = optimizerProcessor.optimize(relNodeBuilder, null);
      }
    } catch (DataVersionException | PlanMismatchException e) {
      throw e;
    } catch (AssertionError | RetryableException e) {
      // A FailFastException at the root of the chain stops any retry.
      Throwable cause = ExceptionUtils.getRootCause(e);
      if (cause instanceof FailFastException) {
        throw (FailFastException) cause;
      }

      // fallback cbo when failed
      LOG.error("Retry-able exception thrown", e);
      MonitorFactory.getMetricsMonitor().increment(PlanMetrics.PLAN_FAILURE.name(), 1);
      boolean localTest = false;
      boolean enableFallback = true;
      if (odpsRelContext != null) {
        odpsRelContext.getListener().resetRuleAttemptCounter();
        localTest = odpsRelContext.getConfig().isOffline();
        enableFallback = odpsRelContext.getConfig().getBool("odps.optimizer.enable.fallback", true);
      }
      // Offline runs and runs with fallback disabled rethrow, except for TurnOffRuleException,
      // which always gets a retry.
      if (localTest || !enableFallback) {
        if (! (e instanceof TurnOffRuleException)) {
          throw e;
        }
      }
      // TurnOffRuleException reruns the full processor with its named rules black-listed; any
      // other retryable failure uses the naive processor with no extra black list.
      PotProcessor optimizerProcessor = e instanceof TurnOffRuleException
              ? new PotProcessor()
              : new NaivePotProcessor();
      plan = optimizerProcessor.optimize(relNodeBuilder,
              e instanceof TurnOffRuleException
                      ? ((TurnOffRuleException) e).getRuleNames()
                      : null);
    } catch (Exception e) {
      LOG.error("Unretry-able exception thrown", e);
      MonitorFactory.getMetricsMonitor().increment(PlanMetrics.PLAN_FAILURE.name(), 1);
      Throwable cause = ExceptionUtils.getRootCause(e);
      if (cause instanceof FailFastException) {
        throw (FailFastException) cause;
      } else {
        throw e;
      }
    } finally {
      // Metadata is dumped before the meta manager is unset, because dumpMetaData reads it through
      // the wrapper's instance.
      dumpMetaData(odpsRelContext);
      MetaManagerWrapper.unsetMetaManager();
      if (odpsRelContext != null) {
        odpsRelContext.close();
      }
      MonitorFactory.unsetMetricsMonitor();
      dumpColumnStatRef(odpsRelContext);
    }

    // Split info is generated only when the new job conf is enabled and the run is online; the
    // scratch split directory is created if missing.
    if (odpsRelContext != null && odpsRelContext.getConfig().enableNewGenJobConf()
        && !odpsRelContext.getConfig().isOffline()) {
      try {
        LOG.info("Enable odps.sql.jobconf.odps2");
        String dumpDirPath = ctx.getScratchDir().getScratchSplitDir();
        File dumpDir = new File(dumpDirPath);
        if (!dumpDir.exists() && !dumpDir.mkdirs()) {
          throw new RuntimeException(String.format("Make dir %s failed.", dumpDir));
        }
        new DisruptorSplitInfoGenerator().generate(plan, dumpDirPath);
      } catch (Exception e) {
        LOG.warn(ExceptionUtils.getFullStackTrace(e));
        // When the new job conf is enforced, a split failure fails the whole call.
        if (odpsRelContext.getConfig().enforceEnableNewGenJobConf()) {
          throw new RuntimeException(e);
        }
        // In DAG2 mode a split failure requests a rerun; otherwise the new job conf is switched off
        int idx = findFlagIndex("odps.use.legacy.fuxi.jobmaster", plan.getEnvironmentList());
        if (idx >= 0 && plan.getEnvironment(idx).getValue().equalsIgnoreCase("false")) {
          String key = "[RERUN_FOR_DAG2-";
          Map<String, Boolean> mode = ImmutableMap.of("KEEP_SMODE", true, "DAG2", false);
          String val = new GsonBuilder().create().toJson(mode) + "]. ";
          throw new OdpsSplittingException(key + val + ExceptionUtils.getStackTrace(e));
        }
        // Otherwise the plan keeps going with its new-job-conf flag set to "false".
        plan = updateFlag("odps.sql.jobconf.odps2", "false", plan);
      }
    }

    // An effectively final copy so the listener lambda can capture the plan.
    Pot.ExecutionPlan finalPlan = plan;
    listeners.forEach(l -> l.onPotConvert(finalPlan));
    return plan;
  }

  /**
   * Logs the column-stat references as data; skipped when no context or config exists, as after an
   * early failure.
   */
  private void dumpColumnStatRef(OdpsRelContext odpsRelContext) {
    if (odpsRelContext == null || odpsRelContext.getConfig() == null) {
      return;
    }
    String colStatRef = FreeridePlanner.getColumnRefString(odpsRelContext.getColumnStatRef());
    odpsRelContext.getLogger().data("COLUMN_STAT_REF", colStatRef);
  }

  /**
   * Null listeners are ignored; listeners are called in registration order.
   */
  public void registerListener(OptimizerListener listener) {
    if (listener != null) {
      listeners.add(listener);
    }
  }

  /**
   * Serializes the metadata manager's contents, logs them Base64-encoded as data, then closes the
   * context's monitor; any failure is only logged.
   */
  private void dumpMetaData(OdpsRelContext ctx) {
    if (ctx == null || ctx.getLogger() == null || ctx.getMonitor() == null) {
      return;
    }
    LOG.info("Dumpping the metadata");
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      MetaManagerWrapper.getInstance().getOdps().write(output);
      ctx.getLogger().data("METADATA", Base64.getEncoder().encodeToString(output.toByteArray()));
      ctx.getMonitor().close();
    } catch (Exception e) {
      LOG.error(ExceptionUtils.getFullStackTrace(e));
    }
  }

  /**
   * Protobuf messages are immutable, so the plan is rebuilt with the changed environment entry; a
   * missing key only logs a warning and returns the plan unchanged.
   */
  private Pot.ExecutionPlan updateFlag(String key, String val, Pot.ExecutionPlan plan) {
    int idx = findFlagIndex(key, plan.getEnvironmentList());
    if (idx < 0) {
      LOG.warn("can't find flag:" + key + " in pot.");
      return plan;
    }

    Pot.ExecutionPlan.Environment.Builder builder = plan.getEnvironmentList().get(idx).toBuilder().setValue(val);
    plan = plan.toBuilder().setEnvironment(idx, builder.build()).build();
    LOG.warn("update flag:" + key + " to " + val);

    return plan;
  }

  /**
   * Returns the index of the first entry whose key matches ignoring case, or -1 when none does.
   */
  private int findFlagIndex(String key, List<Pot.ExecutionPlan.Environment> flags) {
    for (int i=0; i<flags.size(); i++) {
      Pot.ExecutionPlan.Environment env = flags.get(i);
      if (env.getKey().equalsIgnoreCase(key)) {
        return i;
      }
    }
    return -1;
  }
}
