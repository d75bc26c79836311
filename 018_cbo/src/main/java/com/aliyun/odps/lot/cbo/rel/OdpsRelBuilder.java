package com.aliyun.odps.lot.cbo.rel;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.type.OdpsSqlStdOperatorTable;
import com.aliyun.odps.lot.cbo.rel.core.OdpsJoinInfo;
import com.aliyun.odps.lot.cbo.rel.core.TableSink;
import com.aliyun.odps.lot.cbo.rel.core.UserDefineJoinInfo;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalMapJoin;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalOdpsSemiJoin;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalTableSink;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalUserDefinedJoin;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalAggregate;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalTableFunctionScan;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsAggregateCall;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRexWinAggCall;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.type.OdpsSqlAggFunction;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.aliyun.odps.lot.cbo.type.OdpsTable;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.Window;
import org.apache.calcite.rel.logical.LogicalWindow;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.RelDataTypeFieldImpl;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexWindowBound;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlWindow;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.Context;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptSchema;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;

/**
 * RelBuilder of the ODPS planner: typed literals, projects that are always kept, and nodes made
 * for an operator id, which is registered in the OdpsRelContext for the node on top of the stack.
 */
public class OdpsRelBuilder extends RelBuilder {

  /** The cluster, also for callers outside RelBuilder's package. */
  public final RelOptCluster cluster;

  protected OdpsRelBuilder(Context context, RelOptCluster cluster, RelOptSchema relOptSchema) {
    super(context, cluster, relOptSchema);
    this.cluster = cluster;
  }

  /**
   * A factory of OdpsRelBuilders that take their node factories from the context, and the
   * optimizer's logical nodes for those it doesn't give (the compiler passes the framework's
   * context, which has none).
   */
  public static RelBuilderFactory proto(final Context context) {
    // Contexts.chain asks the given context first, so its factories win over the logical ones.
    return (cluster, schema) -> new OdpsRelBuilder(context == null
        ? OdpsRelFactories.LOGICAL_FACTORIES
        : Contexts.chain(context, OdpsRelFactories.LOGICAL_FACTORIES), cluster, schema);
  }

  public OdpsRelContext getOdpsRelCtx() {
    return OdpsRelContext.getInstance(cluster);
  }

  /** Registers the node on top of the stack under the operator id (none for an empty id). */
  protected OdpsRelBuilder register(String opId) {
    OdpsRelContext ctx = getOdpsRelCtx();
    // Nothing is registered without a context (a cluster with no OdpsRelContext) or without an
    // operator id.
    if (opId != null && !opId.isEmpty() && ctx != null) {
      ctx.register(peek(), opId);
    }
    return this;
  }

  /** A literal of exactly the given type (precision and length kept). */
  public RexNode literal(Object value, RelDataType type) {
    // With allowCast false no CAST is wrapped around the literal, so the literal itself has the
    // type.
    return getRexBuilder().makeLiteral(value, type, false);
  }

  public RexNode literal(Object value, SqlTypeName typeName) {
    return literal(value, getTypeFactory().createSqlType(typeName));
  }

  /** An ARRAY of the items, which are values of the component type or expressions. */
  public RexNode literalArray(List<Object> items, RelDataType componentType) {
    List<RexNode> operands = new ArrayList<>();
    for (Object item : items) {
      // Items that are already expressions go in unchanged; values become literals of the
      // component type.
      operands.add(item instanceof RexNode ? (RexNode) item : literal(item, componentType));
    }
    // -1 leaves the array's maximum cardinality unspecified.
    RelDataType arrayType = getTypeFactory().createArrayType(componentType, -1);
    return getRexBuilder().makeCall(arrayType, OdpsSqlStdOperatorTable.ARRAY, operands);
  }

  /**
   * A project that is kept even where it only passes its input through: of the input's columns,
   * which it passes on (their operators still name them), then of its own.
   */
  public OdpsRelBuilder transparentProject(List<RexNode> projects) {
    RelNode input = peek();
    // Forced, so even an identity project becomes a new node to register.
    project(projects, ImmutableList.of(), true);
    // The first input-count projects are taken to be the input's columns in order; the rest form a
    // frame under the empty operator id. E.g. 3 input columns and 5 projects: columns 3 and 4 are
    // the new frame.
    List<RelDataTypeField> fields = peek().getRowType().getFieldList();
    return inheritFrames("", ImmutableList.of(input), getTypeFactory().builder()
        .addAll(fields.subList(input.getRowType().getFieldCount(), fields.size())).build());
  }

