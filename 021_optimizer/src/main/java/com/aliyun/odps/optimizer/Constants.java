/*
 * Holds the setting keys, default numbers and class names that the optimizer code shares. It is a
 * flat set of static final values with no behaviour: most entries are strings used as keys in a
 * settings map, such as the Properties that PlannerContext carries. A few entries are plain
 * numbers. Some are fully qualified class names kept as text. Nothing in this class reads these
 * values, so renaming a key string silently changes which setting every reader of that constant
 * sees.
 */
package com.aliyun.odps.optimizer;

/**
 * Holds only static final fields, so the values are inlined into classes that use them at compile
 * time, and editing one here needs those classes recompiled too.
 */
public class Constants {
  /**
   * hint: /*+ SETTINGS('odps.optimizer.cbo.rule.filter.white'='FILTER_REMOVE')
   * 表达式白名单
   */
  public static final String RULE_WL = "odps.optimizer.cbo.rule.filter.white";

  /**
   * hint: /*+ SETTINGS('odps.optimizer.cbo.rule.filter.black'='FILTER_REMOVE')
   * 表达式黑名单
   */
  public static final String RULE_BL = "odps.optimizer.cbo.rule.filter.black";

  /**
   * 优化后节点的任务描述
   */
  public static final String SHUFFLEHASHJOIN = "odps.lot.optimizer.shuffled.aggjoin";

  /**
   * UDAF
   */
  public static final String PROP_AGGREGATE_PARTIAL_RESULT = "UDAF_PARTIAL_RESULTS";
  /**
   * The value is the constant's own name in upper case, like PROP_AGGREGATE_PARTIAL_RESULT above,
   * rather than a dotted setting path.
   */
  public static final String UDAF_VERSION = "UDAF_VERSION";
  public static final String UDAF_LANGUANGE = "676172722e66656e6740616c69626162612d696e632e636f6d";

  /**
   * Split 默认256M
   */
  public static final double DEFAULT_SPLIT_SIZE = 256.0 * 1024 * 1024;

  /**
   * 一般认为当cycles大于1M时，上模型开销可以忽略
   */
  public static final double MAX_SPLIT_CYCLES = 1.0 * 1024 * 1024;

  // join reorder related settings
  public static final String MAX_GROUP_WAYS = "odps.optimizer.cbo.join.group.max";
  /**
   * Default that pairs with the MAX_GROUP_WAYS key; it is an int, whereas a value read from
   * Properties arrives as a string and must be parsed before it can be compared with this.
   */
  public static final int DEFAULT_MAX_GROUP_WAYS = 16;

  /**
   * REDUCER 上限
   */
  public static final String MAX_REDUCE_PARALLELISM = "odps.sql.reducer.instances.max";
  /**
   * 与集群 filter 率有关的一个参数，只有在集群相关的数据传递到了 CBO 后才有效
   */
  public static final String PARALLELISM_RATIO = "odps.optimizer.cbo.parallelism.ratio";

  /**
   * 静态优化的 timeout
   */
  public static final String TIMEOUT_MILLIS = "odps.optimizer.cbo.timeout.millis";
  /**
   * runtime :execute, runtime.local:本地执行, runtime.mapjoin:  remote安全模式
   */
  public static final String RUNTIME_MODE = "odps.sql.runtime.mode";

  /**
   * 动态分区数
   */
  public static final String PARTITION_COLUMN_COUNT = "partition.column.count";

  /**
   * 动态分区的列信息
   */
  public static final String RELIABLE_COLUMN_DESCRIPTION = "reliable.column.description";

  public static final String FUNCTION_CLASS_NAME = "64656a756e2e786965646a40616c69626162612d696e632e636f6d";
  public static final String FUNCTION_CLASS_PATH = "796f6e6766656e672e6368616940616c69626162612d696e632e636f6d";

  /**
   * 编译生成属性
   */
  public static final String COMPILER_GENERATED = "compiler.generated";
  /**
   * A short key with no odps prefix, grouped with the compiler-generated attribute names.
   */
  public static final String OPTIMIZER_COST_FILE = "optimizer.cost.file";
  /**
   * Key under the odps.compiler namespace, unlike the optimizer keys around it.
   */
  public static final String ODPS_COMPILER_SCRATCH_DIR = "odps.compiler.scratch.dir";
  /**
   * A bare name rather than a dotted key.
   */
  public static final String RANGE_BOUNDARY_DIR = "range";

  /**
   * dump错误case
   */
  public static final String META_DUMP = "odps.optimizer.cbo.dump";
  /**
   * Setting key for whether outer joins accept filters.
   */
  public static final String OUTERJOIN_SUPPORTS_FILTERS = "odps.sql.outerjoin.supports.filters";

  public static final String FUNCTION_LANGUAGE = "676172722e66656e6740616c69626162612d696e632e636f6d";

