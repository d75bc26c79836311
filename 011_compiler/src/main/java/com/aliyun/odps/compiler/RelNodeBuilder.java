/*
 * Translates a tree of compiler data operators into a Calcite relational plan. The class is a
 * DataOp visitor that works depth-first: each visit method scans its operands, pushes their
 * RelNodes onto the shared OdpsRelBuilder stack, builds one node and stores it on the operator
 * under the "rel_node" tag, where parents read it. Each converted operator also gets a sequential
 * id in op2Id, a map shared with the RelNodeExpressionBuilder that turns expressions into
 * RexNodes. Tables are converted once and registered in the default schema under a lowercase
 * "project.name" key. build is the entry point and wraps every sink's node under one virtual root.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.function.ResolvedAggregationFunctionSignature;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.hint.Hint;
import com.aliyun.odps.compiler.meta.Cache;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.DdlStorageDescriptor;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.type.StructType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.converter.op.JoinKeyConverter;
import com.aliyun.odps.lot.cbo.log.OptimizerLogger;
import com.aliyun.odps.lot.cbo.planner.PlannerFactory;
import com.aliyun.odps.lot.cbo.rel.OdpsRelBuilder;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.OdpsRelOptPartition;
import com.aliyun.odps.lot.cbo.rel.OdpsSemiJoinType;
import com.aliyun.odps.lot.cbo.rel.RelOptPartition;
import com.aliyun.odps.lot.cbo.rel.core.OdpsJoinInfo;
import com.aliyun.odps.lot.cbo.rel.core.TableSink;
import com.aliyun.odps.lot.cbo.rel.core.UserDefineJoinInfo;
import com.aliyun.odps.lot.cbo.rel.core.UserDefineJoinInfo.UserResource;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalAdhocSink;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalVirtualRoot;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem.EqualExprs;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils.JoinConditionSplitRes;
import com.aliyun.odps.lot.cbo.rex.OdpsRexBuilder;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.type.OdpsCache;
import com.aliyun.odps.lot.cbo.type.OdpsCatalogReader;
import com.aliyun.odps.lot.cbo.type.OdpsPartition;
import com.aliyun.odps.lot.cbo.type.OdpsRelDataTypeFactory;
import com.aliyun.odps.lot.cbo.type.OdpsSqlAggFunction;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.aliyun.odps.lot.cbo.type.OdpsTable;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.aliyun.odps.optimizer.PlannerContext;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelFieldCollation.Direction;
import org.apache.calcite.rel.RelFieldCollation.NullDirection;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeFactory.FieldInfoBuilder;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.StructKind;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlOperatorBinding;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.RelBuilder.AggCall;
import org.apache.calcite.tools.RelBuilder.GroupKey;
import org.apache.calcite.util.Pair;
import org.apache.commons.lang.StringUtils;

/**
 * Visit methods return nothing. Results travel between operators only through the "rel_node" tag
 * and the op2Id map, so a parent reads them after its operands have been scanned.
 */
public class RelNodeBuilder extends DataOpScanner<Void, Void> {

  private static Set<String> tableParametersBlackList = new HashSet<String>();

  static {
    tableParametersBlackList.add("LABEL_GRANTS");
    tableParametersBlackList.add("ACL");
    tableParametersBlackList.add("LABEL");
  }

  /**
   * Cluster, context and builder belong to one translation. The builder's stack holds inputs
   * between a push and the matching build, so each visitor must leave the stack as it found it.
   */
  RelOptCluster cluster;
  OdpsRelContext context;
  OdpsRelBuilder builder;
  private final SchemaPlus schema;
  RelNodeExpressionBuilder expBuilder;
  Odps odps;
  /**
   * Maps each converted operator to its plan id. The same map instance is handed to expBuilder, so
   * expression building can resolve a column's source operator to the id used here. Its presence
   * also marks an operator as already scanned.
   */
  Map<DataOp, String> op2Id = new HashMap<DataOp, String>();
  /**
   * Hints from select operators, keyed by op id. They are only handed to the context at the end of
   * build.
   */
  Map<String, List<Hint>> hints = new HashMap<String, List<Hint>>();

  /**
   * Alias of the innermost TableAliasOp being visited, and the operator it wraps. makeId uses the
   * alias as the id suffix of exactly that operator.
   */
  String currentAlias;
  DataOp currentAliasTarget;

  /**
   * Per-builder counter appended to class names in makeId. It starts at initOpId, so several
   * builders can number their operators without clashing.
   */
  int opSeqId = 0;

  String defaultProject;

  Properties props;
  String flightingInfo;
  boolean hiveCompatible;
  OptimizerLogger logger;

  /**
   * The builder is created over a catalog reader on the framework's default schema, which is the
   * same schema the scan and sink visitors register tables into. expBuilder is created last
   * because it needs both op2Id and the finished builder.
   */
  RelNodeBuilder(String defaultProject, int initOpId, CompilerContext ctx, Properties props,
                 String flightingInfo, FrameworkConfig config, RelOptCluster cluster) {
    super();
    this.hiveCompatible = ctx.isHiveCompatible();
    this.defaultProject = defaultProject;
    this.opSeqId = initOpId;
    this.odps = ctx.getCompileCommand().getOdps();
    this.props = props;
    this.flightingInfo = flightingInfo;
    this.schema = config.getDefaultSchema();

    this.cluster = cluster;
    this.context = OdpsRelContext.getInstance(cluster);
    logger = this.context.getLogger();
    this.builder = (OdpsRelBuilder) OdpsRelBuilder.proto(config.getContext())
        .create(cluster, OdpsCatalogReader.create(this.schema, cluster.getTypeFactory(), context));
    this.expBuilder = new RelNodeExpressionBuilder(ctx, op2Id, builder);
  }

  /**
   * Builds a fresh cluster with a Volcano planner and the ODPS rex builder over the shared type
   * factory instance.
   */
  protected RelOptCluster getCluster(FrameworkConfig config, PlannerContext ctx) {
    PlannerFactory factory = new PlannerFactory(config, OdpsRelOptUtils.getOdpsRelContext(ctx));
    RelOptPlanner planner = factory.createVolcanoPlanner();
    RexBuilder rexBuilder = new OdpsRexBuilder(OdpsRelDataTypeFactory.INSTANCE);

    return RelOptCluster.create(planner, rexBuilder);
  }

  /**
   * Copies every property into the optimizer config, then converts each sink tree. A sink whose
   * visitor stored no node, such as a cache sink that was turned into a scan, is left out of the
   * roots. DDL operators are scanned afterwards only for their side effects on the context, for
   * example recording a create-table-as target.
   */
  public RelNode build(OdpsDataTask task) {
    assert !task.isDdl();
    OptimizerConfig optCfg = context.getConfig();
    for (Entry<Object, Object> prop: props.entrySet()) {
      optCfg.set((String)prop.getKey(), prop.getValue());
    }

    if (flightingInfo != null) {
      // The flighting info is stored under a fixed config key, and only when it was given.
      optCfg.set("e9ab98e5b885e4b88de5af8ce79a84e9a39ee593a5", flightingInfo);
    }

    List<RelNode> roots = new ArrayList<RelNode>(task.sinks.size());
    for (DataOp root : task.sinks) {
      // scan skips operators that already have an id, so a subtree shared by several sinks is
      // converted only once.
      scan(root, null);
      RelNode relNode = relNode(root);
      if (relNode != null) {
        roots.add(relNode);
      }
    }

    // At most one DDL operator is allowed, and it is visited after all sinks.
    assert task.ddls.size() <= 1;
    for (DataOp ddlOp: task.ddls) {
      scan(ddlOp, null);
    }

    // Hints are only set when some select carried them, so a context without hints keeps its own
    // value.
    if (!hints.isEmpty()) {
      context.setHints(hints);
    }

    return LogicalVirtualRoot.create(roots);
  }

  /**
   * An inline VALUES source becomes a values node. Otherwise the table is looked up under the
   * lowercase "project.name" key, and on the first sight it is converted with read-side
   * nullability and registered, so later scans and sinks of the same table reuse that object.
   */
  @Override
  public Void visit(TableScanOp o, Void v) {
    super.visit(o, v);

    String opId = makeId(o);
    if (o.values != null) {
      // makeId has just stored the id, so id(o) here returns opId.
      RelNode valuesInput = convertValues(id(o), o.values, o.columns());
      setRelNode(o, valuesInput);
      return null;
    }
    String project = o.getProject().toLowerCase();
    String name = o.getTableName().toLowerCase();
    String normalizedName = project + '.' + name;

    OdpsTable table = (OdpsTable) schema.getTable(normalizedName);
    if (table == null) {
      table = convertTable(o.project, o.tableName, o.getTableTypeInfo(), true, false,
                           context.getConfig().enableJdy());
      schema.add(normalizedName, table);
    }

    RelNode ts = builder.scan(opId, normalizedName).build();
    setRelNode(o, ts);
    return null;
  }

  /**
   * A single row with no columns. An aggregate with no output and no group keys yields one empty
   * row without reading its input.
   */
  private RelNode oneRowEmptyValues(String id) {
    return convertValues(id,
        new SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>>(
            new SyntaxTreeNodeList[]{SyntaxTreeNodeList.<Expression>emptyList()}),
        Collections.<ColumnInfo>emptyList());
  }