  /** An empty relation of the row type. */
  public OdpsRelBuilder values(String opId, RelDataType rowType) {
    values(rowType);
    return register(opId);
  }

  public OdpsRelBuilder values(String opId, Iterable<? extends List<RexLiteral>> tuples,
                               RelDataType rowType) {
    values(tuples, rowType);
    return register(opId);
  }

  /** For each node built for an operator: its columns, grouped by the operator that made them. */
  private final Map<RelNode, List<Pair<String, RelDataType>>> rel2Frame = new HashMap<>();

  public Map<RelNode, List<Pair<String, RelDataType>>> getRel2Frame() {
    return rel2Frame;
  }

  /**
   * A node not built by these methods gives one frame of all its columns, under its registered
   * operator id, or "" if it has none.
   */
  private List<Pair<String, RelDataType>> framesOf(RelNode rel) {
    List<Pair<String, RelDataType>> frames = rel2Frame.get(rel);
    if (frames != null) {
      return frames;
    }
    OdpsRelContext ctx = getOdpsRelCtx();
    String opId = ctx == null ? null : ctx.getOpId(rel);
    return ImmutableList.of(Pair.of(opId == null ? "" : opId, rel.getRowType()));
  }

  /** The node on top made all its columns. */
  private OdpsRelBuilder newFrame(String opId) {
    register(opId);
    // Replaces any frames the node had: all its columns count as this operator's.
    rel2Frame.put(peek(), ImmutableList.of(Pair.of(opId, peek().getRowType())));
    return this;
  }

  /** The node on top passes on the columns of its inputs, then adds its own, if any. */
  private OdpsRelBuilder inheritFrames(String opId, List<RelNode> inputs, RelDataType added) {
    register(opId);
    List<Pair<String, RelDataType>> frames = new ArrayList<>();
    for (RelNode input : inputs) {
      // Frames follow the inputs in order, matching the column order of the node on top.
      frames.addAll(framesOf(input));
    }
    if (added != null) {
      frames.add(Pair.of(opId, added));
    }
    rel2Frame.put(peek(), frames);
    return this;
  }

  /** The field of the given name that the operator fromId made, among the top inputCount nodes. */
  public RexNode field(String fromId, String fieldName, int inputCount) {
    // Inputs are searched from ordinal 0, the leftmost; the first frame of fromId that holds the
    // name wins.
    for (int inputOrdinal = 0; inputOrdinal < inputCount; inputOrdinal++) {
      int offset = 0;
      for (Pair<String, RelDataType> frame : framesOf(peek(inputCount, inputOrdinal))) {
        if (fromId.equals(frame.left)) {
          List<String> names = frame.right.getFieldNames();
          int i = names.indexOf(fieldName);
          if (i >= 0) {
            // offset counts the columns of earlier frames. E.g. frames ("s1", 3 columns) then
            // ("p2", 2 columns): the second column of p2 is field 4 of that input.
            return field(inputCount, inputOrdinal, offset + i);
          }
        }
        offset += frame.right.getFieldCount();
      }
    }
    throw new IllegalArgumentException("field [" + fieldName + "] of [" + fromId + "] not found");
  }

  @Override
  public OdpsRelBuilder push(RelNode node) {
    super.push(node);
    return this;
  }

  @Override
  public RexCall call(SqlOperator operator, RexNode... operands) {
    return (RexCall) super.call(operator, operands);
  }