  /**
   * 执行器需要的属性
   */
  public static final String SUBTREE_MERGE = "odps.optimizer.cbo.subtree.merge";
  /**
   * Sits in the odps.sql namespace although it is grouped with the executor attributes under
   * SUBTREE_MERGE.
   */
  public static final String GROUPBY_SKEWINDATA = "odps.sql.groupby.skewindata";
  /**
   * Uses the odps.select prefix, the only key in this class that does.
   */
  public static final String STRICT_PPR_COUNT = "odps.select.strict.mode.ppr.count";

  /**
   * whether or not use janino or just pure java
   */
  public static final String ENABLE_JAVA_EXECUTOR = "odps.optimizer.cbo.enable.java.executor";
  /**
   * A separate key from ENABLE_JAVA_EXECUTOR, so the two can be set independently of each other.
   */
  public static final String ENABLE_JANINO_EXECUTOR = "odps.optimizer.cbo.enable.janino.executor";
  /**
   * use for ddl
   */
  public static final String CTA_LIFECYCLE = "lifecycle";
  /**
   * Like CTA_LIFECYCLE, a short key with no dots, used for DDL.
   */
  public static final String CTA_IFNOTEXISTS = "ifnotexists";

  /**
   * SKEW Join调优
   */
  public static final String SKEW_JOIN = "odps.sql.skewjoin";
  /**
   * Companion key to SKEW_JOIN; both share the odps.sql prefix.
   */
  public static final String SKEW_JOIN_INFO = "odps.sql.skewinfo";

  /**
   * 分布式order by
   */
  public static final String DISTRIBUTED_ORDERING = "odps.optimizer.distribute.ordering.enable";
  /**
   * 自动收集统计信息
   */
  public static final String ODPS_OPTIMIZER_STAT_COLLECT_AUTO = "odps.optimizer.stat.collect.auto";
  /**
   * 是否在分区裁剪后收集统计信息
   */
  public static final String ODPS_OPTIMIZER_STAT_COLLECT_PLAN = "odps.optimizer.stat.collect.plan";
  /**
   * 自由骑士的采样率
   */
  public static final String FREERIDE_SAMPLE_RATIO = "odps.optimizer.stat.collect.sample.ratio";
  /**
   * 集群名称
   */
  public static final String ODPS_RUNTIME_CLUSTER = "odps.sql.runtime.cluster";
  /**
   * The constant name is used exactly as spelled; its value lies under odps.compiler.task.
   */
  public static final String ODPS_CAHCE_HEURISTIC_DISABLE = "odps.compiler.task.cache.heuristic.disable";
  /**
   * Cache switch key in the odps.sql namespace, next to the heuristic-disable key above.
   */
  public static final String ODPS_ENABLE_CACHE = "odps.sql.enable.cache";

  /**
   * rule related configs
   */
  public static final String RULE_CONFIG_PREFIX = "odps.optimizer.rule.";
  /**
   * Union Split
   */
  public static final String UNION_SPLIT = "odps.optimizer.union.split.enable";
  /**
   * 埋点
   * auto map join是否被应用
   */
  public static final String AUTO_MAP_JOIN_APPLIED = "odps.optimizer.auto.map.join.applied";
  /**
   * 在空值过滤条件下合理使用join key是否null的统计信息
   */
  public static final String ODPS_OPTIMIZER_JOIN_INFER_NULLABLE = "odps.optimizer.join.infer.nullable";
  /**
   * full scan
   */
  public static final String ALLOW_FULLSCAN_IN_PROJECT = "odps.sql.allow.fullscan";
  /**
   * Setting key under odps.sql.jobconf.
   */
  public static final String ODPS_SQL_JOBCONF_ODPS2 = "odps.sql.jobconf.odps2";
  /**
   * 埋点
   * 是否使用老的DAG
   */
  public static final String ODPS_LEGACY_DAG = "odps.use.legacy.fuxi.jobmaster";
  /**
   * Setting key for optimizer fallback, in the odps.optimizer namespace.
   */
  public static final String OPTIMIZER_FALLBACK = "odps.optimizer.enable.fallback";

  // shuffle remove
  public static final String SHUFFLE_REMOVED = "odps.optimizer.shuffle.remove.applied";
  /**
   * Join-align key, kept next to the shuffle-remove keys.
   */
  public static final String ENFORCE_JOIN_ALIGN = "odps.optimizer.join.align.enforce";
  /**
   * Separate from SHUFFLE_REMOVED, so the flag and the count are stored under different keys.
   */
  public static final String SHUFFLE_REMOVE_COUNT = "odps.optimizer.shuffle.remove.count";
  // plan validator
  public static final String PLAN_VALIDATE = "odps.optimizer.plan.validate";
  // 原来 compiler 的用户选项
  public static final String MAP_AGGREGATE = "odps.sql.map.aggr";
  // 是否允许笛卡尔积
  public static final String ALLOW_CARTESIAN = "odps.sql.allow.cartesian";
  /**
   * function去重
   */
  public static final String ODPS_OPTIMIZER_VERIFY_FUNCTION = "odps.optimizer.verify.function";

  /**
   * rule max enforce count
   */
  public static final String MAX_ENFORCE_RATIO = "odps.optimizer.max.enforce.ratio";