  /**
   * The row type takes each column's unique name and converted type. Each cell is taken from the
   * row by the column's index, so a row may hold expressions in a different order from the column
   * list. Every cell must build to a RexLiteral, or the cast throws.
   */
  private RelNode convertValues(String id, SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> values,
                                List<ColumnInfo> columns) {
    RelDataTypeFactory.FieldInfoBuilder rowTypeBuilder = cluster.getTypeFactory().builder();
    for (ColumnInfo c : columns) {
      String name = c.uniqueName;
      RelDataType type = relDataType(c.type);
      rowTypeBuilder.add(name, type);
    }

    RelDataType rowType = rowTypeBuilder.build();
    ImmutableList.Builder<ImmutableList<RexLiteral>> tuplesBuilder = ImmutableList.builder();
    for (SyntaxTreeNodeList<Expression> row: values) {
      ImmutableList.Builder<RexLiteral> rowBuilder = ImmutableList.builder();
      for (ColumnInfo c : columns) {
        RexLiteral colValue = (RexLiteral) expBuilder.build(row.get(c.index), null);
        rowBuilder.add(colValue);
      }
      tuplesBuilder.add(rowBuilder.build());
    }

    ImmutableList<ImmutableList<RexLiteral>> tuples = tuplesBuilder.build();
    return this.builder.values(id, tuples, rowType).build();
  }

  /**
   * Converts a sink. Without a table name the result is an ad hoc sink. For a named table it can
   * first satisfy a still-valid cache by scanning it, then works out partition storage and
   * statistics, and finally emits an insert that projects the sink columns from the operand by
   * position.
   */
  @Override
  public Void visit(TableSinkOp o, Void v) {
    super.visit(o, v);
    assert o != null;

    String opId = makeId(o);
    String parentId = id(o.getOperand());
    RelNode parentRelNode = relNode(o.getOperand());
    assert parentRelNode != null;

    if (o.tableName == null) {
      // adhoc sink
      RelNode r = getAdhocSink(parentRelNode, o.columns());
      setRelNode(o, r);
      return null;
    }

    String project = o.getProject().toLowerCase();
    String name = o.getTableName().toLowerCase();
    String normalizedName = project + '.' + name;

    // On first sight the sink table is converted with write-side nullability, so every column is
    // nullable. It becomes an OdpsCache when the sink has a cache validity time.
    OdpsTable table = (OdpsTable)schema.getTable(normalizedName);
    if (table == null) {
      table = convertTable(o.project, o.tableName, o.getTableTypeInfo(), false,
                           o.cacheValidSince != null, context.getConfig().enableJdy());
      if (table instanceof OdpsCache) {
        String variableName = TreeExt.sinkOpDstTableVariableName(o);
        // An empty variable name leaves the cache's variable name unset.
        if (variableName.length() > 0) {
          ((OdpsCache) table).setVariableName(variableName);
        }
      }
      schema.add(normalizedName, table);
    }

    // Cache handling. A cache created at or after cacheValidSince replaces the operand's node with
    // a scan of the cache table under the operand's id. The sink itself then keeps no rel node, so
    // build leaves it out of the roots. A cache that is too old is deleted.
    if (o.cacheValidSince != null) {
      try {
        long validSince = o.cacheValidSince;
        Cache cache = odps.getCaches().get(o.getTableName());
        if (cache != null) {
          logger.info("RDD.cache", "cache " + o.getTableName() + " found");
          if (cache.getCreatedTime() >= validSince) {
            RelNode scan = builder.scan(parentId, table).build();
            setRelNode(o.getOperand(), scan);
            return null;
          } else {
            logger.info("RDD.cache", "cache is not valid: " + cache.getCreationTime().getTime()
                                     + " < " + validSince);
            odps.getCaches().delete(cache.getName());
          }
        } else {
          logger.info("RDD.cache", "cache " + o.getTableName() + " NOT found");
        }

        // When no valid cache was reused, a sink is only built when the context reports the name
        // as cached. Otherwise this operator gets no rel node.
        if (!context.cached(o.getTableName())) {
          return null;
        }
      } catch (MetaException ex) {
        context.getLogger().warn(
            "RDD.cache", "Exceptions while handling cache properties: " + ex.getMessage());
        // Catalog failures while checking the cache are logged and then rethrown unchecked, which
        // aborts the whole translation.
        throw new RuntimeException(ex);
      }
    }

    String[] fieldNames = new String[table.getFieldNames().size()];

    for (int i = 0; i < table.getFieldNames().size(); i++) {
      fieldNames[i] = table.getFieldName(i);
    }

    // The operand stays pushed while the partition expressions and projects below are resolved by
    // field name and index against it. insert consumes it.
    builder.push(parentRelNode);

    List<String> dynPartRefNames = Lists.newArrayList();
    Map<String, RexLiteral> staticPartExps = new LinkedHashMap<String, RexLiteral>();
    Map<String, Object> dynamicPartExps = new LinkedHashMap<String, Object>();
    OdpsPartition partitionDesc = null;
    if (o.partitions != null) {
      PartitionSpec partitionSpec = new PartitionSpec();

      List<ColumnInfo> columns = o.columns();
      // Partition columns are the last partitions.size() sink columns. For example, with 5 columns
      // and 2 partition keys the first key maps to column 3 and the second to column 4, and a
      // dynamic key at i = 1 reads column 4.
      int partitionColIndex = o.columns().size() - o.partitions.size();
      for (int i = 0; i < o.partitions.size(); i++) {
        PartitionExpression p = o.partitions.get(i);
        String key = p.getName().name().toLowerCase();
        // A static key must have a constant value. It goes into the PartitionSpec used for the
        // catalog lookup and into staticPartExps as a literal. A dynamic key becomes a reference
        // to the matching operand field.
        if (p.getValue() != null) {
          Object value = TreeExt.value(p.getValue());
          assert value != null;
          partitionSpec.set(key, value.toString());

          RexNode rexValue = expBuilder.build(p.getValue(), o);
          assert rexValue instanceof RexLiteral;
          staticPartExps.put(key, (RexLiteral) rexValue);
        } else {
          ColumnInfo dynPartColInfo = columns.get(partitionColIndex + i);
          dynamicPartExps.put(key, builder.field(dynPartColInfo.uniqueName));
          dynPartRefNames.add(dynPartColInfo.uniqueName);
        }
      }

      StorageDescriptor partSd = null;
      Partition partition = null;
      // Storage details are only resolved when every key is static. An insert with any dynamic key
      // leaves partition and partSd null.
      if (dynamicPartExps.isEmpty()) {
        // static partition insert
        partition = o.tableTypeInfo.table.getPartition(partitionSpec);
        if (partition != null) {
          partSd = partition.getStorageDescriptor();
          if (partSd != null && o.overwrite) {
            // On overwrite, inherit the table's storage descriptor but keep the partition location.
            StorageDescriptor tableSd = o.tableTypeInfo.table.getStorageDescriptor();
            DdlStorageDescriptor inheritedSd = new DdlStorageDescriptor(tableSd);
            inheritedSd.setLocation(partSd.getLocation());
            partSd = inheritedSd;
          }
        } else if (o.tableTypeInfo.table.isExternal()) {
          // Construct hive partition location
          StringBuilder buf = new StringBuilder();
          buf.append(o.tableTypeInfo.table.getStorageDescriptor().getLocation());
          if (buf.charAt(buf.length() - 1) == '/') {
            buf.deleteCharAt(buf.length() - 1);
          }

          for (String key : partitionSpec.keys()) {
            buf.append('/').append(key).append('=')
                .append(PartitionUtils.escapePathName(partitionSpec.get(key)));
          }

          String location = buf.toString();
          partSd = new DdlStorageDescriptor(null, location, null, null, null, null,
                                            null, null, 0, null);
        }
      }

      partitionDesc = OdpsPartition.create(table.getProperties(), partition, partSd);
    }

    // Each statistic entry keeps its id as a string and its category name in lowercase. An
    // expression-condition entry carries its filter as the only expression, a table-count entry
    // carries the bigint literal 1, and any other entry carries its column expressions plus an
    // optional separate filter.
    ImmutableList<TableSink.StatisticEntry> stats = null;
    if (o.stats != null) {
      // Re-point the column references in stats to the operand's columns.
      fixupStatExpColRef(o.stats, o.getOperand().columns());

      ImmutableList.Builder<TableSink.StatisticEntry> statsBuilder = ImmutableList.builder();
      for (StatisticInfo c : o.stats) {
        StatisticInfo.Category category = c.getCategory();
        List<RexNode> exps = new ArrayList<RexNode>();
        RexNode filter = null;
        switch(category) {
          case EXPRESSION_CONDITION: {
            assert c.getFilter() != null;
            exps.add(expBuilder.build(c.getFilter(), o));
            break;
          }
          case TABLE_COUNT: {
            exps.add(expBuilder.fromLiteral(new BigintLiteral(1L)));
            break;
          }
          default: {
            if (c.getColumns() != null) {
              for (ColumnVariableFactor col : c.getColumns()) {
                exps.add(expBuilder.build(col, o));
              }
            }
            if (c.getFilter() != null) {
              filter = expBuilder.build(c.getFilter(), o);
            }
            break;
          }
        }
        statsBuilder.add(TableSink.StatisticEntry.of(
            String.valueOf(c.getId()), category.toString().toLowerCase(),
            ImmutableList.<RexNode>copyOf(exps), filter));
      }
      stats = statsBuilder.build();
    }

    // Sink columns are read from the operand by position (ColumnInfo.index), not by name.
    List<RexNode> projects = Lists.newArrayList();
    for (ColumnInfo c : o.columns()) {
      projects.add(builder.field(c.index));
    }

    RelOptPartition odpsRelOptPartition = null;
    // A partition descriptor is only made when the sink names partitions. The static and dynamic
    // maps keep key order because they are LinkedHashMaps.
    if (partitionDesc != null) {
      odpsRelOptPartition = OdpsRelOptPartition.create(partitionDesc, staticPartExps,
                                                       dynamicPartExps, null, null, null);
    }
    RelNode node = builder.insert(opId, normalizedName, odpsRelOptPartition, stats,
                                  o.overwrite, projects).build();
    setRelNode(o, node);
    return null;
  }