  /**
   * At most fetch rows of the node on top, after skipping offset rows. The sort holds both as
   * BIGINT literals, as the rules read them.
   */
  public OdpsRelBuilder limit(String opId, int fetch, int offset) {
    RelNode input = peek();
    // RelBuilder.limit takes the offset first.
    limit(offset, fetch);
    // When the builder added no node (no offset and no fetch), the operator is not registered.
    if (peek() == input) {
      return this;
    }
    RelNode top = build();
    // The builder may put a project on top of the sort; the sort is rewritten and the project is
    // copied onto the new sort.
    RelNode sort = top instanceof Project ? top.getInput(0) : top;
    if (sort instanceof Sort) {
      // An offset <= 0 or a fetch < 0 means none and gives no literal. E.g. fetch 10, offset 0: a
      // BIGINT fetch of 10 and no offset.
      RelNode typed = ((Sort) sort).copy(sort.getTraitSet(), sort.getInput(0),
          ((Sort) sort).getCollation(), offset <= 0 ? null : literal(offset, SqlTypeName.BIGINT),
          fetch < 0 ? null : literal(fetch, SqlTypeName.BIGINT));
      top = sort == top ? typed : top.copy(top.getTraitSet(), ImmutableList.of(typed));
    }
    push(top);
    return inheritFrames(opId, ImmutableList.of(input), null);
  }

  public OdpsRelBuilder scan(String opId, String tableName) {
    // The schema resolves the table by its name together with the operator id.
    scan(ImmutableList.of(tableName, opId));
    return newFrame(opId);
  }

  public OdpsRelBuilder scan(String opId, OdpsTable table) {
    push(OdpsLogicalTableScan.create(cluster,
        OdpsRelOptTable.create(getOdpsRelCtx(), relOptSchema, table, getTypeFactory(), opId)));
    return newFrame(opId);
  }

  /** Writes the node on top into the table (or its partition). */
  public OdpsRelBuilder insert(String opId, String tableName, RelOptPartition partition,
                               ImmutableList<TableSink.StatisticEntry> stats, boolean overwrite,
                               List<RexNode> projects) {
    RelNode input = build();
    // Resolved by name and operator id, as in scan.
    RelOptTable table = relOptSchema.getTableForMember(ImmutableList.of(tableName, opId));
    push(LogicalTableSink.create(input, table, partition, stats, overwrite, projects));
    return inheritFrames(opId, ImmutableList.of(input), null);
  }

  public OdpsRelBuilder project(String opId, List<RexNode> projects, List<String> fieldNames) {
    return project(opId, projects, fieldNames, true, true);
  }

  /** A project for the operator; with force it is kept even where it only passes columns on. */
  public OdpsRelBuilder project(String opId, List<RexNode> projects, List<String> fieldNames,
                                boolean force, boolean newColumns) {
    RelNode input = peek();
    project(projects, fieldNames, force);
    // With newColumns all columns count as the operator's, even when no project was added and the
    // top is still the input. Without it, an elided project registers nothing and leaves the
    // input's frames.
    return newColumns || peek() != input ? newFrame(opId) : this;
  }

  public OdpsRelBuilder filter(String opId, RexNode[] conditions) {
    RelNode input = peek();
    filter(conditions);
    // A filter the builder drops, e.g. an always-true condition, registers nothing.
    return peek() == input ? this : inheritFrames(opId, ImmutableList.of(input), null);
  }

  public OdpsRelBuilder join(String opId, JoinRelType joinType, RexNode condition) {
    // Taken before join pops them; peek(1) is the left input.
    List<RelNode> inputs = ImmutableList.of(peek(1), peek(0));
    join(joinType, condition);
    return inheritFrames(opId, inputs, null);
  }

  public OdpsRelBuilder semiJoin(String opId, RexNode condition, OdpsSemiJoinType semiJoinType) {
    // The right input is on top, so it is popped first.
    RelNode right = build();
    RelNode left = build();
    JoinInfo info = OdpsJoinInfo.of(left, right, condition);
    push(LogicalOdpsSemiJoin.create(left, right, condition, info.leftKeys, info.rightKeys,
        semiJoinType));
    // The semi join outputs only the left columns, so only their frames pass on.
    return inheritFrames(opId, ImmutableList.of(left), null);
  }

  /** A map join; prime is the large input (0 left, 1 right), -1 when both are small. */
  public OdpsRelBuilder mapJoin(String opId, JoinRelType joinType, List<RexNode> conditions,
                                int prime) {
    RelNode right = build();
    RelNode left = build();
    push(LogicalMapJoin.create(left, right, and(conditions), joinType, ImmutableSet.of(), prime));
    return inheritFrames(opId, ImmutableList.of(left, right), null);
  }

