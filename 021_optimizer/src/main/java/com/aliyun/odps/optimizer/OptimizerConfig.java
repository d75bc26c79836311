/*
 * Typed read access to optimizer and SQL settings kept in the inherited Config key-value store,
 * each accessor passing one key and a default to the Config getters. A few accessors combine keys:
 * the executor type depends on run mode and Hive compatibility, the singleton threshold is
 * switched off by an explicit reducer count, partial repartitioning and correlated shuffle are
 * gated by other flags, and decimal handling falls back across two keys. One flag, the user
 * mapjoin hint, lives in a private map of this class rather than in Config, so setUserMapjoinHint
 * must run before hasUserMapjoinHint can return true.
 */
package com.aliyun.odps.optimizer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Every accessor below delegates to the inherited get, getBool, getInteger, getDouble and getEnum
 * calls with a key from the constants below or a string literal, so the defaults given here apply
 * whenever the key is absent.
 */
public class OptimizerConfig extends Config {

  /**
   * Read only by getSingletonThreshold, and only when no user reducer instance count above zero is
   * set.
   */
  private static final String SINGLETON_THRESHOLD = "odps.optimizer.singleton.threshold";
  /**
   * Separate from the inherited key store and private to this class, so values put here cannot be
   * read through get or set. Only the user mapjoin hint is stored here, under the name
   * "user.mapjoin".
   */
  private Map<String, Object> internalConfig = new HashMap<>();
  private static final String OPTIMIZER_MODE = "odps.optimizer.cbo.mode";
  private static final String SHUFFLE_PUSH_DOWN_MAPJOIN = "odps.optimizer.shuffle.pass.through.mapjoin";
  private static final String JOIN_EXTRACT_NON_EQUAL_FILTER = "odps.optimizer.join.extract.non.equal.filter";
  private static final String EXECUTOR_TYPE_KEY = "odps.optimizer.executor.type";
  private static final String SPLITSIZE_KEY = "odps.sql.mapper.ideal.split.size";
  private static final String SPLITROWS_KEY = "odps.sql.mapper.split.rows";
  private static final String PARALELLISM_RATIO_KEY = "odps.optimizer.cbo.parallelism.ratio";
  private static final String MAPJOIN_MEM_THRESHOLD_KEY = "odps.sql.mapjoin.memory.max";
  private static final String CONDITIONAL_MAPJOIN_MEM_MAX_KEY = "odps.sql.conditional.mapjoin.memory.max";
  private static final String CONDITIONAL_MAPJOIN_MEM_MIN_KEY = "odps.sql.conditional.mapjoin.memory.min";
  public static final String ENABLE_CONDITIONAL_MAPJOIN = "odps.optimizer.enable.conditional.mapjoin";
  public static final String ENABLE_NESTED_CONDITIONAL_MAPJOIN = "odps.optimizer.enable.nested.conditional.mapjoin";
  public static final String NESTED_CONDITIONAL_MAPJOIN_DEPTH = "odps.optimizer.nested.conditional.mapjoin.depth";
  private static final String AUTO_MAPJOIN_MEM_THRESHOLD_KEY = "odps.optimizer.auto.mapjoin.threshold";
  private static final String PARTITIONED_HASHJOIN_MEM_THRESHOLD_KEY_MB = "odps.optimizer.partitioned.hashjoin.threshold.mb";
  private static final String CLUSTER_TABLE_SHUFFLE_OPTIMIZATION = "odps.optimizer.enable.cluster.table.shuffle.optimization";
  private static final String SHUFFLE_REMOVE = "odps.optimizer.cbo.remove.shuffle";
  private static final String ENABLE_EQUIVALENT_SHUFFLE = "odps.optimizer.enable.equivalent.shuffle";
  private static final String HASH_PARTIAL_REPARTITIONING_MAX_RATIO = "odps.optimizer.hash.partial.max.ratio";
  private static final String ENABLE_RANGE_PARTIAL_REPARTITIONING = "odps.optimizer.enable.range.partial.repartitioning";
  private static final String EAGER_RANGE_REPARTITIONING = "odps.optimizer.range.repartitioning.eager";
  public static final String ENABLE_DYNAMIC_PARALLELISM = "odps.optimizer.cbo.enable.dynamic.parallelism";
  public static final String IDEAL_DATA_SIZE = "odps.optimizer.cbo.reducer.idealsize.mb";
  public static final String REDUCE_PARALLELISM = "odps.optimizer.cbo.reducer.parallelism";
  public static final String TABLESCAN_SPLIT_NUM = "odps.optimizer.tablescan.split.max";
  public static final String ESTIMATE_PARALLELISM = "odps.optimizer.cbo.estimate.parallelism";
  public static final String MAX_ESTIMATED_PARALLELISM = "odps.optimizer.cbo.max.estimated.parallelism";
  public static final String MIN_ESTIMATED_PARALLELISM = "odps.optimizer.cbo.min.estimated.parallelism";
  public static final String ADJUST_ESTIMATED_PARALLELISM_RATIO = "odps.optimizer.cbo.adjust.estimated.parallelism.ratio";
  public static final String ENABLE_ESTIMATE_IDEAL_SIZE = "odps.optimizer.cbo.enable.estimate.ideal.size";
  public static final String MIN_IDEAL_DATA_SIZE = "odps.optimizer.cbo.min.idealsize.mb";
  public static final String ADJUST_FACTOR = "odps.optimizer.cbo.adjust.factor";
  private static final String ODPS_OPTIMIZER_HBO_PLAN_V2 = "odps.optimizer.hbo.plan.v2";
  private static final String ODPS_OPTIMIZER_HBO_PLAN_EXPIRED = "odps.optimizer.hbo.plan.expired";
  private static final String ODPS_OPTIMIZER_MODE = "odps.optimizer.mode";
  public static final String ODPS_OPTIMIZER_HBO_ENABLE_PARTIAL_APPLY = "odps.optimizer.hbo.enable.partial.apply";
  public static final String RESHUFFLE_DP = "odps.sql.reshuffle.dynamicpt";
  public static final String RESHUFFLE_DP_TYPE = "odps.sql.reshuffle.dynamicpt.type";
  public static final String ODPS_OPTIMIZER_HBO_DISABLE_DP = "odps.optimizer.hbo.disable.dynamic.parallelism";
  private static final String ODPS_SQL_JOINER_INSTANCES = "odps.sql.joiner.instances";
  private static final String ODPS_SQL_REDUCER_INSTANCES = "odps.sql.reducer.instances";
  private static final String ODPS_OPTIMIZER_IDEAL_CPU = "odps.optimizer.ideal.cpu";
  private static final String ODPS_SQL_MAPPER_SPLIT_SIZE = "odps.sql.mapper.split.size";
  private static final String ODPS_SQL_JOBCONF_ODPS2 = "odps.sql.jobconf.odps2";
  private static final String ODPS_SQL_JOBCONF_ODPS2_ENFORCE = "odps.sql.jobconf.odps2.enforce";
  public static final String JOIN_DELIVER_HASH_TRAIT = "odps.optimizer.join.deliver.hashtrait";
  public static final String ENABLE_META_CONFIDENCE = "odps.optimizer.enable.meta.strict.mode";
  public static final String SKEW_JOIN_RATIO = "odps.optimizer.skew.join.ratio";
  public static final String RANGE_SHUFFLE = "odps.optimizer.range.shuffle.enable";
  public static final String CORRELATED_SHUFFLE = "odps.optimizer.enable.correlated.shuffle";
  public static final String ODPS_OPTIMIZER_COUNTER_MAX_RULE_ATTEMPT = "odps.optimizer.counter.max.rule.attempt";
  public static final String FORCE_SINGLETON_MAPJOIN = "odps.optimizer.force.singleton.mapjoin";
  public static final String ODPS_SQL_MAPPER_CPU = "odps.sql.mapper.cpu";
  public static final String ODPS_SQL_REDUCER_CPU = "odps.sql.reducer.cpu";
  public static final String ODPS_SQL_JOINER_CPU = "odps.sql.joiner.cpu";
  public static final String ODPS_OPTIMIZER_ENABLE_MEMPRY_ESTIMATION = "odps.optimizer.enable.memory.estimation";
  public static final String ODPS_OPTIMIZER_MIN_MEMORY = "odps.optimizer.min.memory.mb";
  public static final String ODPS_OPTIMIZER_MAX_MEMORY = "odps.optimizer.max.memory.mb";
  public static final String ODPS_OPTIMIZER_MEMORY_RATIO = "odps.optimizer.memory.ratio";
  public static final String ODPS_SQL_MAPPER_MEMORY = "odps.sql.mapper.memory";
  public static final String ODPS_SQL_REDUCER_MEMORY = "odps.sql.reducer.memory";
  public static final String ODPS_SQL_JOINER_MEMORY = "odps.sql.joiner.memory";
  public static final String ODPS_SQL_CLUSTER_SAMPLE_RATE = "odps.sql.cluster.sample.rate";
  private static final String ODPS_SQL_EXECUTIONENGINE_UDF_MAX_BUFFER_SIZE = "odps.sql.executionengine.udf.max.buffer.size";
  public static final String ODPS_OPTIMZER_DYNAMIC_PARALLELISM_BLACK_LIST = "odps.optimizer.dynamic.parallelism.black.list";
  public static final String SKYNET_PRIORITY = "SKYNET_PRIORITY";
  public static final String ODPS_OPTIMIZER_WORKER_MEMORY = "odps.optimizer.worker.memory.mb";
  public static final String ODPS_OPTIMIZER_SW_OUTPUT_WAYS = "odps.optimizer.streamwrite.output.ways";
  public static final String ENFORCE_CLUSTERING = "odps.sql.enforce.clustering";
  public static final String FINAL_HASH_AGGGREGATE_MAX_MEMORY = "odps.optimizer.final.hash.aggregate.max.memory";
  public static final String ODPS_OPTIMIZER_ENABLE_AGGREGATE_PUSHDOWN = "odps.optimizer.enable.aggregate.pushdown";
  public static final String ODPS_OPTIMIZER_ENABLE_AGGRESSIVE_HINT_APPLY = "odps.optimizer.enable.aggressive.hint.apply";
  /**
   * The key text reads "odps.optimzier.join.ordering.mode", and lookups match that exact spelling.
   */
  public static final String ODPS_OPTIMIZER_JOIN_ORDERING_MODE = "odps.optimzier.join.ordering.mode";
  public static final String ODPS_OPTIMIZER_DETERMINISTIC_UDF_LIST = "odps.optimizer.deterministic.udf.list";
  public static final String ODPS_OPTIMIZER_ENABLE_SHUFFLE_REMOVE_COUNTER = "odps.optimizer.enable.shuffle.remove.counter";
  public static final String ODPS_OPTIMIZER_FORCE_UDF_TRANSITABLE = "odps.optimizer.force.udf.transitable";
  public static final String ODPS_OPTIMIZER_LIMIT_PUSHDOWN_EXPAND_RATIO = "odps.optimizer.limit.pushdown.expand.ratio";
  public static final String ODPS_OPTIMIZER_LIMIT_PUSHDOWN_THRESHOLD = "odps.optimizer.limit.pushdown.threshold";
  private static final String ODPS_OPTIMIZER_ENABLE_REOPTIMIZATION = "odps.optimizer.enable.reoptimization";
  private static final String PLAN_SEQID = "plan.seqid";
  private static final String CP_RETAIN_WINDOW = "odps.optimizer.cp.retain.window";
  public static final String MJ_DEGENERATED_TO_HJ = "odps.optimizer.enable.mergejoin.degenerated.hashjoin";
  /**
   * As with the join ordering key, the text is spelled "odps.optimzier", and a setting only takes
   * effect under that exact spelling.
   */
  public static final String ODPS_OPTIMIZER_ENABLE_SHUFFLE_REUSE = "odps.optimzier.enable.shuffle.reuse";
  public static final String ODPS_OPTIMIZER_DISTINCT_JOINT_MODE = "odps.optimizer.distinct.joint.mode";
  public static final String HIVE_COMPATIBLE_KEY = "odps.sql.hive.compatible";
  public static final String ODPS_OPTIMIZER_CBO_RULE_ENABLE_TREE_AGG = "odps.optimizer.cbo.rule.enable.tree.agg";
  public static final String MAX_REXNODE_COMPONENT = "odps.optimizer.cbo.rexnode.component.max";
  public static final String ODPS_OPTIMIZER_ENABLE_LATE_MATERIALIZE = "odps.optimizer.enable.late.materialize";
  public static final String ODPS_OPTIMIZER_HBO_DISABLE_CONDITIONAL_MAPJOIN = "odps.optimizer.hbo.disable.conditional.mapjoin";
  public static final String CONVERT_PT_TO_VALUES = "odps.sql.convert.pt.to.values";
  public static final String ODPS_OPTIMIZER_MATCH_LIMIT = "odps.optimizer.match.limit";
  /**
   * Defaults for the match limits: 1200 overall, and 32 each for the transitive and SPD phases
   * below.
   */
  private static final int ODPS_OPTIMIZER_MATCH_LIMIT_DEFAULT = 1200;
  public static final String ODPS_OPTIMIZER_PHASE_TRANSITIVE_MATCH_LIMIT = "odps.optimizer.phase.transitive.match.limit";
  private static final int ODPS_OPTIMIZER_PHASE_TRANSITIVE_MATCH_LIMIT_DEFAULT = 32;
  public static final String ODPS_OPTIMIZER_PHASE_SPD_MATCH_LIMIT = "odps.optimizer.phase.spd.match.limit";
  private static final int ODPS_OPTIMIZER_PHASE_SPD_MATCH_LIMIT_DEFAULT = 32;
  public static final String DYNAMIC_FILTER_THRESHOLD = "odps.optimizer.dynamic.filter.threshold";
  public static final String DYNAMIC_FILTER_NDV_THRESHOLD = "odps.optimizer.dynamic.filter.ndv.threshold";
  public static final String DYNAMIC_FILTER_NDV_RATIO = "odps.optimizer.dynamic.filter.ndv.ratio";