  /**
   * Rebinds every column reference inside the statistics to the operand column at the same index.
   * This lets the expressions resolve against the operand pushed on the builder. The change is
   * made in place on the syntax tree.
   */
  private static void fixupStatExpColRef(final SyntaxTreeNodeList<StatisticInfo> stats,
      final List<ColumnInfo> operandCols) {
    new TreeScanner<Void, Void>() {
      @Override
      public Void visit(ColumnVariableFactor t, Void v) {
        ColumnInfo colInfo = TreeExt.colRef(t);
        colInfo = operandCols.get(colInfo.index);
        TreeExt.setColRef(t, colInfo);
        return null;
      }
    }.scan(stats, null);
  }

  /**
   * Builds the planner's view of a table. Field names are lowercased. A column is nullable when
   * the table is written to or the column is declared nullable, so only reads honour NOT NULL. A
   * cached table gets no parameters, no storage descriptor and zero partition columns. Otherwise
   * the catalog parameters are copied, with the table id added under "tableId", and the partition
   * column count comes from the schema. The row-id flag only takes effect for reads.
   */
  private OdpsTable convertTable(String project, String name, TableTypeInfo tableTypeInfo,
                                 boolean isForRead, boolean isCached, boolean addRid) {
    Map<String, String> tblProps = new LinkedHashMap<String, String>();
    assert tableTypeInfo != null;
    int numOfPartitionCols = 0;
    List<ColumnType> type = tableTypeInfo.getType();
    String fieldNames[] = new String[type.size()];
    RelDataType dataTypes[] = new RelDataType[type.size()];

    StorageDescriptor sd = null;

    for (int i = 0; i < type.size(); i++) {
      ColumnType c = type.get(i);
      fieldNames[i] = c.getName().toLowerCase();
      dataTypes[i] = relDataType(c.getType(), !isForRead || c.isNullable());
    }

    if (!isCached) {
      Table table = tableTypeInfo.table;
      Map<String, String> tableParams = table.getParameters();
      sd = table.getStorageDescriptor();
      if (tableParams != null) {
        for (Entry<String, String> param : tableParams.entrySet()) {
          tblProps.put(param.getKey(), param.getValue());
        }
      }

      if (table.getTableId() != null) {
        tblProps.put("tableId", table.getTableId());
      }

      List<Column> partitionCols = table.getSchema().getPartitionColumns();
      numOfPartitionCols = partitionCols == null ? 0 : partitionCols.size();
    }

    OdpsTable ret = isCached
        ? new OdpsCache(project, name, fieldNames, dataTypes, numOfPartitionCols, tblProps, sd) :
        new OdpsTable(project, name, fieldNames, dataTypes, numOfPartitionCols,
                      tblProps, sd, tableTypeInfo.table, null, isForRead && addRid);
    return ret;
  }

  /**
   * Converts a join. Equality keys that are expressions are pushed below the join into projections
   * by JoinKeyConverter, and the condition is rewritten to match. The result is a semi or anti
   * join, a map join when either side is marked small, or a plain join.
   */
  @Override
  public Void visit(JoinOp o, Void v) {
    super.visit(o, v);
    // The map-join hint is recorded globally in the optimizer config, not on this join.
    if (TreeExt.hasUserMapjoinHint(o)) {
      OdpsRelContext.getInstance(cluster).getConfig().setUserMapjoinHint();
    }

    String id = makeId(o);
    if (o.joinType == JoinType.USER_DEFINED) {
      this.convertUserDefinedJoin(o, o.getUserDefinedJoin());
      return null;
    }

    RelNode leftRelNode = relNode(o.lhs);
    RelNode rightRelNode = relNode(o.rhs);
    assert leftRelNode != null && rightRelNode != null;

    builder.push(leftRelNode).push(rightRelNode);
    // A join without a condition gets literal TRUE, so every left row pairs with every right row.
    RexNode condition = builder.literal(true);
    if (o.getCondition() != null) {
      condition = expBuilder.build(o.getCondition(), o, 2);
    }

    // Semi, anti and user-defined joins are analysed as INNER. The semi variants get their own
    // node below, and user-defined joins returned earlier.
    JoinRelType type = null;
    switch (o.joinType) {
      case INNER:
      case LEFT_SEMI:
      case LEFT_ANTI:
      case USER_DEFINED: {
        type = JoinRelType.INNER;
        break;
      }
      case LEFT_OUTER:
        type = JoinRelType.LEFT;
        break;
      case RIGHT_OUTER:
        type = JoinRelType.RIGHT;
        break;
      case FULL_OUTER:
        type = JoinRelType.FULL;
        break;
      default:
        throw new UnsupportedOperationException("Join type:" + o.joinType + " not supported.");
    }

    JoinConditionSplitRes joinConditionSplitRes =
        OdpsRelOptUtils.analyzeJoinCondition(
            leftRelNode, rightRelNode, condition, OdpsJoinInfo.of(leftRelNode, rightRelNode,
                                                                  condition), type, true, true, true);
    List<EqualExprs> equalExprs = joinConditionSplitRes.getEqualExprs();
    List<RexNode> leftJoinKeys = Lists.newArrayList();
    List<RexNode> rightJoinKeys = Lists.newArrayList();
    for (EqualExprs e : equalExprs) {
      leftJoinKeys.add(e.getLeftReference());
      rightJoinKeys.add(e.getRightReference());
    }

    // Right keys are offset by the left field count because in the joined row they come after all
    // left fields. For example, with a 3-field left side, right field 0 is ordinal 3.
    RelNode newRight = JoinKeyConverter.pushDownRexCalls(builder, rightRelNode, rightJoinKeys,
                                                         leftRelNode.getRowType().getFieldCount());
    // When the converter returns the same node, the copy pushed earlier is popped. The right side
    // is handled first because it was pushed last and sits on top.
    if (newRight == rightRelNode) {
      builder.build();
    }

    RelNode newLeft = JoinKeyConverter.pushDownRexCalls(builder, leftRelNode, leftJoinKeys, 0);
    if (newLeft == leftRelNode) {
      builder.build();
    }

    builder.push(newLeft).push(newRight);

    if (newLeft != leftRelNode || newRight != rightRelNode) {
      condition = JoinKeyConverter.getNewCondition(joinConditionSplitRes, leftRelNode,
                                                   rightRelNode,
                                                   newLeft, newRight);
    }

    RelNode node;
    if (o.joinType == JoinType.LEFT_SEMI) {
      node = builder.semiJoin(id, condition, OdpsSemiJoinType.LEFT).build();
    } else if (o.joinType == JoinType.LEFT_ANTI) {
      node = builder.semiJoin(id, condition, OdpsSemiJoinType.ANTILEFT).build();
    } else {
      if (!o.lhsSmall && !o.rhsSmall) {
        node = builder.join(id, type, condition).build();
      } else {
        // prime names the side that is not small: 0 when only the right is small, 1 when only the
        // left is small, and -1 when both are small.
        int prime;
        if (o.lhsSmall && o.rhsSmall) {
          prime = -1;
        } else if (!o.lhsSmall) {
          prime = 0;
        } else {
          prime = 1;
        }

        node = builder.mapJoin(id, type, ImmutableList.<RexNode>of(condition), prime).build();
      }
    }

    setRelNode(o, node);
    return null;
  }