  /**
   * splitSize 调优
   */
  public static final String MAX_IDEAL_SPLIT_SIZE = "odps.sql.mapper.max.ideal.split.size";
  /**
   * Lower-bound counterpart of MAX_IDEAL_SPLIT_SIZE; the two are separate keys and nothing here
   * checks that min stays at or below max.
   */
  public static final String MIN_IDEAL_SPLIT_SIZE = "odps.sql.mapper.min.ideal.split.size";
  /**
   * 构建POT的过程中使用，保证在dump出来的计划中，每次编号都会从0开始
   */
  public static final String PLAN_SEQID = "plan.seqid";

  /**
   * Key for logical statistics under odps.optimizer.
   */
  public static final String LOGICAL_STATISTICS = "odps.optimizer.logical.statistics";

  /**
   * 获取计划输出
   */
  public static final String ODPS_OPTIMIZER_REL_PLAN = "odps.optimizer.rel.plan";

  /**
   * 用于控制UDJ hash-join特性
   */
  public static final String ODPS_UDJ_HASH_JOIN = "odps.optimizer.udj.enable.hash.join";
  /**
   * RUNMODE
   */
  public static final String ODPS_COMPILER_RUNMODE = "odps.compiler.runmode";

  /**
   * 在线优化器不用该estimaterecord
   */
  public static final String ODPS_OPTIMIZER_ROWCOUNT_USE_RECORDNUMBER = "odps.optimizer.rowcount.use.recordnumber";

  /**
   * POT DAG图属性value最大长度
   */
  public static final int MAX_PROPS_LENGTH = 10240;
  /**
   * Parallelism Factor
   */
  public static final String ODPS_OPTIMIZER_PARALLELISM_FACTOR = "odps.optimizer.parallelism.factor";

  /**
   * This key and ESTIMATE_SPLITROWS below share the odps.optimizer.estimate prefix with
   * ESTIMATE_MAX_PARALLELISM.
   */
  public static final String ESTIMATE_SPLITSIZE = "odps.optimizer.estimate.split.size";
  /**
   * Row-based sibling of ESTIMATE_SPLITSIZE.
   */
  public static final String ESTIMATE_SPLITROWS = "odps.optimizer.estimate.split.rows";
  /**
   * 最大并行度配置项
   */
  public static final String ESTIMATE_MAX_PARALLELISM = "odps.optimizer.estimate.max.parallelism";

  /**
   * Conditional Task Resolver
   */
  public static final String CONDITIONAL_MAP_JOIN_RESOLVER_CLASS =
      "com.aliyun.odps.lot.cbo.dynamic.ConditionalMapJoinResolver";
  /**
   * A fully qualified class name kept as text, so nothing here links to that class at compile
   * time; a misspelled name would surface only when something loads it by name.
   */
  public static final String CONDITIONAL_TREE_AGGREGATE_RESOLVER_CLASS =
      "com.aliyun.odps.lot.cbo.dynamic.ConditionalTreeAggregateResolver";
  /**
   * tree aggregate
   */
  public static final String TREE_AGG_UPPER_LAYER_DOP_MIN = "UPPER_LAYER_DOP_MIN";

  /**
   * The constant name and its value are the same text, used exactly as spelled.
   */
  public static final String RECURSSIVE_SHUFFLE_IS_ADDED_FOR_DAG2_CONSTAINT = "RECURSSIVE_SHUFFLE_IS_ADDED_FOR_DAG2_CONSTAINT";

  /**
   * Also a class name held as a string, not a setting key.
   */
  public static final String LIGHTNING_STORE_STORAGE_HANDLER = "com.aliyun.odps.LightningStoreStorageHandler";
  /**
   * Mixed-case value; string keys match by exact case, so it must be used exactly as written.
   */
  public static final String LS_PARAM_OUTPUTRID = "LS_Param_OutputRid";
  /**
   * Setting key for a service address, under the odps.lightningstore prefix.
   */
  public static final String LIGHTNING_STORE_SERVICE_ADDRESS = "odps.lightningstore.service.address";
  /**
   * This and the next two keys share the odps.jdy prefix.
   */
  public static final String JDY_SERVICE_ADDRESS = "odps.jdy.service.address";
  /**
   * On/off switch key under odps.jdy.
   */
  public static final String JDY_ENABLE = "odps.jdy.enable";
  /**
   * Key for asynchronous reads under odps.jdy.
   */
  public static final String JDY_ASYNC_READER = "odps.jdy.async.read";

  /**
   * spool
   */
  public static final String SPOOL_ENABLED_ENFORCE = "odps.optimizer.spool.enabled.enforce";
  /**
   * Separate from SPOOL_ENABLED_ENFORCE above, so enabling and enforcing spool are read as two
   * keys.
   */
  public static final String SPOOL_ENABLED = "odps.optimizer.spool.enabled";

  /**
   * buffer operator
   */
  public static final String ODPS_SQL_BUFFER_OPERATOR_ENABLE = "odps.sql.buffer.operator.enable";
}