  public double getDynamicFilterThreshold() {
    return getDouble(DYNAMIC_FILTER_THRESHOLD, 1e7);
  }

  public double getDynamicFilterNdvThreshold() {
    // Same numeric default as getDynamicFilterThreshold (1e7), written as an integer literal and
    // widened to double.
    return getDouble(DYNAMIC_FILTER_NDV_THRESHOLD, 10_000_000);
  }

  public double getDynamicFilterNdvRatio() {
    return getDouble(DYNAMIC_FILTER_NDV_RATIO, 10);
  }

  public double getSingletonThreshold() {
    // An explicit reducer instance count above zero overrides the threshold key: with
    // odps.sql.reducer.instances=8 and a threshold of 100 the result is -1. Because the unset
    // default is also -1, callers see the same -1 whether the threshold was never set or was
    // suppressed by a fixed reducer count.
    if (getUserReducerInstances() > 0) {
      return -1;
    }
    return getDouble(SINGLETON_THRESHOLD, -1);
  }

  public enum ExecutorType {
    HIVE,
    MOCK,
    DEFAULT,
    UNSAFE,
    JAVA
  }

  /**
   * The type is derived only when the executor key is unset and the run mode equals "Service"
   * ignoring case; the "" default keeps equalsIgnoreCase from running on null. In that case Hive
   * compatibility wins (HIVE), otherwise the java executor flag, true by default, picks UNSAFE and
   * false picks DEFAULT. Any other run mode, or any explicit key, goes through getEnum with MOCK
   * as default, so a local run with no key gets MOCK.
   */
  public ExecutorType getExecutorType() {
    if (get(EXECUTOR_TYPE_KEY) == null
        && get("odps.compiler.runmode", "").equalsIgnoreCase("Service")) {
      if (isHiveCompatibleMode()) {
        return ExecutorType.HIVE;
      } else {
        return getBool("odps.optimizer.cbo.enable.java.executor", true) ?
            ExecutorType.UNSAFE : ExecutorType.DEFAULT;
      }
    } else {
      return getEnum(EXECUTOR_TYPE_KEY, ExecutorType.class,
          ExecutorType.MOCK);
    }
  }