  /**
   * Builds a user-defined join node. It gathers the function's class path and resources, string
   * properties, the output schema, the sort collations of each side, and the parameter and
   * referenced column lists of each side, then passes them all to builder.userDefinedJoin. Both
   * inputs stay pushed for the builder call.
   */
  private void convertUserDefinedJoin(JoinOp o, UserDefinedJoin udj) {
    assert o.joinType == JoinType.USER_DEFINED;

    String opId = id(o);
    String lhsId = id(o.lhs);
    String rhsId = id(o.rhs);

    RelNode leftRelNode = relNode(o.lhs);
    RelNode rightRelNode = relNode(o.rhs);
    assert leftRelNode != null && rightRelNode != null;
    builder.push(leftRelNode).push(rightRelNode);

    // Unlike the built-in join, a missing condition stays null here.
    RexNode condition = null;
    if (o.getCondition() != null) {
      condition = expBuilder.build(o.getCondition(), o, 2);
    }

    Function metaFunction = TreeExt.metaFunction(udj);
    List<UserResource> userResources = new ArrayList<UserResource>();
    if (metaFunction != null && metaFunction.getResources() != null) {
      for (Resource res : metaFunction.getResources()) {
        userResources.add(UserDefineJoinInfo.of(res.getProject(), res.getName()));
      }
    }

    // The map is built in order: leftcolumns and rightcolumns (empty when untagged), then
    // "<alias>_columns" for each side that is a table alias, then the join's own key-value
    // properties. A later put with the same key overwrites an earlier one.
    Map<String, String> properties = new LinkedHashMap<String, String>();
    String leftColumns = "";
    String rightColumns = "";
    if (udj.getParams() != null) {
      if (udj.getTag("leftColumns") != null) {
        leftColumns = (String) udj.getTag("leftColumns");
      }

      if (udj.getTag("rightColumns") != null) {
        rightColumns = (String) udj.getTag("rightColumns");
      }

    }
    properties.put("leftcolumns", leftColumns);
    properties.put("rightcolumns", rightColumns);

    if (o.lhs instanceof TableAliasOp) {
      String propColumns = ((TableAliasOp) o.lhs).alias + "_columns";
      if (udj.getTag(propColumns) != null) {
        properties.put(propColumns, (String) udj.getTag(propColumns));
      }
    }

    if (o.rhs instanceof TableAliasOp) {
      String propColumns = ((TableAliasOp) o.rhs).alias + "_columns";
      if (udj.getTag(propColumns) != null) {
        properties.put(propColumns, (String) udj.getTag(propColumns));
      }
    }

    if (udj.getProperties() != null) {
      for (KeyValueProperty param : udj.getProperties()) {
        properties.put(param.getKey().value(), param.getValue().value());
      }
    }

    // leftDrive stays null without a small side. Otherwise it is true only when the left side is
    // small.
    boolean mapJoinHint = false;
    Boolean leftDrive = null;
    if (o.lhsSmall || o.rhsSmall) {
      mapJoinHint = true;
      leftDrive = o.lhsSmall;
    }

    RelDataTypeFactory typeFactory = builder.getTypeFactory();
    RelDataTypeFactory.FieldInfoBuilder type = typeFactory.builder();
    FieldInfoBuilder typeAlias = typeFactory.builder();

    // type takes every output column, and typeAlias only the columns this join produces itself.
    // Both are passed only when at least one such column exists.
    boolean schemaFromSelf = false;
    for (ColumnInfo c : o.columns()) {
      if (c.from == o) {
        schemaFromSelf = true;
        typeAlias.add(c.uniqueName, relDataType(c.type));
      }
      type.add(c.uniqueName, relDataType(c.type));
    }

    RelCollation leftCollation = null;
    RelCollation rightCollation = null;
    List<RexNode> leftRexNodeAll = Lists.newArrayList();
    List<RexNode> rightRexNodeAll = Lists.newArrayList();
    FieldInfoBuilder typeLeftAll = typeFactory.builder();
    FieldInfoBuilder typeRightAll = typeFactory.builder();
    List<String> visitList = new ArrayList<String>();

    // Sort orders are only read when the join has a column list.
    if (udj.getColumnList() != null && !udj.getColumnList().isEmpty()) {

      if (udj.getLeftSortByList() != null && !udj.getLeftSortByList().isEmpty()) {
        int[] fields = new int[udj.getLeftSortByList().size()];
        Iterator<OrderByExpression> orderIt = udj.getLeftSortByList().iterator();
        List<OdpsRelFieldCollation> fieldCollations =
            new ArrayList<OdpsRelFieldCollation>();
        for (int i = 0; i < fields.length; i++) {
          OrderByExpression exp = orderIt.next();
          assert exp.getExpression() instanceof ColumnVariableFactor;
          ColumnInfo colRef = TreeExt.colRef((ColumnVariableFactor)exp.getExpression());
          // The collation's field is the position of the column's unique name in the left input's
          // row type. When no field matches, it falls back to the column's own index.
          int index = 0;
          int colIndex = colRef.index;
          for (RelDataTypeField field : leftRelNode.getRowType().getFieldList()) {
            if (colRef.uniqueName.equals(field.getName())) {
              colIndex = index;
              break;
            }
            index++;
          }
          fieldCollations.add(
              new OdpsRelFieldCollation(colIndex, exp.isDesc() ? Direction.DESCENDING
                  : Direction.ASCENDING));

          Type colType = TreeExt.type(exp.getExpression());
          typeLeftAll.add(colRef.uniqueName, relDataType(colType));
          leftRexNodeAll.add(expBuilder.build(exp.getExpression(), o.lhs, 2));
          // visitList holds "table_column" keys. The params and condition passes below use it so a
          // column already in a side's full list is not added again.
          visitList.add(colRef.tableName + "_" + colRef.uniqueName);
        }
        leftCollation = OdpsRelCollations.of(fieldCollations);
      }

      if (udj.getRightSortByList() != null && !udj.getRightSortByList().isEmpty()) {
        Iterator<OrderByExpression> orderIt = udj.getRightSortByList().iterator();
        List<OdpsRelFieldCollation> fieldCollations =
            new ArrayList<OdpsRelFieldCollation>();
        while (orderIt.hasNext()) {
          OrderByExpression exp = orderIt.next();
          assert exp.getExpression() instanceof ColumnVariableFactor;
          ColumnInfo colRef = TreeExt.colRef((ColumnVariableFactor)exp.getExpression());
          int index = 0;
          int colIndex = colRef.index;
          for (RelDataTypeField field : rightRelNode.getRowType().getFieldList()) {
            if (colRef.uniqueName.equals(field.getName())) {
              colIndex = index;
              break;
            }
            index++;
          }
          Type colType = TreeExt.type(exp.getExpression());
          typeRightAll.add(colRef.uniqueName, relDataType(colType));
          rightRexNodeAll.add(expBuilder.build(exp.getExpression(), o.rhs, 2));
          visitList.add(colRef.tableName + "_" + colRef.uniqueName);
          fieldCollations.add(
              new OdpsRelFieldCollation(colIndex, exp.isDesc() ? Direction.DESCENDING
                  : Direction.ASCENDING));
        }
        rightCollation = OdpsRelCollations.of(fieldCollations);
      }
    }

    RelDataTypeFactory.FieldInfoBuilder leftParamType = typeFactory.builder();
    RelDataTypeFactory.FieldInfoBuilder rightParamType = typeFactory.builder();
    List<RexNode> leftParamRexNode = Lists.newArrayList();
    List<RexNode> rightParamRexNode = Lists.newArrayList();

    // Every typed parameter goes into its side's parameter lists. It is added to the side's full
    // column list only when its key is not in visitList yet. Parameters whose type did not resolve
    // are skipped completely.
    if (udj.getLeftParams() != null) {
      for (Expression e : udj.getLeftParams()) {
        ColumnVariableFactor col = (ColumnVariableFactor) e;
        Identifier tableName = col.getTableName();
        String tableRefName = col.getTableName() != null ? col.getTableName().name() : null;
        Type colType = TreeExt.type(e);
        if (colType != null) {
          leftParamType.add(col.getName().name(), relDataType(colType));
          leftParamRexNode.add(expBuilder.build(e, o.lhs, 2));
          if (!visitList.contains(tableName + "_" + col.getName())) {
            typeLeftAll.add(col.getName().name(), relDataType(colType));
            leftRexNodeAll.add(expBuilder.build(e, o.lhs, 2));
            visitList.add(tableName + "_" + col.getName());
          }
        }
      }
    }

    if (udj.getRightParams() != null) {
      for (Expression e : udj.getRightParams()) {
        ColumnVariableFactor col = (ColumnVariableFactor) e;
        Identifier tableName = col.getTableName();
        String tableRefName = col.getTableName() != null ? col.getTableName().name() : null;
        Type colType = TreeExt.type(e);
        if (colType != null) {
          rightParamType.add(col.getName().name(), relDataType(colType));
          rightParamRexNode.add(expBuilder.build(e, o.rhs, 2));
          if (!visitList.contains(tableName + "_" + col.getName())) {
            typeRightAll.add(col.getName().name(), relDataType(colType));
            rightRexNodeAll.add(expBuilder.build(e, o.rhs, 2));
            visitList.add(tableName + "_" + col.getName());
          }
        }
      }
    }

    if (o.getCondition() != null) {
      // collect the columns referenced by the join condition into the per-side column lists
      mergeUserDefinedJoin(o.getCondition(), null, leftRexNodeAll, rightRexNodeAll, typeLeftAll,
                           typeRightAll, expBuilder, o, visitList);
    }

    RelNode node = builder.userDefinedJoin(
        opId, condition, metaFunction == null ? null : metaFunction.getClassPath(), userResources,
        properties, mapJoinHint, leftDrive,
        schemaFromSelf ? type.build() : null, schemaFromSelf ? typeAlias.build() : null,
        schemaFromSelf, leftCollation, rightCollation, leftParamType.build(),
        rightParamType.build(), leftParamRexNode, rightParamRexNode, typeLeftAll.build(),
        typeRightAll.build(), leftRexNodeAll, rightRexNodeAll).build();

    setRelNode(o, node);
  }