  /**
   * A user-defined join of the two nodes on top. A join that declares its own schema outputs
   * rowType; typeAlias names the columns the join itself makes.
   */
  public OdpsRelBuilder userDefinedJoin(String opId, RexNode condition, String className,
                                        List<UserDefineJoinInfo.UserResource> userResources,
                                        Map<String, String> properties, boolean mapJoinHint,
                                        Boolean leftDrive, RelDataType rowType,
                                        RelDataType typeAlias, boolean schemaFromSelf,
                                        RelCollation leftCollation, RelCollation rightCollation,
                                        RelDataType leftParamType, RelDataType rightParamType,
                                        List<RexNode> leftParam, List<RexNode> rightParam,
                                        RelDataType leftRowType, RelDataType rightRowType,
                                        List<RexNode> leftRexNode, List<RexNode> rightRexNode) {
    RelNode right = build();
    RelNode left = build();
    // A null leftDrive counts as false.
    UserDefineJoinInfo info = UserDefineJoinInfo.create(className, userResources, properties,
        mapJoinHint, leftDrive != null && leftDrive, schemaFromSelf, leftCollation,
        rightCollation, leftParamType, rightParamType, leftParam, rightParam, leftRowType,
        rightRowType, leftRexNode, rightRexNode);
    // A missing condition becomes TRUE.
    push(LogicalUserDefinedJoin.create(left, right,
        condition == null ? literal(true) : condition, info, rowType));
    // A join with its own schema made every column itself.
    if (schemaFromSelf) {
      return newFrame(opId);
    }
    return inheritFrames(opId, ImmutableList.of(left, right), null);
  }