  /**
   * Once this has stored a type, the executor key is no longer null, so getExecutorType stops
   * deriving a type from run mode and takes the getEnum branch even in Service mode.
   */
  public void setExecutorType(ExecutorType type) {
    set(EXECUTOR_TYPE_KEY, type);
  }

  public int getSplitSizeMb() {
    return getInteger(SPLITSIZE_KEY, 256);
  }

  public int getSplitRows() {
    return getInteger(SPLITROWS_KEY, 5000000);
  }

  public double getParallelismRatio() {
    //TODO add options max limit
    return getDouble(PARALELLISM_RATIO_KEY, -1);
  }

  /**
   * The setting is in megabytes and is scaled to bytes: the default 512 gives 536,870,912.
   */
  public double getMapjoinMemoryThreshold() {
    return getDouble(MAPJOIN_MEM_THRESHOLD_KEY, 512) * 1024 * 1024;
  }

  /**
   * Unlike the mapjoin threshold above, the value is taken as bytes with no scaling; the default
   * 25*1024*1024 is 26,214,400 bytes, so a configured 25 means 25 bytes.
   */
  public double getAutoMapjoinMemoryThreshold() {
    return getDouble(AUTO_MAPJOIN_MEM_THRESHOLD_KEY,
        25 * 1024 * 1024);
  }