  /**
   * Walks a join condition and adds each referenced column to its side's full list, at most once
   * per visitList key. A non-binary expression adds nothing.
   */
  void mergeUserDefinedJoin(Expression condition, List<ColumnType> columnTypes,
                            List<RexNode> leftRexNodeAll,
                            List<RexNode> rightRexNodeAll, FieldInfoBuilder typeLeftAll,
                            FieldInfoBuilder typeRightAll, RelNodeExpressionBuilder expBuilder,
                            JoinOp o, List<String> visitList) {

    if (!(condition instanceof BinaryExpression)) {
      return;
    }

    BinaryExpression bin = (BinaryExpression) condition;
    // A binary operator of precedence 90 is descended into on both sides. Any other binary
    // expression is treated as a comparison between a left column and a right column. Both
    // operands must be column references or the casts throw.
    if (bin.getOperator().type.getPrecedence() == 90) {
      mergeUserDefinedJoin(bin.getLHS(), columnTypes, leftRexNodeAll, rightRexNodeAll,
                           typeLeftAll, typeRightAll, expBuilder, o, visitList);

      mergeUserDefinedJoin(bin.getRHS(), columnTypes, leftRexNodeAll, rightRexNodeAll,
                           typeLeftAll, typeRightAll, expBuilder, o, visitList);
    } else {

      ColumnVariableFactor lcvf = (ColumnVariableFactor) bin.getLHS();
      Type ltype = TreeExt.type(bin.getLHS());
      ColumnVariableFactor rcvf = (ColumnVariableFactor) bin.getRHS();
      Type rtype = TreeExt.type(bin.getRHS());

      if (!visitList.contains(lcvf.getTableName() + "_" + lcvf.getName().name())) {
        typeLeftAll.add(lcvf.getName().name(), relDataType(ltype));
        leftRexNodeAll.add(expBuilder.build(bin.getLHS(), o.lhs, 2));
        visitList.add(lcvf.getTableName() + "_" + lcvf.getName().name());
      }

      if (!visitList.contains(rcvf.getTableName() + "_" + rcvf.getName().name())) {
        typeRightAll.add(rcvf.getName().name(), relDataType(rtype));
        rightRexNodeAll.add(expBuilder.build(bin.getRHS(), o.rhs, 2));
        visitList.add(rcvf.getTableName() + "_" + rcvf.getName().name());
      }
    }
  }

  /**
   * Flattens a chain of nested unions into its leaf operands, left to right, and builds one union
   * over all of them. Nested union operators get no id or node of their own.
   */
  @Override
  public Void visit(UnionAllOp o, Void v) {
    String id = makeId(o);
    List<RelNode> rels = new ArrayList<RelNode>();
    List<DataOp> operands = new ArrayList<DataOp>();
    getUnionOperandsRecursive(o, rels, operands);

    // Each leaf is first narrowed to its own column list. Leaves are pushed from last to first, so
    // the first leaf ends up on top of the stack.
    for (int i = rels.size() - 1; i >= 0; --i) {
      RelNode r = projectSchema(rels.get(i), operands.get(i).columns());
      builder.push(r);
    }

    RelNode node = builder.union(id).build();
    setRelNode(o, node);
    return null;
  }

  /**
   * When the rel is wider than columns, each column is found through the builder's frame list for
   * rel. The match is the frame whose id equals the id of the column's source operator, then the
   * field with the column's unique name. Its ordinal adds the widths of all earlier frames. For
   * example, with frames of 3 and 2 fields, the second field of the second frame is input 4.
   */
  private RelNode projectSchema(RelNode rel, List<ColumnInfo> columns) {
    // Project the rel down to the given columns, matched by their unique names.
    assert columns.size() <= rel.getRowType().getFieldCount();
    if (columns.size() == rel.getRowType().getFieldCount()) {
      return rel;
    }

    List<RexNode> projectRexNodes = new ArrayList<RexNode>();
    List<String> fieldNames = new ArrayList<String>();
    List<Pair<String, RelDataType>> relFrame = builder.getRel2Frame().get(rel);
    for (ColumnInfo colInfo: columns) {
      boolean found = false;
      int leftFields = 0;

    loop:
      for (Pair<String, RelDataType> frame : relFrame) {
        String fromId = id(colInfo.from);
        if (fromId.equals(frame.getKey())) {
          int nthField = 0;

          for (RelDataTypeField field : frame.getValue().getFieldList()) {
            if (field.getName().equals(colInfo.uniqueName)) {
              projectRexNodes.add(cluster.getRexBuilder().makeInputRef(rel, nthField + leftFields));
              fieldNames.add(colInfo.uniqueName);
              found = true;
              break loop;
            }
            ++nthField;
          }
        }

        leftFields += frame.getValue().getFieldCount();
      }
    }

    assert projectRexNodes.size() == columns.size();
    return builder.push(rel).project(builder.getOdpsRelCtx().getOpId(rel),
        projectRexNodes, fieldNames).build();
  }

  /**
   * Leaves are scanned here, not through super.visit, because the union visitor does not scan its
   * operands first.
   */
  void getUnionOperandsRecursive(UnionAllOp o , List<RelNode> rels, List<DataOp> operands) {

    if (o.lhs instanceof UnionAllOp) {
      getUnionOperandsRecursive((UnionAllOp)o.lhs, rels, operands);
    } else {
      scan(o.lhs, null);
      rels.add(relNode(o.lhs));
      operands.add(o.lhs);
    }

    if (o.rhs instanceof UnionAllOp) {
      getUnionOperandsRecursive((UnionAllOp)o.rhs, rels, operands);
    } else {
      scan(o.rhs, null);
      rels.add(relNode(o.rhs));
      operands.add(o.rhs);
    }
  }

  /**
   * The operator's alias becomes part of its id. The operand is pushed so the function arguments
   * resolve against it, and apply builds the node with the outer flag.
   */
  @Override
  public Void visit(ApplyOp o, Void v) {
    super.visit(o, v);
    String id = makeId(o, o.alias);
    RelNode parentRelNode = relNode(o.getOperand());
    builder.push(parentRelNode);

    RelNode node;

    ImmutableMap.Builder<String, String> properties = ImmutableMap.builder();
    properties.putAll(ExpressionBuilderUtil.getFunctionProperties(hiveCompatible, o.function));

    RexCall call = buildTableValuedFunction(o.function, o.outputColumns, o.getOperand());
    node = builder.apply(id, o.outer, Collections.singletonList(call)).build();

    setRelNode(o, node);
    return null;
  }

  /**
   * The call's return row type is built from the output columns' unique names and types. The
   * operator is treated as built-in only when its resolved target is built-in and its properties
   * name no CODEGEN_CLASS. The name is uppercased, and the project falls back to defaultProject.
   */
  RexCall buildTableValuedFunction(FunctionCall f, List<ColumnInfo> outputColumns,
                                   DataOp columnResolver) {
    ImmutableMap<String, String> properties =
        ImmutableMap.<String, String>builder()
            .putAll(ExpressionBuilderUtil.getFunctionProperties(hiveCompatible, f))
            .build();

    RexNode args[] = new RexNode[f.getArguments().size()];
    for (int i = 0; i < f.getArguments().size(); i++) {
      args[i] = expBuilder.build(f.getArguments().get(i), columnResolver);
    }

    RelDataTypeFactory typeFactory = builder.getTypeFactory();
    RelDataTypeFactory.FieldInfoBuilder type = typeFactory.builder();
    for (ColumnInfo c : outputColumns) {
      type.add(c.uniqueName, relDataType(c.type));
    }

    SqlOperator operator = OdpsSqlFunction.create(project(f.getName()),
        f.getName().getName().name().toUpperCase(),
        TreeExt.sig(f).getTarget().isBuiltIn()
            && !properties.containsKey("CODEGEN_CLASS"),
        properties,
        type.build(), null, builder.cluster);

    return builder.call(operator, args);
  }

  /**
   * Each window function is paired by index with its output column in windowCols, and each becomes
   * its own window group in one window node.
   */
  @Override
  public Void visit(WindowOp o, Void v) {
    super.visit(o, v);

    String id = makeId(o);
    RelNode parentRelNode = relNode(o.getOperand());
    if (parentRelNode == null) {
      throw new UnsupportedOperationException("Expecting parent for window.");
    }
    builder.push(parentRelNode);

    int numOfWindows = o.windows.size();
    List<OdpsRelBuilder.WindowGroup> groups = new ArrayList<OdpsRelBuilder.WindowGroup>(numOfWindows);
    for (int i = 0; i < numOfWindows; i++) {
      WindowFunctionCall window = o.windows.get(i);
      ColumnInfo col = o.windowCols.get(i);
      OdpsRelBuilder.WindowGroup windowGroup = buildWindowGroup(window, col, o.getOperand());
      groups.add(windowGroup);
    }

    assert !groups.isEmpty();
    RelNode node = builder.window(id, groups).build();
    setRelNode(o, node);
    return null;
  }