  /**
   * UNION ALL of every node on the stack, the one on top first: the compiler pushes the inputs last
   * first, and the union's columns are named after its first input.
   */
  public OdpsRelBuilder union(String opId) {
    int n = 0;
    // Counts the stack's depth by probing until peek fails. The union takes every node on the
    // stack, so nothing else may be pending on it.
    while (true) {
      try {
        peek(n);
        n++;
      } catch (IndexOutOfBoundsException e) {
        break;
      }
    }
    List<RelNode> inputs = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      inputs.add(build());
    }
    // Pushing them back in popped order reverses the stack. E.g. bottom-to-top C, B, A is popped
    // as A, B, C and becomes union(A, B, C).
    inputs.forEach(this::push);
    union(true, n);
    return newFrame(opId);
  }

  /**
   * Applies the table-valued calls to each row of the node on top (lateral view): one scan whose
   * call wraps them all, giving the input's columns, then each call's.
   */
  public OdpsRelBuilder apply(String opId, boolean outer, List<RexCall> calls) {
    RelNode input = build();
    List<RelDataTypeField> callFields = new ArrayList<>();
    // Call columns follow in call order, after all of the input's columns.
    calls.forEach(c -> callFields.addAll(c.getType().getFieldList()));
    RelDataType rowType = getTypeFactory().builder().addAll(input.getRowType().getFieldList())
        .addAll(callFields).build();
    Set<RelColumnMapping> columnMappings = new HashSet<>();
    for (int i = 0; i < input.getRowType().getFieldCount(); i++) {
      // Output column i is input column i of input 0, unchanged (not derived).
      columnMappings.add(new RelColumnMapping(i, 0, i, false));
    }
    // The call has no operands; the wrapping function holds the calls.
    RexNode call = getRexBuilder().makeCall(rowType,
        new OdpsSqlFunction.WrapApplySqlFunction(ImmutableList.copyOf(calls)), ImmutableList.of());
    push(OdpsLogicalTableFunctionScan.create(cluster, ImmutableList.of(input), outer, call, null,
        rowType, columnMappings));
    return inheritFrames(opId, ImmutableList.of(input),
        getTypeFactory().builder().addAll(callFields).build());
  }

  /** Sorts the node on top; a partial sort orders each partition, else the whole data. */
  public OdpsRelBuilder sort(String opId, boolean partial, OdpsRelFieldCollation[] fields) {
    RelNode input = build();
    // A partial sort requires no distribution; a full sort requires a single instance that holds
    // all rows.
    push(OdpsRelFactories.ODPS_LOGICAL_SORT_FACTORY.createSort(input,
        OdpsRelCollations.of(fields), partial ? null : OdpsRelDistributions.SINGLETON, null, null));
    return inheritFrames(opId, ImmutableList.of(input), null);
  }

  public OdpsRelBuilder exchange(String opId, RelDistribution distribution) {
    RelNode input = build();
    push(OdpsRelFactories.DEFAULT_SORT_EXCHANGE_FACTORY.createSortExchange(input, distribution,
        OdpsRelCollations.EMPTY));
    return inheritFrames(opId, ImmutableList.of(input), null);
  }

  /** A call of an aggregate or window function, under the output name alias. */
  public AggCall aggregateCall(SqlAggFunction aggFunction, boolean hasDistinct, boolean distinct,
                               String alias, RexNode... operands) {
    return new OdpsAggCall(aggFunction, hasDistinct, distinct, alias, ImmutableList.copyOf(operands));
  }

  /** Group keys by field ordinal, with the grouping sets (null for none) in Calcite's order. */
  public OdpsGroupKey groupKey(int[] fieldOrdinals, List<List<Integer>> groupSets) {
    // ImmutableBitSet.of orders and deduplicates the ordinals, e.g. {3, 1, 3} gives {1, 3}.
    ImmutableBitSet groupSet = ImmutableBitSet.of(fieldOrdinals);
    // Without grouping sets there is one set, the group set itself.
    ImmutableList<ImmutableBitSet> sets = ImmutableList.of(groupSet);
    if (groupSets != null) {
      ImmutableList.Builder<ImmutableBitSet> b = ImmutableList.builder();
      groupSets.forEach(g -> b.add(ImmutableBitSet.of(g)));
      // Sorted by ImmutableBitSet.ORDERING, whatever order the sets came in.
      sets = ImmutableBitSet.ORDERING.immutableSortedCopy(b.build());
    }
    return new OdpsGroupKey(groupSet, sets, null);
  }

  /** Group keys given as expressions over the node on top (window partitions). */
  public OdpsGroupKey groupKey(List<RexNode> nodes) {
    // Only for window partitions: groupSet and groupSets stay null.
    return new OdpsGroupKey(null, null, ImmutableList.copyOf(nodes));
  }

  /**
   * Aggregates the node on top. Arguments that are literals become constants of the call; other
   * expressions are computed by a project below.
   */
  public OdpsRelBuilder aggregate(String opId, boolean hasGroupingId, GroupKey key,
                                  List<AggCall> aggCalls) {
    OdpsGroupKey groupKey = (OdpsGroupKey) key;
    RelNode input = build();
    // Taken before the helper project below, so the group key frames describe the original
    // columns.
    List<Pair<String, RelDataType>> inputFrames = framesOf(input);
    int fieldCount = input.getRowType().getFieldCount();
    List<RexNode> extra = new ArrayList<>();
    List<List<Object>> params = new ArrayList<>();
    for (AggCall a : aggCalls) {
      List<Object> p = new ArrayList<>();
      for (RexNode operand : ((OdpsAggCall) a).operands) {
        // Input refs give field ordinals and literals stay literals; any other expression becomes
        // an extra column after the input's.
        if (operand instanceof RexInputRef) {
          p.add(((RexInputRef) operand).getIndex());
        } else if (operand instanceof RexLiteral) {
          p.add(operand);
        } else {
          // An equal expression already added reuses its column. E.g. with 4 input columns: x+1
          // maps to 4, x+1 again to 4, y*2 to 5.
          int i = extra.indexOf(operand);
          if (i < 0) {
            extra.add(operand);
            i = extra.size() - 1;
          }
          p.add(fieldCount + i);
        }
      }
      params.add(p);
    }
    if (!extra.isEmpty()) {
      push(input);
      List<RexNode> projects = new ArrayList<>(fields());
      projects.addAll(extra);
      // Input columns first, then the extras, matching the ordinals given above.
      project(projects, ImmutableList.of(), true);
      input = build();
    }
    // The aggregate's output starts with groupCount key columns.
    int groupCount = groupKey.groupSet.cardinality();
    List<AggregateCall> calls = new ArrayList<>();
    for (int c = 0; c < aggCalls.size(); c++) {
      OdpsAggCall a = (OdpsAggCall) aggCalls.get(c);
      List<Integer> argList = new ArrayList<>();
      List<RelDataType> argTypes = new ArrayList<>();
      Map<Integer, RexLiteral> constants = new HashMap<>();
      List<Object> p = params.get(c);
      // Constants are keyed by argument position, and argTypes hold every argument in order. E.g.
      // f(col 2, 'a') gives argList [2], constants {1: 'a'} and argTypes [type of col 2, type of
      // 'a'].
      for (int i = 0; i < p.size(); i++) {
        if (p.get(i) instanceof RexLiteral) {
          constants.put(i, (RexLiteral) p.get(i));
          argTypes.add(((RexLiteral) p.get(i)).getType());
        } else {
          argList.add((Integer) p.get(i));
          argTypes.add(input.getRowType().getFieldList().get((Integer) p.get(i)).getType());
        }
      }
      // constants is null when the call has none.
      calls.add(OdpsAggregateCall.create((OdpsSqlAggFunction) a.function, a.distinct, argList,
          groupCount, input.getRowType(), getTypeFactory(), a.alias,
          OdpsAggregateCall.Stage.Complete, constants.isEmpty() ? null : constants, argTypes));
    }
    push(OdpsLogicalAggregate.create(input, hasGroupingId, groupKey.groupSet, groupKey.groupSets,
        calls));
    // A group key stays the column of the operator that made it; the aggregate makes the others.
    register(opId);
    List<Pair<String, RelDataType>> frames = new ArrayList<>();
    // Group keys ascend, as the aggregate outputs them.
    for (int k : groupKey.groupSet) {
      for (Pair<String, RelDataType> frame : inputFrames) {
        // Walks the frames, subtracting their sizes. E.g. frames (s, 3) and (p, 2) with key 4: 4 -
        // 3 = 1, the second column of p.
        if (k < frame.right.getFieldCount()) {
          frames.add(Pair.of(frame.left, getTypeFactory().createStructType(
              ImmutableList.of(frame.right.getFieldList().get(k)))));
          break;
        }
        k -= frame.right.getFieldCount();
      }
    }
    List<RelDataTypeField> made = new ArrayList<>(peek().getRowType().getFieldList());
    // The grouping id sits right after the group keys, at index groupCount.
    if (hasGroupingId) {
      // the compiler reads the grouping id, $groupingid here, as its column __grouping__id_
      made.set(groupCount, new RelDataTypeFieldImpl("__grouping__id_", groupCount,
          made.get(groupCount).getType()));
    }
    // Every column after the group keys belongs to the aggregate itself.
    frames.add(Pair.of(opId,
        getTypeFactory().createStructType(made.subList(groupCount, made.size()))));
    rel2Frame.put(peek(), frames);
    return this;
  }

  /** One window function over the node on top, with its partition, order and frame. */
  public WindowGroup windowGroup(GroupKey partitionKey, AggCall call, int[] orderFields,
                                 Boolean[] nullFirst, Long begin, Long end) {
    ImmutableBitSet.Builder keys = ImmutableBitSet.builder();
    for (RexNode node : ((OdpsGroupKey) partitionKey).nodes) {
      // Partition keys must be plain input refs; any other expression fails this cast.
      keys.set(((RexInputRef) node).getIndex());
    }
    List<OdpsRelFieldCollation> orders = new ArrayList<>();
    for (int i = 0; i < orderFields.length; i++) {
      int f = orderFields[i];
      RelFieldCollation.NullDirection nulls = nullFirst[i] == null
          ? RelFieldCollation.NullDirection.UNSPECIFIED
          : nullFirst[i] ? RelFieldCollation.NullDirection.FIRST
          : RelFieldCollation.NullDirection.LAST;
      // A negative entry f orders field -f - 1 descending, so field 0 can be descending too. E.g.
      // -3 is field 2 descending, 2 is field 2 ascending. nullFirst must be as long as
      // orderFields.
      orders.add(f < 0
          ? new OdpsRelFieldCollation(-f - 1, RelFieldCollation.Direction.DESCENDING, nulls)
          : new OdpsRelFieldCollation(f, RelFieldCollation.Direction.ASCENDING, nulls));
    }
    OdpsAggCall a = (OdpsAggCall) call;
    RelDataType type = getRexBuilder().deriveReturnType(a.function, a.operands);
    Window.RexWinAggCall aggCall =
        new OdpsRexWinAggCall(a.function, type, a.operands, a.hasDistinct, a.distinct, a.alias);
    // A window without a frame has no bounds: it runs over the whole partition, or up to the
    // current row when ordered.
    boolean isRows = begin != null;
    RexWindowBound lower = isRows ? bound(begin) : null;
    RexWindowBound upper = isRows ? bound(end) : null;
    // Not the canonical (interned) collation: an equal one of plain sort keys may stand there,
    // while the window rules read the group's keys as Odps ones.
    return new WindowGroup(new Window.Group(keys.build(), isRows, lower, upper,
        new OdpsRelCollationImpl(ImmutableList.copyOf(orders), false), ImmutableList.of(aggCall)),
        a.alias, type);
  }

  /** 0 is the current row, the longest offsets are unbounded, negative offsets precede. */
  private RexWindowBound bound(long offset) {
    SqlParserPos pos = SqlParserPos.ZERO;
    if (offset == 0) {
      return RexWindowBound.create(SqlWindow.createCurrentRow(pos), null);
    } else if (offset == Long.MAX_VALUE) {
      return RexWindowBound.create(SqlWindow.createUnboundedFollowing(pos), null);
    } else if (offset == -Long.MAX_VALUE) {
      return RexWindowBound.create(SqlWindow.createUnboundedPreceding(pos), null);
    }
    // E.g. -3 gives 3 PRECEDING and 5 gives 5 FOLLOWING; the offset is kept both as SQL and as a
    // BIGINT expression.
    SqlLiteral n = SqlLiteral.createExactNumeric(String.valueOf(Math.abs(offset)), pos);
    SqlCall node = (SqlCall) (offset < 0 ? SqlWindow.createPreceding(n, pos)
        : SqlWindow.createFollowing(n, pos));
    RexNode rex = getRexBuilder().makeCall(node.getOperator(),
        getRexBuilder().makeBigintLiteral(BigDecimal.valueOf(Math.abs(offset))));
    return RexWindowBound.create(node, rex);
  }

  /** The window functions over the node on top; their columns follow the input's. */
  public OdpsRelBuilder window(String opId, List<WindowGroup> groups) {
    RelNode input = build();
    RelDataTypeFactory.Builder added = getTypeFactory().builder();
    // The added columns are named by alias, in group order.
    groups.forEach(g -> added.add(g.alias, g.type));
    RelDataType addedType = added.build();
    RelDataType rowType = getTypeFactory().builder().addAll(input.getRowType().getFieldList())
        .addAll(addedType.getFieldList()).build();
    List<Window.Group> windowGroups = new ArrayList<>();
    groups.forEach(g -> windowGroups.add(g.group));
    push(LogicalWindow.create(cluster.traitSetOf(Convention.NONE), input, ImmutableList.of(),
        rowType, windowGroups));
    return inheritFrames(opId, ImmutableList.of(input), addedType);
  }

  /** An aggregate or window function call made by aggregateCall. */
  public static class OdpsAggCall implements AggCall {
    final SqlAggFunction function;
    final boolean hasDistinct;
    final boolean distinct;
    final String alias;
    final ImmutableList<RexNode> operands;

    OdpsAggCall(SqlAggFunction function, boolean hasDistinct, boolean distinct, String alias,
                ImmutableList<RexNode> operands) {
      this.function = function;
      this.hasDistinct = hasDistinct;
      this.distinct = distinct;
      this.alias = alias;
      this.operands = operands;
    }
  }

  /** Group keys made by groupKey: field ordinals with grouping sets, or expressions. */
  public static class OdpsGroupKey implements GroupKey {
    final ImmutableBitSet groupSet;
    final ImmutableList<ImmutableBitSet> groupSets;
    final ImmutableList<RexNode> nodes;

    OdpsGroupKey(ImmutableBitSet groupSet, ImmutableList<ImmutableBitSet> groupSets,
                 ImmutableList<RexNode> nodes) {
      this.groupSet = groupSet;
      this.groupSets = groupSets;
      this.nodes = nodes;
    }

    @Override
    public GroupKey alias(String alias) {
      // The alias is not kept; the same key is returned.
      return this;
    }
  }

  /** One window function with its frame, and the column it adds. */
  public static class WindowGroup {
    final Window.Group group;
    final String alias;
    final RelDataType type;

    WindowGroup(Window.Group group, String alias, RelDataType type) {
      this.group = group;
      this.alias = alias;
      this.type = type;
    }
  }
}