  /**
   * Megabytes scaled to bytes as in getMapjoinMemoryThreshold; the default 512 gives 536,870,912.
   */
  public double getPartitionedHashjoinMemoryThreshold() {
    return getDouble(PARTITIONED_HASHJOIN_MEM_THRESHOLD_KEY_MB, 512) * 1024 * 1024;
  }

  /**
   * No scaling is applied, so the configured value is in bytes; the default 512*1024*1024 is
   * 536,870,912 and still fits in int before widening.
   */
  public double getConditionalMapjoinMemoryMax() {
    return getDouble(CONDITIONAL_MAPJOIN_MEM_MAX_KEY, 512 * 1024 * 1024);
  }

  /**
   * A default of 0 puts no lower bound on conditional mapjoin memory.
   */
  public double getConditionalMapjoinMemoryMin() {
    return getDouble(CONDITIONAL_MAPJOIN_MEM_MIN_KEY, 0);
  }

  public boolean enableConditionalMapjoin() {
    return getBool(ENABLE_CONDITIONAL_MAPJOIN, false);
  }

  public boolean enableNestedConditionalMapjoin() {
    return getBool(ENABLE_NESTED_CONDITIONAL_MAPJOIN, false);
  }

  public int getNestedConditionalMapJoinDepth() {
    return getInteger(NESTED_CONDITIONAL_MAPJOIN_DEPTH, 3);
  }