  /**
   * Partition-by expressions become the group key. Order-by keys that resolve to plain input
   * references are encoded as indexes, with descending keys stored as -index - 1 so that 0 stays
   * distinct. For example, ascending field 2 gives 2, descending field 2 gives -3, and descending
   * field 0 gives -1.
   */
  private OdpsRelBuilder.WindowGroup buildWindowGroup(WindowFunctionCall window,
      ColumnInfo col, ColumnResolver columnResolver) {
    List<RexNode> groupKeys = new ArrayList<RexNode>();
    WindowSpec winSpec = window.getWindowSpec();
    PartitionByClause partitionBy = winSpec.getPartitionBy();
    if (partitionBy != null) {
      for (Expression part : partitionBy.getColumns()) {
        groupKeys.add(expBuilder.build(part, columnResolver));
      }
    }

    GroupKey groupKey = builder.groupKey(groupKeys);

    OrderByClause orderBy = winSpec.getOrderBy();
    int orderKeyCount = orderBy == null ? 0 : orderBy.getColumns().size();
    int fields[];
    Boolean nullFirstArray[];
    if (orderKeyCount > 0) {
      // If there are any orderby fields not of type inputRef (say they are exprs like length(str)),
      // ignore it
      List<Integer> indexes = new ArrayList<Integer>();
      List<Boolean> nullFirstList = new ArrayList<Boolean>();
      for (OrderByExpression orderExp : orderBy.getColumns()) {
        RexNode field = expBuilder.build(orderExp.getExpression(), columnResolver);
        if (!(field instanceof RexInputRef)) {
          continue;
        }
        int index = ((RexInputRef)field).getIndex();
        if (orderExp.isDesc()) {
          index = -1 * index - 1;
        }
        indexes.add(index);
        nullFirstList.add(orderExp.isNullFirst());
      }
      // When order keys existed but none was a plain reference, a one-slot array is passed: field
      // 0 with a null nulls-first flag.
      if (indexes.isEmpty()) {
        fields = new int[1];
        nullFirstArray = new Boolean[1];
        nullFirstArray[0] = null;
      }
      else {
        fields = new int[indexes.size()];
        nullFirstArray = new Boolean[nullFirstList.size()];
        for (int i = 0; i < indexes.size(); i++) {
          fields[i] = indexes.get(i);
          nullFirstArray[i] = nullFirstList.get(i);
        }
      }
    } else {
      fields = new int[0];
      nullFirstArray = new Boolean[0];
    }

    WindowingRangeClause windowing = winSpec.getWindowing();
    Long begin = null;
    Long end = null;
    // An explicit frame is only passed in Hive-compatible mode or when it differs from the default
    // frame. Otherwise begin and end stay null.
    if (windowing != null && (hiveCompatible || !isDefaultWindowing(windowing))) {
      long first = getWindowBoundary(windowing.getFirst());
      long second = getWindowBoundary(windowing.getSecond());
      // First should always be smaller than second
      if (first > second) {
        long tmp = first;
        first = second;
        second = tmp;
      }
      begin = first;
      end = second;
    }

    AggCall call = buildWindowFunction(window, col.uniqueName, columnResolver);
    return builder.windowGroup(groupKey, call, fields, nullFirstArray, begin, end);
  }

  /**
   * The default frame starts at UNBOUNDED PRECEDING and either has no second bound or ends at
   * CURRENT ROW.
   */
  private static boolean isDefaultWindowing(WindowingRangeClause windowingRange) {
    return windowingRange.getFirst() != null
        && windowingRange.getFirst().getBoundaryType() == WindowingBoundary.BoundaryType.UNBOUNDED
        && windowingRange.getFirst().preceding
        && (windowingRange.getSecond() == null
        || windowingRange.getSecond().getBoundaryType() == WindowingBoundary.BoundaryType.CURRENT_ROW);
  }


  /**
   * Window functions always go through createBuiltInAggFunction, whatever their resolved target,
   * so the signature must be an aggregation signature or the cast throws.
   */
  private AggCall buildWindowFunction(FunctionCall f,
      String alias, ColumnResolver columnResolver) {
    String name = getAggFunctionName(f);

    ResolvedAggregationFunctionSignature sig = (ResolvedAggregationFunctionSignature)
        TreeExt.sig(f);
    OdpsSqlAggFunction aggFunction = createBuiltInAggFunction(name, sig);
    assert (aggFunction != null);
    RexNode args[] = new RexNode[f.getArguments().size()];
    for (int i = 0; i < args.length; i++) {
      args[i] = expBuilder.build(f.getArguments().get(i), columnResolver);
    }

    return builder.aggregateCall(aggFunction, true, f.distinct, alias, args);
  }

  /**
   * User functions keep their uppercased name. Built-ins map VAR_POP to VARIANCE and COVAR_POP to
   * COVARIANCE, then get a "WF_" prefix when used as a window function listed in
   * needWFPrefixWindowFuncs. For example, a windowed var_pop becomes WF_VARIANCE, while a plain
   * sum stays SUM.
   */
  String getAggFunctionName(FunctionCall f) {
    String name = f.getName().getName().name().toUpperCase();
    ResolvedFunctionSignature sig = TreeExt.sig(f);
    if (!sig.getTarget().isBuiltIn()) {
      return name;
    }

    if (name.equals("VAR_POP")) {
      name = "VARIANCE";
    } else if (name.equals("COVAR_POP")) {
      name = "COVARIANCE";
    }

    if (f instanceof WindowFunctionCall && needWFPrefixWindowFuncs.contains(name)) {
      name = "WF_" + name;
    }
    return name;
  }

  /**
   * Converts a frame bound to a signed row offset. A missing bound or CURRENT ROW gives 0,
   * UNBOUNDED gives Long.MAX_VALUE, and otherwise the literal value is used. PRECEDING negates the
   * offset, so "5 PRECEDING" gives -5 and "UNBOUNDED PRECEDING" gives -Long.MAX_VALUE.
   */
  static long getWindowBoundary(WindowingBoundary boundary) {
    if (boundary == null || boundary.getBoundaryType() == WindowingBoundary.BoundaryType.CURRENT_ROW) {
      return 0;
    } else {
      long offset;
      if (boundary.getBoundaryType() == WindowingBoundary.BoundaryType.UNBOUNDED) {
        offset = Long.MAX_VALUE;
      } else {
        offset = (long)TreeExt.value(boundary.valueExp);
      }

      if (boundary.isPreceding()) {
        offset = -offset;
      }

      return offset;
    }
  }

  @Override
  public Void visit(AggOp o, Void v) {
    super.visit(o, v);
    String id = makeId(o);

    // An aggregate with no output columns and no group keys becomes one empty row, and its input
    // is never pushed.
    if (o.columns().isEmpty() && (o.groupKeys == null || o.groupKeys.isEmpty()))
    {
      RelNode node = oneRowEmptyValues(id);
      setRelNode(o, node);
      return null;
    }

    RelNode parentRelNode = relNode(o.getOperand());
    assert parentRelNode != null;
    builder.push(parentRelNode);
    int aggCount = o.aggs.size();
    assert o.aggCols.size()  == aggCount;
    List<AggCall> aggCalls = new ArrayList<AggCall>(aggCount);
    for (int i = 0; i < aggCount; i++) {
      aggCalls.add(buildAggregateFunction(o.aggs.get(i), o.aggCols.get(i).uniqueName, o.getOperand()));
    }

    int groupKeyCount = o.groupKeys == null ? 0 : o.groupKeys.size();
    int groupKeyIndexes[] = new int[groupKeyCount];
    for (int i = 0; i < groupKeyCount; i++) {
      // Each group key must build to a plain input reference. The cast throws for any other
      // expression.
      RexNode rexNode = expBuilder.build(o.groupKeys.get(i), o.getOperand());
      RexInputRef ref = (RexInputRef) rexNode;
      groupKeyIndexes[i] = ref.getIndex();
    }

    List<List<Integer>> groupSetsIndexes = null;
    // Grouping sets are expressed as ordinals of the input fields. They are only built when the
    // operator has grouping sets, and the grouping-id flag tells the builder whether an id column
    // is expected.
    if (o.groupingSets != null) {
      groupSetsIndexes = new ArrayList<List<Integer>>(o.groupingSets.size());
      for (List<Expression> val : o.groupingSets) {
        groupSetsIndexes.add(convertGroupingSetKeysToFieldOrdinals(val, o.groupKeys, groupKeyIndexes));
      }
    }

    GroupKey groupKey = builder.groupKey(groupKeyIndexes, groupSetsIndexes);
    RelNode node = builder.aggregate(id, o.groupingIdColumn != null, groupKey, aggCalls).build();
    setRelNode(o, node);
    return null;
  }

  /**
   * Maps the keys of a grouping set to the field ordinals of the corresponding group by keys.
   */
  private List<Integer> convertGroupingSetKeysToFieldOrdinals(List<Expression> groupingSet,
      SyntaxTreeNodeList<ColumnVariableFactor> groupByKeys, int[] mapping) {
    // Keys are matched to group-by keys with indexOf, so by equals. A key that is not a group-by
    // key is dropped. For example, group keys [a, b] with mapping [4, 1] turn set (b) into [1].
    List<Integer> ret = new ArrayList<Integer>(mapping.length);
    for (Expression expression : groupingSet) {
      int index = groupByKeys.indexOf(expression);
      if (index != -1) {
        ret.add(mapping[index]);
      }
    }
    return ret;
  }