  public double getOdpsOptimizerLimitPushdownExpandRatio() {
    return getDouble(ODPS_OPTIMIZER_LIMIT_PUSHDOWN_EXPAND_RATIO, 10);
  }

  public int getOdpsOptimizerLimitPushdownThreshold() {
    return getInteger(ODPS_OPTIMIZER_LIMIT_PUSHDOWN_THRESHOLD, 10000);
  }

  public boolean forceSingletonBroadcast() {
    return getBool(FORCE_SINGLETON_MAPJOIN, true);
  }

  public double getSkewJoinRatio() {
    return getDouble(SKEW_JOIN_RATIO, 10000);
  }

  public boolean isAggressiveOptimizerMode() {
    // Both mode checks read the same key with "passive" as default and compare case-sensitively,
    // so an unset key is passive only, "aggressive" is aggressive only, and any other text such as
    // "Passive" makes both methods false.
    return "aggressive"
        .equals(get(OPTIMIZER_MODE, "passive"));
  }

  public boolean isPassiveOptimizerMode() {
    return "passive"
        .equals(get(OPTIMIZER_MODE, "passive"));
  }

  public boolean isShufflePassThroughMapJoin() {
    return getBool(SHUFFLE_PUSH_DOWN_MAPJOIN, false);
  }

  public boolean isShuffleRemoveEnabled() {
    return getBool(SHUFFLE_REMOVE, true);
  }

  public boolean getForceUDFTransitable() {
    return getBool(ODPS_OPTIMIZER_FORCE_UDF_TRANSITABLE, false);
  }

  public boolean enableEquivalentShuffle() {
    return getBool(ENABLE_EQUIVALENT_SHUFFLE, true);
  }

  public boolean isDynamicParallelismEnabled() {
    return getBool(ENABLE_DYNAMIC_PARALLELISM, false);
  }

  public boolean isEstimateParallelismEnabled() {
    return getBool(ESTIMATE_PARALLELISM, false);
  }

  public double getAdjustEstimatedParallelismRatio() {
    return getDouble(ADJUST_ESTIMATED_PARALLELISM_RATIO, 5.0d);
  }

  public int getMaxEstimatedParallelism() {
    return getInteger(MAX_ESTIMATED_PARALLELISM, 4000);
  }

  public int getMinEstimatedParallelism() {
    return getInteger(MIN_ESTIMATED_PARALLELISM, 500);
  }

  /**
   * With cluster table shuffle optimization off the ratio is pinned to 1. Otherwise the configured
   * ratio, default 4, is clamped from below: 0 or -3 become 1, and 8 stays 8.
   */
  public int getHashPartialRepartitioningMaxRatio() {
    if (!enableClusterTableShuffleOptimization()) {
      return 1;
    }
    int ratio = getInteger(HASH_PARTIAL_REPARTITIONING_MAX_RATIO, 4);
    return Math.max(1, ratio);
  }

  /**
   * Hash partial repartitioning (split or merge of buckets whose counts divide each other) is on
   * when its ratio may exceed 1.
   */
  public boolean enablePartialPartitioning() {
    // Turning off cluster table shuffle optimization, or setting the ratio to 1 or less, therefore
    // disables it.
    return getHashPartialRepartitioningMaxRatio() > 1;
  }

  public boolean enableAdvancedShuffleRemove() {
    return getBool("odps.optimizer.enable.advanced.shuffle.remove", false);
  }

  public boolean enableRangePartialPartitioning() {
    // Both flags must hold, and the range flag defaults to false, so this is off unless explicitly
    // enabled.
    return enableClusterTableShuffleOptimization() &&
            getBool(ENABLE_RANGE_PARTIAL_REPARTITIONING, false);
  }

  public boolean enableEagerRangePartitioning() {
    return getBool(EAGER_RANGE_REPARTITIONING, false);
  }

  public int getParallelism() {
    return getInteger(REDUCE_PARALLELISM, -1);
  }

  /**
   * Megabytes are scaled to bytes in int arithmetic: the default 64 gives 67,108,864. A setting of
   * 2048 or more exceeds the int range (2048*1024*1024 is 2^31) and wraps.
   */
  public int getIdealSize() {
    // default ODPS reduce process data size(64MB)
    return getInteger(IDEAL_DATA_SIZE, 64) * 1024 * 1024;
  }

  public int getTableScanSplitNum() {
    return getInteger(TABLESCAN_SPLIT_NUM, 10);
  }

  public boolean isJoinDeliverHashTrait() {
    return getBool(JOIN_DELIVER_HASH_TRAIT, false);
  }

  public boolean enableMetaConfidence() {
    return getBool(ENABLE_META_CONFIDENCE, true);
  }

  public boolean enableClusterTableShuffleOptimization() {
    return getBool(CLUSTER_TABLE_SHUFFLE_OPTIMIZATION, true);
  }

  public boolean enableRangeShuffle() {
    return getBool(RANGE_SHUFFLE, true);
  }

  public boolean enableDynamicPartitionReshuffle() {
    return getBool(RESHUFFLE_DP, true);
  }

  public enum ShuffleType {
    DEFAULT,
    ADAPTIVE
  }
  public ShuffleType getDPReshuffleType() {
    return getEnum(RESHUFFLE_DP_TYPE, ShuffleType.class, ShuffleType.DEFAULT);
  }

  public enum CorrelatedShuffleType {
    OFF,
    PASSIVE,
    AGGRESSIVE
  }
  public CorrelatedShuffleType getCorrelatedShuffleType() {
    // Correlated shuffle is forced OFF when shuffle remove is disabled, whatever
    // CORRELATED_SHUFFLE holds; otherwise the key is read with PASSIVE as default.
    if (!isShuffleRemoveEnabled()) {
      return CorrelatedShuffleType.OFF;
    }
    return getEnum(CORRELATED_SHUFFLE, CorrelatedShuffleType.class, CorrelatedShuffleType.PASSIVE);
  }

  public boolean isHBODisableDynamicParallelism() {
    return getBool(ODPS_OPTIMIZER_HBO_DISABLE_DP, true);
  }

  public int getUserReducerInstances() {
    // The -1 default here and in the other user instance, CPU and memory getters below marks a
    // value the user did not set; getSingletonThreshold treats any count above zero as set.
    return getInteger(ODPS_SQL_REDUCER_INSTANCES, -1);
  }

  public int getUserJoinerInstances() {
    return getInteger(ODPS_SQL_JOINER_INSTANCES, -1);
  }

  public int getMaxRuleAttemptCount() {
    return getInteger(ODPS_OPTIMIZER_COUNTER_MAX_RULE_ATTEMPT, 1000000);
  }

  public int getUserMapCpu() {
    return getInteger(ODPS_SQL_MAPPER_CPU, -1);
  }

  public int getUserReduceCpu() {
    return getInteger(ODPS_SQL_REDUCER_CPU, -1);
  }

  public int getUserJoinCpu() {
    return getInteger(ODPS_SQL_JOINER_CPU, -1);
  }

  public int getIdealCpu() {
    return getInteger(ODPS_OPTIMIZER_IDEAL_CPU, -1);
  }

  public double getMaxUDFBufSize() {
    // The default 1024*1024*1024 is 1,073,741,824 (2^30), which still fits in int before widening
    // to double.
    return getDouble(ODPS_SQL_EXECUTIONENGINE_UDF_MAX_BUFFER_SIZE, 1024 * 1024 * 1024);
  }

  public boolean enableMemoryEstimation() {
    return getBool(ODPS_OPTIMIZER_ENABLE_MEMPRY_ESTIMATION, false);
  }

  public int getUserMapMemory() {
    return getInteger(ODPS_SQL_MAPPER_MEMORY, -1);
  }

  public int getUserReduceMemory() {
    return getInteger(ODPS_SQL_REDUCER_MEMORY, -1);
  }

  public int getUserJoinMemory() {
    return getInteger(ODPS_SQL_JOINER_MEMORY, -1);
  }

  public int getClusterSampleRate() {
    return getInteger(ODPS_SQL_CLUSTER_SAMPLE_RATE, 10000);
  }

  public double getMemoryRatio() {
    return getDouble(ODPS_OPTIMIZER_MEMORY_RATIO, 1);
  }

  public int getMinMemory() {
    // The key names mark the minimum and maximum as megabytes, with defaults 512 and 2048.
    return getInteger(ODPS_OPTIMIZER_MIN_MEMORY, 512);
  }

  public int getMaxMemory() {
    return getInteger(ODPS_OPTIMIZER_MAX_MEMORY, 2048);
  }

  public boolean enableEstimateIdealSize() {
    return getBool(ENABLE_ESTIMATE_IDEAL_SIZE, false);
  }

  public int getMinIdealSize() {
    return getInteger(MIN_IDEAL_DATA_SIZE, 16);
  }

  public double getAdjustFactor() {
    return getDouble(ADJUST_FACTOR, 1);
  }

  public boolean enableNewGenJobConf() {
    return getBool(ODPS_SQL_JOBCONF_ODPS2, false);
  }