  private AggCall buildAggregateFunction(FunctionCall f, String alias, ColumnResolver columnResolver) {
    String name = getAggFunctionName(f);

    OdpsSqlAggFunction aggFunction = null;
    ResolvedAggregationFunctionSignature sig = (ResolvedAggregationFunctionSignature)
        TreeExt.sig(f);
    boolean builtIn = sig.getTarget().isBuiltIn();
    Map<String, String> funProps = ExpressionBuilderUtil.getFunctionProperties(hiveCompatible, f);
    // A built-in without a CODEGEN_CLASS property uses the signature's return and partial types.
    // Any other function takes its return type from the call's resolved type and must declare a
    // partial result schema in its properties, or it fails with a RuntimeException.
    if (builtIn && !funProps.containsKey("CODEGEN_CLASS")) {
      aggFunction = createBuiltInAggFunction(name, sig);
    } else {
      ImmutableMap.Builder<String, String> prop = ImmutableMap.builder();
      prop.putAll(funProps);

      SqlReturnTypeInference returnTypeInference =
          ReturnTypes.explicit(relDataType(TreeExt.type(f)));
      ImmutableMap<String, String> p = prop.build();
      // for partial schema
      String partialTypeStr = getPartialTypeStr(p);
      if (partialTypeStr == null) {
        throw new RuntimeException("Aggregate function " + name + " partial result schema undetermined.");
      }

      RelDataType partialType = convertPartialResultString(partialTypeStr, builder.getTypeFactory());
      SqlReturnTypeInference partialTypeInference = ReturnTypes.explicit(partialType);
      aggFunction = OdpsSqlAggFunction.create(project(f.getName()), name, returnTypeInference,
          partialTypeInference, p);
    }

    RexNode args[] = new RexNode[f.getArguments().size()];
    for (int i = 0; i < args.length; i++) {
      args[i] = expBuilder.build(f.getArguments().get(i), columnResolver);
    }

    return builder.aggregateCall(aggFunction,
                                 true,
                                 f.distinct,
                                 alias,
                                 args
    );
  }

  /**
   * The partial type drives the shape of the intermediate result. A struct partial type becomes a
   * Calcite struct with the same field names and converted field types, built lazily when the
   * operator is bound. Any other type is used as a single explicit type. Built-ins get an empty
   * project and no properties.
   */
  private OdpsSqlAggFunction createBuiltInAggFunction(String name, ResolvedAggregationFunctionSignature sig) {
    SqlReturnTypeInference returnTypeInference = ReturnTypes.explicit(relDataType(sig.getReturnType()));
    final Type partialType = sig.getPartialType();
    SqlReturnTypeInference partialTypeInference = null;
    if (partialType instanceof StructType) {
      final StructType partialStructType = (StructType)partialType;
      // treat partial type as struct type with multiple fields.
      partialTypeInference = new SqlReturnTypeInference() {
        @Override
        public RelDataType inferReturnType(SqlOperatorBinding opBinding) {
          RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
          return typeFactory.createStructType(StructKind.NONE,
              Lists.transform(partialStructType.getFieldTypes(),
                  new com.google.common.base.Function<Type, RelDataType>() {
                @Override
                public RelDataType apply(Type input) {
                  return relDataType(input);
                }
              }), partialStructType.getFieldNames());
        }
      };
    } else {
      //treat partial type as normal primitive type.
      partialTypeInference = ReturnTypes.explicit(relDataType(partialType));
    }

    OdpsSqlAggFunction aggFunction = OdpsSqlAggFunction.create("",
        name, returnTypeInference, partialTypeInference, true, ImmutableMap.<String, String>of());

    return aggFunction;
  }

  /**
   * Returns null without properties. It normally returns the UDAF_PARTIAL_RESULTS property, but
   * uses the fixed schema "ref string" when UDAF_VERSION is V2 or when a second fixed property key
   * equals "python". Both checks ignore case.
   */
  static String getPartialTypeStr(Map<String, String> properties) {
    if (properties == null) {
      return null;
    }
    String partialTypeStr = properties.get("UDAF_PARTIAL_RESULTS");
    if (StringUtils.equalsIgnoreCase(properties.get("UDAF_VERSION"), "V2")
        || StringUtils.equalsIgnoreCase(properties.get("676172722e66656e6740616c69626162612d696e632e636f6d"), "python")) {
      partialTypeStr = "ref string";
    }
    return partialTypeStr;
  }


  /**
   * Parses "name type" pairs separated by commas, with exactly one space inside each pair and none
   * after a comma. For example, "cnt bigint,total double" gives a struct of cnt BIGINT and total
   * DOUBLE, and "ref string" gives one VARCHAR field of maximum length. Every field is made
   * nullable. A pair without a space makes the second next() throw NoSuchElementException.
   */
  static RelDataType convertPartialResultString(String partial, RelDataTypeFactory typeFactory) {
    Splitter splitterComma = Splitter.on(',');
    Splitter splitterSpace = Splitter.on(' ');
    List<RelDataType> types = Lists.newArrayList();
    List<String> names = Lists.newArrayList();

    for (String p : splitterComma.split(partial)) {
      Iterator<String> ntItr = splitterSpace.split(p).iterator();
      String name = ntItr.next();
      String type = ntItr.next();
      RelDataType relType = null;

      if (type.equalsIgnoreCase("string")) {
        relType = typeFactory.createSqlType(SqlTypeName.VARCHAR, Integer.MAX_VALUE);
      } else if (type.equalsIgnoreCase("boolean")) {
        relType = typeFactory.createSqlType(SqlTypeName.BOOLEAN);
      } else if (type.equalsIgnoreCase("bigint")) {
        relType = typeFactory.createSqlType(SqlTypeName.BIGINT);
      } else if (type.equalsIgnoreCase("double")) {
        relType = typeFactory.createSqlType(SqlTypeName.DOUBLE);
      } else if (type.equalsIgnoreCase("datetime")) {
        relType = typeFactory.createSqlType(SqlTypeName.TIMESTAMP);
      } else if (type.equalsIgnoreCase("decimal")) {
        relType = typeFactory.createSqlType(SqlTypeName.DECIMAL);
      }
      types.add(typeFactory.createTypeWithNullability(relType, true));
      names.add(name);
    }

    return typeFactory.createStructType(StructKind.NONE, types, names);
  }

  /**
   * Builds one projection expression per select expression against the operand. Each takes the
   * unique name of the column at the same position, so expressions and columns must line up one to
   * one.
   */
  @Override
  public Void visit(SelectOp o, Void v) {
    super.visit(o, v);

    String opId = makeId(o);

    RelNode parentRelNode = relNode(o.getOperand());
    assert parentRelNode != null;
    builder.push(parentRelNode);
    List<RexNode> exps = new ArrayList<RexNode>();
    List<String> fieldNames = new ArrayList<String>();
    int index = 0;

    for (ExpressionColumnSpec exp: o.expressions()) {
      RexNode rex = expBuilder.build(exp.getExpression(), o.getOperand());
      exps.add(rex);
      ColumnInfo col = o.columns.get(index);
      String alias = col.uniqueName;
      fieldNames.add(alias);
      index++;
    }

    RelNode node = builder.project(opId, exps, fieldNames, true, true).build();
    setRelNode(o, node);
    if (o.hints != null) {
      // Hints are copied and kept under this op's id for the context.
      hints.put(opId, new ArrayList<Hint>(o.hints));
    }

    return null;
  }

  // Only the branch selected by the constant condition is compiled.
  @Override
  public Void visit(IfOp o, Void v) {
    String opId = makeId(o);

    Expression condition = o.ast.getCondition();
    // The condition must already be a boolean literal, or the whole translation fails.
    if (!(condition instanceof BooleanLiteral)) {
      throw new RuntimeException();
    }

    DataOp operand = null;
    // The branch that is not taken is cleared before super.visit runs, so only the chosen branch
    // is scanned and converted.
    if (((BooleanLiteral) condition).value) {
      o.falseBranch = null;
      operand = o.trueBranch;
    } else {
      o.trueBranch = null;
      operand = o.falseBranch;
    }

    // When the chosen branch is absent, the operator keeps no rel node.
    if (operand == null) {
      return null;
    }

    super.visit(o, v);
    RelNode parentRelNode = relNode(operand);
    assert parentRelNode != null;
    builder.push(parentRelNode);
    List<RexNode> exps = new ArrayList<RexNode>();
    List<String> fieldNames = new ArrayList<String>();
    int index = 0;
    // Outside a sink, the operand's columns are re-projected under this operator's column names by
    // position. For a sink, the operand's node is reused unchanged.
    if (!o.isForSink) {
      for (ColumnInfo exp: operand.columns()) {
        RexNode rex = expBuilder.getRex(exp);
        exps.add(rex);
        ColumnInfo col = o.columns().get(index);
        String alias = col.uniqueName;
        fieldNames.add(alias);
        index++;
      }

      RelNode node = builder.project(opId, exps, fieldNames, true, true).build();
      setRelNode(o, node);
    } else {
      setRelNode(o, parentRelNode);
    }

    return null;
  }

  @Override
  public Void visit(FilterOp o, Void v) {
    super.visit(o, v);
    String opId = makeId(o);
    RelNode parentRelNode = relNode(o.getOperand());
    assert parentRelNode != null;
    builder.push(parentRelNode);

    RexNode condition = expBuilder.build(o.getCondition(), o);
    // The condition is flattened before the filter is built.
    condition = OdpsRelOptUtils.deepFlatten(condition);
    RelNode node = builder.filter(opId, new RexNode[]{condition}).build();
    setRelNode(o, node);
    return null;
  }