  public boolean enforceEnableNewGenJobConf() {
    return getBool(ODPS_SQL_JOBCONF_ODPS2_ENFORCE, false);
  }

  public boolean useRowCount() {
    return getBool("odps.optimizer.rowcount.use.recordnumber", false);
  }

  public boolean getEnforceClustering() {
    // The literal equals the ENFORCE_CLUSTERING constant, so both name the same setting.
    return getBool("odps.sql.enforce.clustering", true);
  }

  public String getBlackListOfDynamicParallelism() {
    // The literal equals ODPS_OPTIMZER_DYNAMIC_PARALLELISM_BLACK_LIST. The list comes back as the
    // raw comma-separated string, default "5,6,7,8,9,10", and parsing is left to the caller.
    return get("odps.optimizer.dynamic.parallelism.black.list", "5,6,7,8,9,10");
  }

  public String getSkynetPriority() {
    return get("SKYNET_PRIORITY", "");
  }

  public int getWorkerMemory() {
    return getInteger(ODPS_OPTIMIZER_WORKER_MEMORY, 30);
  }

  public int getSwOutput() {
    return getInteger(ODPS_OPTIMIZER_SW_OUTPUT_WAYS, 500);
  }

  public int getFinalHashAggregateMaxMemory() {
    return getInteger(FINAL_HASH_AGGGREGATE_MAX_MEMORY, 1024);
  }

  public boolean enableAggregatePushdown() {
    return getBool(ODPS_OPTIMIZER_ENABLE_AGGREGATE_PUSHDOWN, false);
  }

  public boolean enableAggressiveHintApply() {
    return getBool(ODPS_OPTIMIZER_ENABLE_AGGRESSIVE_HINT_APPLY, false);
  }

  public boolean enableShuffleReuse() {
    return getBool(ODPS_OPTIMIZER_ENABLE_SHUFFLE_REUSE, true);
  }

  public String getDistinctJointMode() {
    return get(ODPS_OPTIMIZER_DISTINCT_JOINT_MODE, "max");
  }

  public boolean isHBOPlanAvailable() {
    // Three conditions must all hold: the mode key (the same text as ODPS_OPTIMIZER_MODE) is
    // exactly "hbo", defaulting to "hbo"; the plan text contains the substring "job"; and the
    // expired flag is not set. An unset plan is the empty string, so it fails the second test.
    return get("odps.optimizer.mode", "hbo").equals("hbo") &&
            getHBOPlan().contains("job") &&
            !getBool("odps.optimizer.hbo.plan.expired", false);
  }

  public String getHBOPlan() {
    return get(ODPS_OPTIMIZER_HBO_PLAN_V2, "");
  }

  public int getUserSplitSize() {
    return getInteger(ODPS_SQL_MAPPER_SPLIT_SIZE, -1);
  }

  public String getJoinOrderingMode() {
    return get(ODPS_OPTIMIZER_JOIN_ORDERING_MODE, "default");
  }

  public Set<String> getDeterministicUdfList() {
    // A new set is built on each call. Commons-lang split drops empty tokens and returns an empty
    // array for the "" default, so "a,,b" gives {a, b} and an unset key gives an empty set. Spaces
    // are not trimmed, so "a, b" yields "a" and " b", and duplicates collapse.
    Set<String> udfs = new HashSet<>();
    for (String udf : StringUtils.split(get(ODPS_OPTIMIZER_DETERMINISTIC_UDF_LIST, "")
        , ",")) {
      udfs.add(udf);
    }
    return udfs;
  }

  public boolean joinExtractNonEqualFilter() {
    return getBool(JOIN_EXTRACT_NON_EQUAL_FILTER, true);
  }

  public boolean enableShuffleRemoveCounter() {
    return getBool(ODPS_OPTIMIZER_ENABLE_SHUFFLE_REMOVE_COUNTER, false);
  }

  public boolean enableReoptimization() {
    return getBool(ODPS_OPTIMIZER_ENABLE_REOPTIMIZATION, false);
  }

  public String getJobId() {
    // The plan sequence id is appended to "job": an unset id gives "job0" and an id of 12 gives
    // "job12".
    return "job" + get(PLAN_SEQID, "0");
  }

  public boolean enableMergeJoinDegeneratedToHashJoin() {
    return getBool(MJ_DEGENERATED_TO_HJ, true);
  }

  public boolean isHiveCompatibleMode() {
    return getBool(HIVE_COMPATIBLE_KEY, false);
  }

  public boolean isOffline() {
    String runmode = get("odps.compiler.runmode");

    // Offline covers a missing or empty run mode, "Local" ignoring case, and playback; "Service"
    // or any other value is online. StringUtils.isEmpty short-circuits before equalsIgnoreCase can
    // see null.
    return StringUtils.isEmpty(runmode) || runmode.equalsIgnoreCase("Local")
        || isPlayback();
  }