  @Override
  public Void visit(SortOp o, Void v) {
    super.visit(o, v);
    String id = makeId(o);
    RelNode inputRelNode = relNode(o.getOperand());
    assert inputRelNode != null;
    builder.push(inputRelNode);
    OdpsRelFieldCollation fields[] = new OdpsRelFieldCollation[o.orderByList.size()];
    int index = 0;
    Iterator<OrderByExpression> orderIt = o.orderByList.iterator();
    // Each sort key must be a column reference. Its field index is looked up by unique name in the
    // pushed input. When no null order is given, the default depends on the direction. The partial
    // flag is passed through to the builder.
    for (int i = 0; i < fields.length; i++) {
      OrderByExpression exp = orderIt.next();
      assert exp.getExpression() instanceof ColumnVariableFactor;
      ColumnInfo colRef = TreeExt.colRef((ColumnVariableFactor)exp.getExpression());
      int fieldIndex = builder.field(colRef.uniqueName).getIndex();
      Direction direction;
      NullDirection nullDirection;
      direction = exp.isDesc() ? Direction.DESCENDING : Direction.ASCENDING;
      Boolean nullFirst = exp.isNullFirst();
      if (nullFirst == null) {
        nullDirection = OdpsRelFieldCollation.odpsDefaultNullDirection(direction);
      } else if (nullFirst) {
        nullDirection = NullDirection.FIRST;
      } else {
        nullDirection = NullDirection.LAST;
      }

      fields[i] = new OdpsRelFieldCollation(
          fieldIndex,
          direction,
          nullDirection);
    }

    RelNode node = builder.sort(id, o.partial, fields).build();
    setRelNode(o, node);
    return null;
  }

  @Override
  public Void visit(DistributeOp o, Void v) {
    super.visit(o, v);
    String id = makeId(o);

    RelNode parentRelNode = relNode(o.getOperand());
    if (parentRelNode == null) {
      throw new UnsupportedOperationException("Expecting parent for distribute by operator.");
    }

    builder.push(parentRelNode);
    List<Integer> partitions = new ArrayList<Integer>();
    // Each distribute key must be a column reference, resolved by unique name to a field index of
    // the input.
    for (Expression col : o.distributeByList) {
      assert col instanceof ColumnVariableFactor;
      ColumnInfo r = TreeExt.colRef((ColumnVariableFactor)col);
      partitions.add(builder.field(r.uniqueName).getIndex());
    }

    RelDistribution distribution = null;
    // The configured hasher version is only applied when the property is present and there is
    // exactly one key. Otherwise the default hash distribution is used.
    if (props != null && props.containsKey("odps.sql.hasher.version") && partitions.size() == 1) {
      distribution = OdpsRelDistributions.hash(partitions, props.getProperty("odps.sql.hasher.version"));
    } else {
      distribution = OdpsRelDistributions.hash(partitions);
    }

    RelNode node = builder.exchange(id, distribution).build();
    setRelNode(o, node);
    return null;
  }

  @Override
  public Void visit(LimitOp o, Void v) {
    super.visit(o, v);
    String id = makeId(o);
    RelNode parentRelNode = relNode(o.getOperand());
    assert parentRelNode != null;
    // The limit and the offset are narrowed to int before they reach the builder.
    RelNode node = builder.push(parentRelNode).limit(id, (int)o.limit, (int)o.offset).build();
    setRelNode(o, node);
    return null;
  }

  /**
   * Produces no rel node. It only records the target and its properties (lifecycle and comment
   * when set, ifnotexists always) in the context. A sink operand overrides the table name and
   * project.
   */
  @Override
  public Void visit(CreateTableAsOp o, Void v) {
    super.visit(o, v);
    ImmutableMap.Builder<String, String> props = ImmutableMap.builder();
    if (o.lifecycle != null) {
      props.put("lifecycle", String.valueOf(o.lifecycle));
    }

    if (o.comment != null) {
      props.put("comment", o.comment);
    }

    props.put("ifnotexists", String.valueOf(o.ifNotExists));

    String name = o.tableName;
    String project = o.project;
    if (o.getOperand() instanceof TableSinkOp){
      TableSinkOp operand = (TableSinkOp)o.getOperand();
      name = operand.getTableName();
      project = operand.getProject();
    }

    context.setCtas(project, name, props.build());
    return null;
  }

  /**
   * DDL task operators are not expected during this translation. With assertions enabled, reaching
   * this visitor fails.
   */
  @Override
  public Void visit(DdlTaskOp o, Void v) {
    assert false;
    return null;
  }

  /**
   * The previous alias is restored in finally, so nested aliases restore the outer one even when a
   * visit throws. The alias operator itself gets no new id: it shares its operand's id and node,
   * so references through the alias resolve to the operand's plan node.
   */
  @Override
  public Void visit(TableAliasOp o, Void v) {
    String prevAlias = currentAlias;
    DataOp prevAliasTarget = currentAliasTarget;

    currentAlias = o.alias;
    currentAliasTarget = o.getOperand();
    try {
      super.visit(o, v);
    } finally {
      currentAlias = prevAlias;
      currentAliasTarget = prevAliasTarget;
    }

    op2Id.put(o, id(o.getOperand()));
    setRelNode(o, relNode(o.getOperand()));
    return null;
  }

  static void setRelNode(DataOp op, RelNode relNode) {
    op.setTag("rel_node", relNode);
  }

  /**
   * Returns null for an operator whose visitor stored no node.
   */
  static RelNode relNode(DataOp op) {
    return  (RelNode)op.getTag("rel_node");
  }

  /**
   * Fields are located by unique name across all frames of rel, with nthField counting across
   * frames; a rel as wide as the schema has its columns in order, so there the position counts, as
   * two columns may share a name (select x.a, y.a). A schema column with no match is left out of
   * the sink. The pushed rel is popped again before the sink is created.
   */
  private RelNode getAdhocSink(RelNode rel, List<ColumnInfo> schema) {
    builder.push(rel);
    List<Pair<RexNode, String>> fields = Lists.newArrayList();
    List<Pair<String, RelDataType>> relFrame = builder.getRel2Frame().get(rel);
    boolean inOrder = schema.size() == rel.getRowType().getFieldCount();
    loop:
    for (ColumnInfo colInfo : schema) {
      int nthField = 0;
      for (Pair<String, RelDataType> frame : relFrame) {
        for (RelDataTypeField field : frame.getValue().getFieldList()) {
          if (inOrder ? nthField == fields.size() : field.getName().equals(colInfo.uniqueName)) {
            fields.add(Pair.of(builder.field(nthField), colInfo.uniqueName));
            continue loop;
          }
          ++nthField;
        }
      }
    }
    // Pops the rel pushed at the start, so the builder stack is unchanged after the call.
    builder.build();

    return LogicalAdhocSink.create(rel, fields, "");
  }

  /**
   * Null operators and operators that already have an id are skipped. Because of this check, an
   * operator reached along several paths is converted once and keeps its first node.
   */
  @Override
  public Void scan(DataOp o, Void v) {
    if (o == null) {
      return null;
    }

    if (id(o) != null) {
      return null;
    }

    return super.scan(o, v);
  }

  String project(QualifiedName name) {
    return name.getProjectName() == null ? defaultProject : name.getProjectName().name();
  }

  String id(DataOp op) {
    return op2Id.get(op);
  }

  String makeId(DataOp o) {
    return makeId(o, null);
  }

  String makeId(DataOp o, String alias) {
    String id = o.getClass().getSimpleName() + opSeqId;
    opSeqId++;

    alias = (o == currentAliasTarget ? currentAlias : alias);
    if (alias != null) {
      alias = normalizeAlias(alias);
      if (alias.startsWith("@")) {
        id += "_v_" + alias.substring(1);
      } else {
        id += "_" + alias;
      }
    }
    op2Id.put(o, id);
    return id;
  }

  /**
   * Copies lazily: the buffer is only created at the first character that needs replacing,
   * otherwise the input is returned as is. Each '.' becomes "_dot_", and each non-ASCII or control
   * character becomes "_u" plus four hex digits. For example, "a.b" gives "a_dot_b" and a tab
   * gives "_u0009".
   */
  public static String normalizeAlias(String alias) {
    StringBuilder buf = null;
    for (int i = 0; i < alias.length(); i++) {
      char c = alias.charAt(i);
      if (c > 127 || Character.isISOControl(c) || c == '.') {
        if (buf == null) {
          buf = new StringBuilder(alias.length() + 10);
          buf.append(alias, 0, i);
        }
        if (c == '.') {
          buf.append("_dot_");
        } else {
          buf.append("_u");
          String hex = Integer.toHexString(c);
          for (int j = 0; j < 4 - hex.length(); j++) {
            buf.append('0');
          }
          buf.append(hex);
        }
      } else if (buf != null) {
        buf.append(c);
      }
    }
    return buf == null ? alias : buf.toString();
  }

  RelDataType relDataType(Type type) {
    return expBuilder.relDataType(type);
  }

  RelDataType relDataType(Type type, boolean nullability) {
    return expBuilder.relDataType(type, nullability);
  }

  /**
   * Names are matched after the VAR_POP and COVAR_POP renaming, which is why the list has VARIANCE
   * and COVARIANCE rather than the original names.
   */
  private static final Set<String> needWFPrefixWindowFuncs = new HashSet<String>(
      Arrays.asList("COUNT", "AVG", "MAX", "MIN", "MEDIAN", "STDDEV", "STDDEV_POP",
                    "STDDEV_SAMP", "SUM", "CORR", "VARIANCE", "VAR_SAMP", "COVARIANCE",
                    "COVAR_SAMP", "PERCENTILE", "PERCENTILE_APPROX"));
}