  public boolean isPlayback() {
    String runmode = get("odps.compiler.runmode");
    // The get here has no default, so the null check comes before the case-insensitive compare.
    return runmode != null && runmode.equalsIgnoreCase("Playback");
  }

  public boolean isRetainWindow() {
    return getBool(CP_RETAIN_WINDOW, true);
  }

  public int getRexNodeComponentLimit() {
    return getInteger(MAX_REXNODE_COMPONENT, 1024);
  }

  public boolean enableLateMaterialize() {
    return getBool(ODPS_OPTIMIZER_ENABLE_LATE_MATERIALIZE, false);
  }

  public void setUserMapjoinHint() {
    // Stores autoboxed true, which is Boolean.TRUE, in the private map and never in Config.
    internalConfig.put("user.mapjoin", true);
  }

  public boolean hasUserMapjoinHint() {
    // The identity compare with Boolean.TRUE works because setUserMapjoinHint only stores the
    // autoboxed constant; before any set call the default false is returned.
    return internalConfig.getOrDefault("user.mapjoin", false) == Boolean.TRUE;
  }

  public boolean isHiveCompatible() {
    // Reads the same key as isHiveCompatibleMode, but through Boolean.parseBoolean on the raw
    // string, so a missing key or any text other than "true" in any case gives false.
    return Boolean.parseBoolean(get("odps.sql.hive.compatible"));
  }

  public boolean isLegacyDecimal() {
    // Resolution order: if odps.sql.decimal.odps2 is set, the result is its negated boolean. If it
    // is unset but the Hive compatible key is set, legacy is the opposite of Hive compatibility.
    // If both are unset, parseBoolean(null) is false and the result is true. Examples:
    // decimal2=true gives false; unset with hive=true gives false; both unset gives true.
    String decimalOdps2 = get("odps.sql.decimal.odps2");
    if (decimalOdps2 == null) {
      String hiveCompatible = get("odps.sql.hive.compatible");
      if (hiveCompatible != null) {
        return !isHiveCompatible();
      }
    }
    return !Boolean.parseBoolean(decimalOdps2);
  }

  public boolean capDecimalScale() {
    // The string default "true" makes capping on unless the key holds text other than "true".
    return Boolean.parseBoolean(get("odps.sql.decimal2.scale.cap", "true"));
  }

  public boolean enforceJoinAlign() {
    return getBool("odps.optimizer.join.align.enforce", false);
  }

  public boolean enableColumnStat() {
    return getBool("odps.optimizer.column.stat.enable", true);
  }

  public boolean enableJdy() {
    // Both the enable flag and a non-empty service address are required; the "" default makes an
    // unset address fail.
    return getBool("odps.jdy.enable", false) && !get("odps.jdy.service.address", "").isEmpty();
  }

  public boolean isHBODisableConditionalMapjoin() {
    // The literal equals ODPS_OPTIMIZER_HBO_DISABLE_CONDITIONAL_MAPJOIN, and the default true
    // leaves conditional mapjoin disabled under HBO unless it is cleared.
    return getBool("odps.optimizer.hbo.disable.conditional.mapjoin", true);
  }

  public boolean enablePartialApply() {
    return getBool(ODPS_OPTIMIZER_HBO_ENABLE_PARTIAL_APPLY, false);
  }

  public int getMatchLimit() {
    // Falls back to 1200 when unset; the transitive and SPD phase limits below fall back to 32
    // each.
    return getInteger(ODPS_OPTIMIZER_MATCH_LIMIT,
                      ODPS_OPTIMIZER_MATCH_LIMIT_DEFAULT);
  }

  public int getMatchLimitOfTransitive() {
    return getInteger(ODPS_OPTIMIZER_PHASE_TRANSITIVE_MATCH_LIMIT,
                      ODPS_OPTIMIZER_PHASE_TRANSITIVE_MATCH_LIMIT_DEFAULT);
  }

  public int getMatchLimitOfSPD() {
    return getInteger(ODPS_OPTIMIZER_PHASE_SPD_MATCH_LIMIT,
                      ODPS_OPTIMIZER_PHASE_SPD_MATCH_LIMIT_DEFAULT);
  }

  public boolean isConvertTableScanToValues() {
    return getBool(CONVERT_PT_TO_VALUES, true);
  }

  public boolean enableSpool() {
    // Spool and its enforce variant are read as two independent flags, both false by default, and
    // this method does not consult the enforce key.
    return getBool("odps.optimizer.spool.enabled", false);
  }

  public boolean enableSpoolForce() {
    return getBool("odps.optimizer.spool.enabled.enforce", false);
  }

}
