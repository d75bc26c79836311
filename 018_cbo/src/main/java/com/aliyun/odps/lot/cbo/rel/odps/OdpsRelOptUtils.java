/*
 * Static helpers for the cost-based optimizer that work on Calcite relational trees and row
 * expressions. The largest path splits a join condition into cross-side equalities, filters that
 * can be pushed to one side, and a remainder: analyzeJoinCondition calls
 * extractEqualExprsFromOnCondition, which calls seperateLeftOrRightFilter, which calls
 * InterestedPredExtractor. A second group decides which join inputs pass their distribution and
 * collation to the join output (the getDeliveredTraitInput overloads, getDeliverTraitInput and
 * getDeliveredTrait), and maps those traits through field remappings. The rest converts literals
 * to Java values, remaps expressions and join items, estimates parallelism, and provides visitor
 * classes that check expressions. The shared static checker instances hold no per-call state;
 * InterestedPredExtractor resets its component counter on each extract call, and
 * RelNode2ParentMapping must run go before its parent lists are read.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import static java.util.stream.Collectors.toList;

import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.SerDeInfo;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.util.IntervalFactory;
import com.aliyun.odps.compiler.util.TypeUtil;
import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.exec.Boundary;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.lot.cbo.hasher.OdpsHasher;
import com.aliyun.odps.lot.cbo.hasher.TypeHasher;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.OdpsRelOptPartition;
import com.aliyun.odps.lot.cbo.rel.OdpsSemiJoinType;
import com.aliyun.odps.lot.cbo.rel.RelOptPartition;
import com.aliyun.odps.lot.cbo.rel.core.UserDefineJoinInfo;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalOdpsSemiJoin;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem.EqualExprs;
import com.aliyun.odps.lot.cbo.rex.OdpsSimplifiedRexLiteral;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.trait.RelHashDistribution;
import com.aliyun.odps.lot.cbo.trait.RelRangeDistribution;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.aliyun.odps.lot.cbo.type.OdpsSqlStdOperatorTable;
import com.aliyun.odps.lot.cbo.type.OdpsTable;
import com.aliyun.odps.lot.cbo.utils.Feature;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;
import com.aliyun.odps.meta2.client.meta.MetaMarshaller;
import com.aliyun.odps.meta2.client.meta.MetaServiceStatRouter;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.aliyun.odps.optimizer.PlannerContext;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPredicateList;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelOptUtil.InputFinder;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationImpl;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.SemiJoin;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.metadata.RelColumnOrigin;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.MultiJoin;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.OdpsRexSimplify;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexPermuteInputsShuttle;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexSimplify;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlExplainLevel;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ControlFlowException;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ImmutableIntList;
import org.apache.calcite.util.NlsString;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.MappingType;
import org.apache.calcite.util.mapping.Mappings;
import org.apache.calcite.util.mapping.Mappings.TargetMapping;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OdpsRelOptUtils {

  private final static Log LOG = LogFactory.getLog(OdpsRelOptUtils.class);

  /**
   * Upper-case names of the conversion functions; ImmutableSet compares strings exactly, so
   * callers must test membership with the same case.
   */
  public static final Set<String> CAST_NAMES =
      ImmutableSet.of("TODOUBLE", "TODECIMAL", "TOBIGINT", "TODATETIME", "TOSTRING", "TOBOOLEAN",
                      "TOTINYINT", "TOSMALLINT", "TOINT", "TOFLOAT", "TOARRAY", "TOMAP",
                      "TOSTRUCT", "TODATE", "TOTIMESTAMP", "TOINTERVAL_YEAR_MONTH",
                      "TOINTERVAL_DAY_TIME", "TOBINARY", "TOVOID", "TOCHAR", "TOVARCHAR", "TOANY");

  /**
   * Every name here is also in CAST_NAMES, so this set is a strict subset kept for a narrower
   * test.
   */
  public static final Set<String> UNSAFE_CAST_NAMES =
      ImmutableSet.of("TODOUBLE", "TODECIMAL", "TOBIGINT", "TODATETIME");

  public static final Set<String> WORD_SEGMENTATION_FUNCTION_NAMES =
      ImmutableSet.of("UNIFORM", "UDF_NORMALIZE", "SEGMENT", "SYNONYM");

  /**
   * These three class names are accepted by isCFileOrOrcOnPangu as alternatives to the CFile input
   * format, output format and serde classes.
   */
  public static final String ORC_INPUT_FORMAT = "com.aliyun.alsario.serde.AliOrcInputFormat";
  public static final String ORC_OUTPUT_FORMAT = "com.aliyun.alsario.serde.AliOrcOutputFormat";
  public static final String ORC_SERIALIZATION_LIB = "com.aliyun.alsario.serde.AliOrcSerDe";

  /**
   * The checker visitors below keep no per-call fields and have private constructors, so these
   * single instances are shared by every caller.
   */
  public static final BuiltinUdfChecker BUILTIN_UDF_CHECKER = new BuiltinUdfChecker();

  public static final FieldLiteralEquivalenceChecker FIELD_LIBERAL_EQUIVALENCE_CHECKER =
      new FieldLiteralEquivalenceChecker();

  public static final DeterministicFunctionChecker DETERMINISTIC_FUNCTION_CHECKER =
      new DeterministicFunctionChecker();

  public static final BuiltinFunctionAndDeterministicFunctionChecker
      BUILTIN_AND_DETERMINISTIC_FUNCTION_CHECKER =
      new BuiltinFunctionAndDeterministicFunctionChecker();
  private final static ConstantDenoiser CONSTANT_DENOISER = new ConstantDenoiser();

  /**
   * Chooses the partitions whose statistics are collected, capped near partitionStatCollectMax.
   * Partitions are grouped by the value of the first key of their spec, in the order first seen.
   * For a multi-level spec, whole groups are added until the count passes the cap, so a
   * first-level value is never split. Example with a cap of 3 and groups of sizes 2 and 2: after
   * the second group the size is 4, which is greater than 3, so all 4 are returned. Any other case
   * falls through to plain truncation at the cap.
   */
  public static List<RelOptPartition> getPartitions4Deduce(List<RelOptPartition> qualifiedPartitions,
                                                           int partitionStatCollectMax) {
    // The list must not be null; an empty list is returned as it is.
    assert qualifiedPartitions != null;
      if (qualifiedPartitions.isEmpty()) {
          return qualifiedPartitions;
      }
    // A LinkedHashMap keeps groups in the order their first-level values first appear, which
    // decides which groups survive the cap.
    Map<String, List<RelOptPartition>> partMap = Maps.newLinkedHashMap();
    for (RelOptPartition p : qualifiedPartitions) {
      Partition pt = p.getPartition().getInnerPartition();
      // Assumes every spec has at least one key; the first key returned by the spec's key iterator
      // is treated as the first level.
      String oneLevelKey = pt.getPartitionSpec().keys().iterator().next();
      String oneLevelValue = pt.getPartitionSpec().get(oneLevelKey);
      // getOrDefault hands back the stored list when one exists, and putIfAbsent stores a new list
      // only the first time, so later partitions append to the same list.
      List<RelOptPartition> oneLevelParts = partMap.getOrDefault(oneLevelValue, Lists.newArrayList());
      oneLevelParts.add(p);
      partMap.putIfAbsent(oneLevelValue, oneLevelParts);
    }
    List<RelOptPartition> parts = Lists.newArrayList();
    // Only the first partition's spec decides whether the table is multi-level.
    if(qualifiedPartitions.get(0).getPartitionSpec().keys().size() > 1) {
      for(Map.Entry<String, List<RelOptPartition>> entry: partMap.entrySet()) {
        parts.addAll(entry.getValue());
        // Returning here can exceed the cap by less than one group's size; if the cap is never
        // passed, the loop's list is dropped and the code below returns the input, which then
        // holds at most the cap.
        if(parts.size() > partitionStatCollectMax) {
          return parts;
        }
      }
    }

    // subList returns a view backed by the caller's list, not a copy.
    return qualifiedPartitions.size() > partitionStatCollectMax ? qualifiedPartitions.subList(0,
                                                                                             partitionStatCollectMax)
        : qualifiedPartitions;
  }

  /**
   * Lists the input ordinals whose traits survive in the join output; a side that the join can pad
   * with nulls cannot deliver its distribution. FULL gives none, RIGHT gives [1], and LEFT or a
   * semi-join gives [0], because a semi-join outputs only left columns. INNER gives [0, 1].
   */
  public static List<Integer> getDeliveredTraitInput(Join join) {
    boolean nullOnLeft = join.getJoinType().generatesNullsOnLeft();
    boolean nullOnRight = join.getJoinType().generatesNullsOnRight();
    boolean semiJoin = join instanceof LogicalOdpsSemiJoin;

    if (nullOnLeft && nullOnRight) {
      return ImmutableList.of();
    }

    if (nullOnLeft) {
      return ImmutableList.of(1);
    }

    if (nullOnRight || semiJoin) {
      return ImmutableList.of(0);
    }

    return ImmutableList.of(0, 1);
  }

  /**
   * Input 0 delivers at the start, and join item k adds input k + 1. Example: items [INNER, LEFT,
   * INNER] give [0, 1, 3]; the LEFT item adds nothing. A RIGHT item resets the list to its own
   * input because all earlier inputs may be null-padded; FULL clears it. A later INNER item still
   * appends, so [FULL, INNER] gives [2].
   */
  public static List<Integer> getDeliveredTraitInput(OdpsMultiJoin join) {
    List<Integer> deliverInputs = Lists.newArrayList();
    deliverInputs.add(0);

    for (Ord<OdpsJoinItem> ord : Ord.zip(join.getJoinItems())) {
      OdpsJoinItem item = ord.getValue();
      switch (item.getJoinType()) {
        case INNER:
          // An inner semi-join item contributes no columns from its right input, so that input is
          // not added.
          if (item.getSemiJoinType() == null) {
            deliverInputs.add(ord.getKey() + 1);
          }
          break;
        case LEFT:
          break;
        case RIGHT:
          deliverInputs.clear();
          deliverInputs.add(ord.getKey() + 1);
          break;
        case FULL:
          deliverInputs.clear();
          break;
        default:
          throw new RuntimeException("Not Supported Join Type: " + item.getJoinType());
      }
    }

    return deliverInputs;
  }

  /**
   * For a Calcite MultiJoin the join types are indexed by input ordinal directly, and the scan
   * stops at the first non-inner type. Example: [INNER, INNER, LEFT, INNER] gives [0, 1], and
   * [INNER, RIGHT, INNER] gives [1].
   */
  public static List<Integer> getDeliveredTraitInput(MultiJoin join) {
    List<Integer> deliverInputs = Lists.newArrayList();
    boolean exit = false;

    for (Ord<JoinRelType> ord : Ord.zip(join.getJoinTypes())) {
      switch (ord.getValue()) {
        case INNER:
          deliverInputs.add(ord.getKey());
          break;
        case LEFT:
          exit = true;
          break;
        case RIGHT:
          deliverInputs.clear();
          deliverInputs.add(ord.getKey());
          exit = true;
          break;
        case FULL:
          deliverInputs.clear();
          exit = true;
          break;
        default:
          throw new RuntimeException("Not Supported Join Type: " + ord.getValue());
      }

      if (exit) {
        break;
      }
    }

    return deliverInputs;
  }

  /**
   * Only plain input references survive; casts and other expressions are dropped, so the result
   * can be shorter than the input list, and positions no longer line up with it.
   */
  public static List<Integer> convertRexInputRefToKeys(List<RexNode> rexNodeList) {
    return rexNodeList.stream().filter(rexNode -> rexNode instanceof RexInputRef)
        .map(rexNode -> (((RexInputRef) rexNode)).getIndex()).collect(Collectors.toList());
  }

  /**
   * Each reference takes its type from field k of dataType; k must be a valid field index or the
   * list lookup throws.
   */
  public static List<RexNode> convert2RexInputRef(RexBuilder rexBuilder, RelDataType dataType,
                                                  List<Integer> keys) {
    List<RexNode> rexNodes = Lists.newArrayList();
    for (Integer k : keys) {
      rexNodes.add(rexBuilder.makeInputRef(dataType.getFieldList().get(k).getType(), k));
    }
    return rexNodes;
  }

  /**
   * Delegates to Calcite but passes the logical project factory, so any cast projection is built
   * as this planner's logical project node.
   */
  public static RelNode createCastRel(RelNode rel, RelDataType castRowType, boolean rename) {
      return RelOptUtil.createCastRel(rel, castRowType, rename, OdpsRelFactories.ODPS_LOGICAL_PROJECT_FACTORY);
  }

  /**
   * Splits a join condition into cross-side equalities, left-only filters, right-only filters and
   * a remainder. Left filters already index the left input, so only the right filters are rebased
   * afterwards. The remainder and the equalities keep join-row positions.
   */
  public static JoinConditionSplitRes analyzeJoinCondition(RelNode left, RelNode right,
                                                           RexNode condition,
                                                           JoinInfo info,
                                                           JoinRelType type,
                                                           boolean pushLeft,
                                                           boolean pushRight,
                                                           boolean filterOnJoin) {
    RexBuilder rexBuilder = left.getCluster().getRexBuilder();
    List<EqualExprs> equalExprs = Lists.newArrayList();
    List<RexNode> leftFilter = Lists.newArrayList();
    List<RexNode> rightFilter = Lists.newArrayList();
    List<RexNode> notEqualExprs = Lists.newArrayList();

    // A null or always-true condition leaves all four lists empty.
    if (condition != null && !condition.isAlwaysTrue()) {
      extractEqualExprsFromOnCondition(left.getCluster(),
                                       condition,
                                       left.getRowType().getFieldCount(),
                                       left.getRowType().getFieldCount() + right.getRowType()
                                           .getFieldCount(),
                                       equalExprs,
                                       leftFilter,
                                       rightFilter,
                                       notEqualExprs,
                                       info,
                                       type,
                                       pushLeft,
                                       pushRight,
                                       false,
                                       filterOnJoin);
    }

    // Adjustments map join-row positions to right-input positions. Example with 3 left and 2 right
    // fields: the array is [0, 0, 0, -3, -3], so $4 becomes $1.
    int leftCount = left.getRowType().getFieldCount();
    int rightCount = right.getRowType().getFieldCount();
    int[] adjustments = new int[leftCount + rightCount];
    for (int i = leftCount; i < leftCount + rightCount; i++) {
      adjustments[i] = -leftCount;
    }

    // The destination field list is the right input's fields, so each shifted reference is typed
    // from the right input at its new index.
    for (int i = 0; i < rightFilter.size(); i++) {
      rightFilter.set(i, rightFilter.get(i)
          .accept(new RelOptUtil.RexInputConverter(rexBuilder,
                                                   leftCount == 0 ? right.getRowType()
                                                       .getFieldList() : left.getRowType()
                                                       .getFieldList(),
                                                   right.getRowType().getFieldList(),
                                                   adjustments)));
    }

    return new JoinConditionSplitRes(equalExprs, leftFilter, rightFilter, notEqualExprs);
  }

  /**
   * Turns an outer join into a stricter join type when a filter above it passes OdpsStrong.is for
   * the columns of the null-padded side. Calcite's cancel methods do the change:
   * LEFT.cancelNullsOnRight() gives INNER, and FULL.cancelNullsOnLeft() gives LEFT. Filters are
   * tried in order, so a FULL join can lose both sides' nulls across two filters.
   */
  public static JoinRelType simplifyJoin(RelNode joinRel,
                                         ImmutableList<RexNode> aboveFilters,
                                         JoinRelType joinType) {
    final int nTotalFields = joinRel.getRowType().getFieldCount();
    // No system fields are expected; the assertion checks that the join row is exactly the left
    // fields followed by the right fields.
    final int nSysFields = 0;
    final int nFieldsLeft = joinRel.getInputs().get(0).getRowType().getFieldCount();
    final int nFieldsRight = joinRel.getInputs().get(1).getRowType().getFieldCount();
    assert nTotalFields == nSysFields + nFieldsLeft + nFieldsRight;
    final ImmutableBitSet leftBitmap = ImmutableBitSet.range(nSysFields, nSysFields + nFieldsLeft);
    final ImmutableBitSet rightBitmap = ImmutableBitSet
        .range(nSysFields + nFieldsLeft, nTotalFields);

    for (RexNode filter : aboveFilters) {
      if (joinType.generatesNullsOnLeft() && OdpsStrong.is(filter, leftBitmap)) {
        joinType = joinType.cancelNullsOnLeft();
      }

      if (joinType.generatesNullsOnRight() && OdpsStrong.is(filter, rightBitmap)) {
        joinType = joinType.cancelNullsOnRight();
      }

      // Once neither side produces nulls, the remaining filters cannot change the type.
      if (!joinType.generatesNullsOnLeft() && !joinType.generatesNullsOnRight()) {
        break;
      }
    }

    return joinType;
  }

  /**
   * Pushes NOT down to the leaves, using De Morgan's laws for AND and OR; reverse is true when the
   * subtree sits under an odd number of NOTs. EQUALS and NOT_EQUALS leaves are negated through
   * RexUtil.negate, and other leaves are wrapped in NOT. Example: NOT(a = b AND c) becomes a <> b
   * OR NOT c.
   */
  public static RexNode removeNotExprForJoinEqualExprs(RexBuilder rexBuilder, RexNode rexNode,
                                                       boolean reverse) {
    switch (rexNode.getKind()) {
      case AND: {
        List<RexNode> ops = Lists.newArrayList();
        for (RexNode children : ((RexCall) rexNode).getOperands()) {
          ops.add(removeNotExprForJoinEqualExprs(rexBuilder, children, reverse));
        }

        // When reversed, the AND becomes an OR of negated operands, composed with nullOnEmpty set
        // to false; the unreversed form passes true.
        if (reverse) {
          return RexUtil.composeDisjunction(rexBuilder, ops, false);
        }

        return RexUtil.composeConjunction(rexBuilder, ops, true);
      }
      case OR: {
        List<RexNode> ops = Lists.newArrayList();
        for (RexNode children : ((RexCall) rexNode).getOperands()) {
          ops.add(removeNotExprForJoinEqualExprs(rexBuilder, children, reverse));
        }
        if (reverse) {
          return RexUtil.composeConjunction(rexBuilder, ops, false);
        }

        return RexUtil.composeDisjunction(rexBuilder, ops, true);
      }
      case NOT: {
        RexNode child = ((RexCall) rexNode).getOperands().get(0);
        if (reverse) {
          return removeNotExprForJoinEqualExprs(rexBuilder, child, false);
        }
        return removeNotExprForJoinEqualExprs(rexBuilder, child, true);
      }
      case EQUALS:
      case NOT_EQUALS: {
        if (reverse) {
          return RexUtil.negate(rexBuilder, (RexCall)rexNode);
        }
        return rexNode;
      }
      default: {
        if (reverse) {
          return RexUtil.notFn(rexBuilder).apply(rexNode);
        }

        return rexNode;
      }
    }
  }

  /**
   * Recurses through AND and records each plain field-to-field equality across the two sides as a
   * key pair, with the right key rebased to the right input. Example with leftFieldCount 3: $4 =
   * $1 adds left key 1 and right key 1. $0 = $1 uses two left fields, so it goes to nonEquiList.
   */
  private static void splitJoinCondition(
          RexBuilder rexBuilder,
          int leftFieldCount,
          RexNode condition,
          List<Integer> leftKeys,
          List<Integer> rightKeys,
          List<Boolean> filterNulls,
          List<RexNode> nonEquiList) {
    if (condition instanceof RexCall) {
      RexCall call = (RexCall) condition;
      final SqlKind kind = call.getKind();
      if (kind == SqlKind.AND) {
        for (RexNode operand : call.getOperands()) {
          splitJoinCondition(rexBuilder, leftFieldCount, operand, leftKeys, rightKeys, filterNulls,
                  nonEquiList);
        }
        return;
      }

      if (kind == SqlKind.EQUALS) {
        final List<RexNode> operands = call.getOperands();
        if ((operands.get(0) instanceof RexInputRef)
                && (operands.get(1) instanceof RexInputRef)) {
          final RexInputRef op0 = (RexInputRef) operands.get(0);
          final RexInputRef op1 = (RexInputRef) operands.get(1);

          RexInputRef leftField;
          RexInputRef rightField;
          if ((op0.getIndex() < leftFieldCount) && (op1.getIndex() >= leftFieldCount)) {
            leftField = op0;
            rightField = op1;
          } else if ((op1.getIndex() < leftFieldCount) && (op0.getIndex() >= leftFieldCount)) {
            leftField = op1;
            rightField = op0;
          } else {
            nonEquiList.add(condition);
            // 非键值对
            return;
          }

          leftKeys.add(leftField.getIndex());
          rightKeys.add(rightField.getIndex() - leftFieldCount);

          // Only EQUALS reaches this point, so every entry added to filterNulls is true.
          if (filterNulls != null) {
            // plain equality filters nulls
            filterNulls.add(kind == SqlKind.EQUALS);
          }
          // End processing for this operator if we found a key
          return;
        }
      }
    }
    // Reached by non-AND calls, by equalities that are not two plain references, and by non-call
    // nodes; always-true pieces are dropped rather than kept as remainder.
    if (!condition.isAlwaysTrue()) {
      nonEquiList.add(condition);
    }
  }

  /*
   * Like RelOptUtil.splitJoinCondition, returns the non-equi remainder.
   */
  public static RexNode splitJoinCondition(
      RelNode left,
      RelNode right,
      RexNode condition,
      List<Integer> leftKeys, List<Integer> rightKeys, List<Boolean> filterNulls) {
    // The remainder is composed with nullOnEmpty set to false, so a condition made only of key
    // equalities yields a TRUE literal rather than null.
    List<RexNode> nonEquiList = new ArrayList<RexNode>();


    splitJoinCondition(left.getCluster().getRexBuilder(),
        left.getRowType().getFieldCount(),
        condition,
        leftKeys,
        rightKeys,
        filterNulls,
        nonEquiList);

    // Convert the remainders into a list that are AND'ed together.
    return RexUtil.composeConjunction(left.getCluster().getRexBuilder(), nonEquiList, false);
  }

  /**
   * Extracts a left-only part first, then a right-only part from what is left; the rest is what
   * neither side can take. Before each step, references to join keys on the other side are swapped
   * for their equal partner, so more pieces fit one side. Example with left key $0 paired with
   * right key 1, leftCount 3 and an INNER join: the condition $4 > 5 becomes $0 > 5 and is pushed
   * as a left filter.
   */
  private static void seperateLeftOrRightFilter(
          RelOptCluster relOptCluster,
          RexNode condition,
          PushdownPredRexNodeChecker leftChecker,
          PushdownPredRexNodeChecker rightChecker,
          List<RexNode> leftFilter,
          List<RexNode> rightFilter,
          List<RexNode> restFilter,
          JoinInfo info,
          JoinRelType type,
          int leftFieldCount) {
    final RexBuilder rexBuilder = relOptCluster.getRexBuilder();
    List<RexNode> tmpLeftFilter = new ArrayList<>();
    List<RexNode> tmpRightFilter = new ArrayList<>();
    RexNode tmpRestFilter = null;
    RexNode restForRight = condition;
    if (leftChecker != null) {
      RexNode restForLeft = condition;
      // The right-to-left swap happens only when equality keys exist and the join type is INNER or
      // RIGHT.
      if (info != null && info.rightKeys.size() > 0 && (type == JoinRelType.INNER
              || type == JoinRelType.RIGHT)) {
        RexShuttle rightToLeftReplacer = new ApplyEquivalentOnJoinReplacer(
                rexBuilder, info, leftFieldCount, false);
        restForLeft = condition.accept(rightToLeftReplacer);
      }
      Pair<RexNode, RexNode> left = extractInterestedPred(relOptCluster, restForLeft, leftChecker);
      if (left.getKey() != null) {
        tmpLeftFilter.add(left.getKey());
      }
      restForRight = left.getValue();
    }

    if (restForRight != null) {
      if (rightChecker != null) {
        // The left-to-right swap happens only for INNER or LEFT joins; it runs on the remainder of
        // the left step, not on the original condition.
        if (info != null && info.leftKeys.size() > 0 && (type == JoinRelType.INNER
                || type == JoinRelType.LEFT)) {
          RexShuttle leftToRightReplacer = new ApplyEquivalentOnJoinReplacer(
                  rexBuilder, info, leftFieldCount, true);
          restForRight = restForRight.accept(leftToRightReplacer);
        }
        Pair<RexNode, RexNode> right = extractInterestedPred(relOptCluster, restForRight, rightChecker);
        if (right.getKey() != null) {
          tmpRightFilter.add(right.getKey());
        }
        if (right.getValue() != null) {
          tmpRestFilter = right.getValue();
        }
      } else {
        tmpRestFilter = restForRight;
      }
    }

    // When the final remainder equals the original condition, the condition is kept whole as rest
    // and any partial left or right pieces are dropped, so nothing is both pushed and kept.
    if (tmpRestFilter != null && RexUtil.eq(tmpRestFilter, condition)) {
      restFilter.add(condition);
    } else {
      leftFilter.addAll(tmpLeftFilter);
      rightFilter.addAll(tmpRightFilter);
      if (tmpRestFilter != null) {
        restFilter.add(tmpRestFilter);
      }
    }
  }

  /**
   * Walks the AND tree of a join condition. Each equality whose operands come from opposite sides
   * becomes an EqualExprs. For a non-inner join with filterOnJoin false, that equality stays in
   * restFilter instead. Every other conjunct goes to seperateLeftOrRightFilter. Recursive calls
   * pass filterNull as false, so IS NOT NULL filters are added only when the whole condition is a
   * single equality.
   */
  public static void extractEqualExprsFromOnCondition(RelOptCluster cluster,
                                                      RexNode condition,
                                                      int leftFieldCount,
                                                      int totalFieldCount,
                                                      List<EqualExprs> equalExprs,
                                                      List<RexNode> leftFilter,
                                                      List<RexNode> rightFilter,
                                                      List<RexNode> restFilter,
                                                      JoinInfo info,
                                                      JoinRelType type,
                                                      boolean pushLeft,
                                                      boolean pushRight,
                                                      boolean filterNull,
                                                      boolean filterOnJoin) {

    ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
    RexBuilder rexBuilder = cluster.getRexBuilder();

    PushdownPredRexNodeChecker leftChecker = null;
    if (pushLeft) {
      // With 3 left fields and a total of 5, the left checker accepts positions {0, 1, 2} and the
      // right checker accepts {3, 4}; a side that is not pushed keeps a null checker and receives
      // nothing.
      for (int i = 0; i < leftFieldCount; i++) {
        builder.set(i);
      }
      leftChecker = new PushdownPredRexNodeChecker(builder.build());
    }

    PushdownPredRexNodeChecker rightChecker = null;
    if (pushRight) {
      builder = ImmutableBitSet.builder();
      for (int i = leftFieldCount; i < totalFieldCount; i++) {
        builder.set(i);
      }
      rightChecker = new PushdownPredRexNodeChecker(builder.build());
    }

    // An equality between two references from one side, or one with no references, yields null
    // from isEqualExprFromBothSide and goes through the side separator.
    if (condition.getKind() == SqlKind.EQUALS) {
      EqualExprs equalExpr = isEqualExprFromBothSide(condition, leftFieldCount);
      if (equalExpr != null) {
        if ((!filterOnJoin && type != JoinRelType.INNER)) {
          restFilter.add(condition);
        } else {
          equalExprs.add(equalExpr);
        }

        // IS NOT NULL is added on the left key for INNER and LEFT joins, and on the right key for
        // INNER and RIGHT joins.
        if (filterNull && (type == JoinRelType.INNER || type == JoinRelType.LEFT)) {
          leftFilter.add(rexBuilder.makeCall(OdpsSqlStdOperatorTable.ISNOTNULL, equalExpr.getLeftReference()));
        }

        if (filterNull && (type == JoinRelType.INNER || type == JoinRelType.RIGHT)) {
          rightFilter.add(rexBuilder.makeCall(OdpsSqlStdOperatorTable.ISNOTNULL, equalExpr.getRightReference()));
        }

      } else {
        seperateLeftOrRightFilter(
                cluster,
                condition,
                leftChecker, rightChecker, leftFilter, rightFilter,
                restFilter, info, type, leftFieldCount);
      }
    } else if (condition.getKind() == SqlKind.AND) {
      for (RexNode op : ((RexCall) condition).getOperands()) {
        extractEqualExprsFromOnCondition(cluster, op, leftFieldCount, totalFieldCount, equalExprs,
                                         leftFilter, rightFilter, restFilter, info, type, pushLeft, pushRight, false, filterOnJoin);
      }
    } else {
      seperateLeftOrRightFilter(
              cluster,
              condition,
              leftChecker, rightChecker, leftFilter, rightFilter,
              restFilter, info, type, leftFieldCount);
    }
  }

  /**
   * True when the condition, or a conjunct under nested ANDs, is an equality between the two
   * sides; equalities under OR or NOT do not count, and a null condition gives false.
   */
  public static boolean containEqualExprFromBothSide(RexNode condition, int leftFieldCount) {
    if (condition == null) {
      return false;
    }

    if (condition instanceof RexCall) {
      RexCall call = (RexCall) condition;
      switch (call.getKind()) {
        case AND:
          for (RexNode op : call.getOperands()) {
            boolean r = containEqualExprFromBothSide(op, leftFieldCount);
            if (r) {
              return true;
            }
          }
          break;
        case EQUALS:
          EqualExprs expr = isEqualExprFromBothSide(condition, leftFieldCount);
          if (expr != null) {
            return true;
          }
          break;
      }
    }

    return false;
  }

  /**
   * Returns the equality with its left-side operand first. Each operand is classified by all the
   * references it contains, and an operand with no references, or with references from both sides,
   * rejects the equality. Example with leftFieldCount 3: $4 = CAST($1) gives left CAST($1) and
   * right $4, while $0 + $4 = $1 gives null.
   */
  private static EqualExprs isEqualExprFromBothSide(RexNode condition, int leftFieldCount) {
    // ignore such condition: 1 = 1;
    if (!RexUtil.containsInputRef(condition)) {
      return null;
    }

    // Callers must pass only EQUALS; a constant condition of any kind returns null above, before
    // this check runs.
    if (condition.getKind() != SqlKind.EQUALS) {
      throw new RuntimeException("Unexpected condition: " + condition);
    }

    if (condition instanceof RexCall) {
      RexCall call = (RexCall) condition;
      List<RexNode> operands = call.getOperands();
      List<RexInputRef> r0 = findAllInputRef(operands.get(0));
      List<RexInputRef> r1 = findAllInputRef(operands.get(1));

      RexNode leftField;
      RexNode rightField;
      if (checkInputSrc(r0, leftFieldCount) == InputRefSrc.LEFT &&
          checkInputSrc(r1, leftFieldCount) == InputRefSrc.RIGHT) {
        leftField = operands.get(0);
        rightField = operands.get(1);
      } else if (checkInputSrc(r1, leftFieldCount) == InputRefSrc.LEFT &&
                 checkInputSrc(r0, leftFieldCount) == InputRefSrc.RIGHT) {
        leftField = operands.get(1);
        rightField = operands.get(0);
      } else {
        return null;
      }

      return new EqualExprs(leftField, rightField, condition.getKind() == SqlKind.IS_NOT_DISTINCT_FROM);
    }
    return null;
  }

  /**
   * Rebases references, optionally wrapped in casts, into the right input by subtracting
   * leftFieldCount. The inner reference's type is kept rather than the cast's type, and other
   * expressions are dropped. Example with leftFieldCount 3: [$4, CAST($3), $1 + $4] gives [$1,
   * $0].
   */
  public static List<RexNode> getRealInputRefList(List<RexNode> rexNodeList, int leftFieldCount) {
    List<RexNode> newList = new ArrayList<>();
    for (RexNode rexNode : rexNodeList) {
      if (rexNode instanceof RexInputRef) {
        RexInputRef inputRef = ((RexInputRef) rexNode);
        newList.add(new RexInputRef(inputRef.getIndex() - leftFieldCount, inputRef.getType()));
      } else {
        RexNode rexNodeWithoutCast = getRexNodeFromCast(rexNode);
        if (rexNodeWithoutCast instanceof RexInputRef) {
          RexInputRef inputRef = ((RexInputRef) rexNodeWithoutCast);
          newList.add(new RexInputRef(inputRef.getIndex() - leftFieldCount, inputRef.getType()));
        }
      }
    }
    return newList;
  }

  /**
   * Casts are unwrapped recursively through the first operand, so CAST(CAST($2)) gives $2.
   */
  private static RexNode getRexNodeFromCast(RexNode rexNode) {
    if (isCastRexCall(rexNode)) {
      RexCall rexCall = (RexCall) rexNode;
      return getRexNodeFromCast(rexCall.getOperands().get(0));
    } else {
      return rexNode;
    }
  }

  public static boolean isCastRexCall(RexNode rexNode) {
    if (rexNode instanceof RexCall) {
      RexCall rexCall = (RexCall) rexNode;
      return OdpsSqlStdOperatorTable.isCastRexCall(rexCall);
    } else {
      return false;
    }
  }

  /**
   * Needs the node to be a reference or casts around a reference; anything else fails at the cast
   * to RexInputRef.
   */
  private static RexNode getRealInputRef(RexNode rexNode, int leftFieldCount) {
    if (rexNode instanceof RexInputRef) {
      RexInputRef inputRef = (RexInputRef) rexNode;
      return new RexInputRef(inputRef.getIndex() - leftFieldCount, inputRef.getType());
    }

    RexInputRef inputRef = (RexInputRef) getRexNodeFromCast(rexNode);
    return new RexInputRef(inputRef.getIndex() - leftFieldCount, inputRef.getType());
  }

  /**
   * An empty list gives NONE. If any later reference differs in side from the first, the result is
   * BOTH; otherwise it is the first reference's side.
   */
  private static InputRefSrc checkInputSrc(List<RexInputRef> inputRefs, int leftFieldCount) {
    if (inputRefs.size() == 0) {
      return InputRefSrc.NONE;
    }

    InputRefSrc src = checkInputRefSrc(inputRefs.get(0), leftFieldCount);

    for (int i = 1; i < inputRefs.size(); i++) {
      InputRefSrc t = checkInputRefSrc(inputRefs.get(i), leftFieldCount);
      if (t.compareTo(src) != 0) {
        return InputRefSrc.BOTH;
      }
    }
    return src;
  }

  /**
   * Any index at or above leftFieldCount counts as RIGHT, with no upper bound check.
   */
  private static InputRefSrc checkInputRefSrc(RexInputRef inputRef, int leftFieldCount) {
    if (inputRef.getIndex() < leftFieldCount) {
      return InputRefSrc.LEFT;
    }

    return InputRefSrc.RIGHT;
  }

  /**
   * The set drops repeated equal references, while findAllInputRef keeps each occurrence in visit
   * order.
   */
  public static Set<RexInputRef> findUniqueInputRef(RexNode node) {
    final Set<RexInputRef> uniqueInputRefs = Sets.newHashSet();
    node.accept(new InputRefFinder(uniqueInputRefs));
    return uniqueInputRefs;
  }

  public static List<RexInputRef> findAllInputRef(RexNode node) {
    final List<RexInputRef> allRexInputRef = Lists.newArrayList();
    node.accept(new InputRefFinder(allRexInputRef));
    return allRexInputRef;
  }

  /**
   * Negates a comparison by switching to the opposite operator from this planner's table, using
   * negateNullSafe; for example a < b becomes a >= b. Any other kind returns null so that the
   * caller can wrap the call in NOT.
   */
  public static RexNode negate(RexBuilder rexBuilder, RexCall call) {
    switch (call.getKind()) {
      case NOT_EQUALS:
      case EQUALS:
      case LESS_THAN:
      case GREATER_THAN:
      case LESS_THAN_OR_EQUAL:
      case GREATER_THAN_OR_EQUAL:
        final SqlOperator op = op(call.getKind().negateNullSafe());
        return rexBuilder.makeCall(op, call.getOperands());
      default:
        return null;
    }
  }

  /**
   * Maps a comparison kind to this planner's operator; any kind not listed fails the assertion.
   */
  private static SqlOperator op(SqlKind kind) {
    switch (kind) {
    case NOT_EQUALS:
      return OdpsSqlStdOperatorTable.NEQ;
    case EQUALS:
      return OdpsSqlStdOperatorTable.EQ;
    case LESS_THAN:
      return OdpsSqlStdOperatorTable.LT;
    case GREATER_THAN:
      return OdpsSqlStdOperatorTable.GT;
    case LESS_THAN_OR_EQUAL:
      return OdpsSqlStdOperatorTable.LE;
    case GREATER_THAN_OR_EQUAL:
      return OdpsSqlStdOperatorTable.GE;
    case IS_NULL:
      return OdpsSqlStdOperatorTable.ISNULL;
    default:
      throw new AssertionError(kind);
    }
  }


  /**
   * Currently, this extractor only works on cnf expression, returns extracted predicate and
   * the rest of the predicate
   */
  public static Pair<RexNode, RexNode> extractInterestedPred(
          RelOptCluster relOptCluster,
          RexNode rexNode,
          RexVisitor<Boolean> checker) {
    // In non-aggressive mode an OR yields an interested part only when the leftover differs from
    // the original node.
    return new InterestedPredExtractor(relOptCluster, false).extract(rexNode, checker);
  }

  public static Pair<RexNode, RexNode> aggressiveExtractInterestedPred(
          RelOptCluster relOptCluster, RexNode rexNode, RexVisitor<Boolean> checker) {
    // In aggressive mode an OR keeps its interested disjunction even when the leftover is the
    // whole original node.
    return new InterestedPredExtractor(relOptCluster, true).extract(rexNode, checker);
  }

  /**
   * Flattens bottom-up: operands are flattened first, then RexUtil.flatten merges operands that
   * use the same operator as the parent, so AND(AND(a, b), c) becomes AND(a, b, c). Each call is
   * cloned with its original type.
   */
  public static RexNode deepFlatten(RexNode node) {
    if (node instanceof RexCall) {
      final RexCall call = (RexCall) node;
      final SqlOperator op = call.getOperator();
      final List<RexNode> operands = Lists.newArrayList();
      for (RexNode n : call.getOperands()) {
        operands.add(deepFlatten(n));
      }
      final List<RexNode> flattenedOperands = RexUtil.flatten(operands, op);
      return call.clone(call.getType(), flattenedOperands);
    }
    return node;
  }

  /**
   * Only the top call is rebuilt, as a left-deep chain: AND(a, b, c, d) becomes AND(AND(AND(a, b),
   * c), d). Non-AND/OR calls, calls with at most two operands, and non-calls are returned
   * unchanged.
   */
  public static RexNode unflatten(RexNode expr) {
    if (!(expr instanceof RexCall)) {
      return expr;
    }

    final RexCall call = (RexCall) expr;
    final List<RexNode> operands = call.getOperands();
    if (call.getKind() != SqlKind.AND && call.getKind() != SqlKind.OR) {
      return expr;
    }

    if (operands.size() <= 2) {
      return expr;
    }

    RexNode seed =
        call.clone(call.getType(),
                   ImmutableList.of(operands.get(0),
                                    operands.get(1)));

    for (int i = 2; i < operands.size(); i++) {
      seed = call.clone(call.getType(), ImmutableList.of(seed, operands.get(i)));
    }

    return seed;
  }

  /**
   * Like unflatten but applied to every nested call as well; null gives null, and AND or OR nodes
   * must have at least two operands.
   */
  public static RexNode deepUnflatten(RexNode expr) {
    if (expr == null) {
      return null;
    }

    if (!(expr instanceof RexCall)) {
      return expr;
    }

    final RexCall call = (RexCall) expr;
    final List<RexNode> operands = call.getOperands();
    if (!(call.getKind() == SqlKind.AND || call.getKind() == SqlKind.OR)) {
      List<RexNode> newOperands = Lists.newArrayList();
      for (RexNode operand : operands) {
        newOperands.add(deepUnflatten(operand));
      }
      return call.clone(call.getType(), newOperands);
    }

    assert operands.size() >= 2;

    RexNode seed =
        call.clone(call.getType(),
                   ImmutableList.of(deepUnflatten(operands.get(0)),
                                    deepUnflatten(operands.get(1))));

    for (int i = 2; i < operands.size(); i++) {
      seed = call.clone(call.getType(), ImmutableList.of(seed, deepUnflatten(operands.get(i))));
    }

    return seed;
  }

  /**
   * Unions the referenced input positions of every non-null expression; a null iterable gives an
   * empty set.
   */
  public static ImmutableBitSet bits(Iterable<RexNode> rexNodeList) {
    ImmutableBitSet immutableBitSet = ImmutableBitSet.of();
    if (rexNodeList != null) {
      for (RexNode rexNode : rexNodeList) {
        if (rexNode != null) {
          immutableBitSet = immutableBitSet.union(InputFinder.bits(rexNode));
        }
      }
    }

    return immutableBitSet;
  }

  public static ImmutableBitSet bits(RexNode rexNode) {
    if (rexNode != null) {
      return InputFinder.bits(rexNode);
    }

    return ImmutableBitSet.of();
  }

  /**
   * Literals go through getLiteralValue, and ARRAY or MAP constructor calls are converted element
   * by element. Map operands alternate key and value, so MAP(k1, v1, k2, v2) gives {k1=v1, k2=v2};
   * a repeated key keeps the later value through HashMap.put. Any other non-literal throws.
   */
  public static Object getJavaLiteral(RexNode rexNode) {
    if (rexNode instanceof RexLiteral) {
      return getLiteralValue((RexLiteral) rexNode);
    }

    switch (rexNode.getType().getSqlTypeName()) {
      case ARRAY:
        assert rexNode instanceof RexCall;
        return ((RexCall) rexNode).getOperands().stream()
            .map(OdpsRelOptUtils::getJavaLiteral)
            .collect(toList());
      case MAP:
        Map<Object, Object> map = Maps.newHashMap();
        assert rexNode instanceof RexCall && ((RexCall) rexNode).getOperands().size() % 2 == 0;
        List<RexNode> operands = ((RexCall) rexNode).getOperands();
        for (int i = 0; i < operands.size(); i += 2) {
          map.put(getJavaLiteral(operands.get(i)), getJavaLiteral(operands.get(i + 1)));
        }
        return map;
      default:
        throw new UnsupportedOperationException(
            "Literal type not supported: " + rexNode.getType() + " of " + rexNode);
    }
  }

  public static Object getLiteralPrimitive(RexLiteral node) {
    return getLiteralPrimitive(node, true);
  }

  /**
   * Widens values: every integer type becomes a Long, FLOAT and DOUBLE become a Double, and a
   * decimal becomes either its plain string (1E+3 gives "1000") or the BigDecimal itself. Date and
   * time types return the literal's raw value unconverted, and a null literal value gives null.
   */
  public static Object getLiteralPrimitive(RexLiteral node, boolean decimalToString) {
    if (node.getValue() == null) {
      return null;
    }
    switch (node.getType().getSqlTypeName()) {
      case BOOLEAN:
        return RexLiteral.booleanValue(node);
      case TINYINT:
      case SMALLINT:
      case INTEGER:
      case BIGINT:
        return ((Number) node.getValue3()).longValue();
      case FLOAT:
      case DOUBLE:
        return ((Number) node.getValue3()).doubleValue();
      case DATE:
      case TIME:
      case TIMESTAMP:
        return node.getValue();
      case DECIMAL:
        if (decimalToString) {
          return ((BigDecimal) node.getValue3()).toPlainString();
        }
        return node.getValue3();
      case VARCHAR:
      case CHAR:
        return ((NlsString)node.getValue()).getValue();
      default:
        throw new UnsupportedOperationException(
                "Literal type not supported: " + node.getType() + " of " + node);
    }
  }

  /**
   * Parses a string into the Java class matching the SQL type; date and time kinds are parsed as
   * longs. Boolean parsing gives false for anything other than "true" in any case, while bad
   * numbers throw NumberFormatException.
   */
  public static Object getValue(SqlTypeName dataType, String key) {
    switch (dataType) {
      case BOOLEAN:
        return Boolean.parseBoolean(key);
      case TINYINT:
      case SMALLINT:
      case INTEGER:
      case BIGINT:
        return Long.parseLong(key);
      case FLOAT:
      case DOUBLE:
        return Double.parseDouble(key);
      case DATE:
      case TIME:
      case TIMESTAMP:
        return Long.parseLong(key);
      case DECIMAL:
        return new BigDecimal(key);
      case VARCHAR:
      case CHAR:
        return key;
      default:
        throw new RuntimeException("Unsupported sql type: " + dataType.toString());
    }
  }

  /**
   * The tolerance is absolute, not relative: 1000000.0 and 1000000.000001 compare equal, and so do
   * 1e-6 and 2e-6.
   */
  public static boolean isEqWithEpsilon(double left, double right) {
    return Math.abs(left - right) < 1e-05;
  }

  /**
   * DATE and TIME values become the milliseconds from Date.getTime, and TIMESTAMP uses
   * Timestamp.getTime; other types pass through, and null gives null.
   */
  public static Object convertDateToLong(Object result,
                                         SqlTypeName sqlTypeName) {
    if (result == null) {
      return null;
    }
    switch (sqlTypeName) {
      case DATE:
      case TIME: {
        assert (result instanceof java.util.Date);
        Date res = (Date) result;
        return res.getTime();
      }
      case TIMESTAMP: {
        assert (result instanceof java.sql.Timestamp);
        Timestamp t = (Timestamp) result;
        return t.getTime();
      }
      default:
        return result;
    }
  }

  /**
   * Chooses a hasher from the lower-cased type name and the hasher name, then casts the value to
   * the Java class for that type. A value of the wrong class throws ClassCastException; interval
   * day-time values are hashed as BigDecimal.
   */
  public static int generateHashCode(Type type, Object lower, String hasher) {
    String odpsType = TypeUtil.toOdpsTypeInfo(type).getTypeName().toLowerCase();
    OdpsHasher odpsHasher = TypeHasher.getHasher(odpsType, hasher);
    switch (odpsType) {
      case "tinyint":
      case "smallint":
      case "int":
        return odpsHasher.hash((Integer) lower);
      case "bigint":
      case "date":
      case "datetime":
        return odpsHasher.hash((Long) lower);
      case "double":
        return odpsHasher.hash((Double) lower);
      case "float":
        return odpsHasher.hash((Float) lower);
      case "boolean":
        return odpsHasher.hash((Boolean) lower);
      case "char":
      case "varchar":
      case "string":
        return odpsHasher.hash((String) lower);
      case "timestamp":
        return odpsHasher.hash((Timestamp) lower);
      case "intervaldaytime":
      case "decimal":
        return odpsHasher.hash((BigDecimal) lower);
      default:
        throw new UnsupportedOperationException("Unsupported type: " + type);
    }
  }

  /**
   * Converts a literal to the narrowest matching Java value: TINYINT gives a Byte, SMALLINT a
   * Short, and so on. DATE becomes a java.sql.Date built from the Calendar's milliseconds, and
   * TIME a java.util.Date. ROW elements are converted one by one into a list. Interval literals
   * are built from their BigDecimal value as total months or total nanoseconds. A null node or
   * null value gives null.
   */
  public static Object getLiteralValue(RexLiteral node) {
    if (node == null || node.getValue() == null) {
      return null;
    }
    switch (node.getType().getSqlTypeName()) {
      case BOOLEAN:
        return RexLiteral.booleanValue(node);
      case TINYINT:
        return ((Number) node.getValue3()).byteValue();
      case SMALLINT:
        return ((Number) node.getValue3()).shortValue();
      case INTEGER:
        return ((Number) node.getValue3()).intValue();
      case BIGINT:
        return ((Number) node.getValue3()).longValue();
      case FLOAT:
        return ((Number) node.getValue3()).floatValue();
      case DOUBLE:
        return ((Number) node.getValue3()).doubleValue();
      case DATE:
        return new java.sql.Date(((Calendar) node.getValue()).getTime().getTime());
      case TIME:
        return ((Calendar) node.getValue()).getTime();
      case TIMESTAMP:
        return node.getValue();
      case DECIMAL:
        return node.getValue3();
      case VARCHAR:
      case CHAR:
        // simplified literals hold a plain String
        if (node instanceof OdpsSimplifiedRexLiteral) {
          assert node.getValue() instanceof String;
          return node.getValue();
        }
        return ((NlsString)node.getValue()).getValue();
      case ROW:
        List<Object> values = Lists.newArrayList();
        for (Object v : (List) node.getValue()) {
          assert v instanceof RexNode;
          values.add(getJavaLiteral((RexNode) v));
        }
        return values;
      case INTERVAL_YEAR_MONTH:
        return IntervalFactory.ofTotalMonths(((BigDecimal)node.getValue()).intValue());
      case INTERVAL_DAY_SECOND:
        return IntervalFactory.ofTotalNanos(((BigDecimal)node.getValue()).longValue());
      default:
        throw new UnsupportedOperationException(
            "Literal type not supported: " + node.getType() + " of " + node);
    }
  }

  /**
   * ARRAY and MAP map to the List and Map interfaces, and scalar types map to boxed classes.
   * Interval and ROW types are not handled here even though getLiteralValue converts them.
   */
  public static java.lang.reflect.Type getJavaType(RelDataType relDataType) {
    switch (relDataType.getSqlTypeName()) {
      case ARRAY:
        return List.class;
      case MAP:
        return Map.class;
      case BOOLEAN:
        return Boolean.class;
      case TINYINT:
        return Byte.class;
      case SMALLINT:
        return Short.class;
      case INTEGER:
        return Integer.class;
      case BIGINT:
        return Long.class;
      case FLOAT:
        return Float.class;
      case DOUBLE:
        return Double.class;
      case DATE:
        return java.sql.Date.class;
      case TIME:
        return Date.class;
      case TIMESTAMP:
        return Timestamp.class;
      case DECIMAL:
        return BigDecimal.class;
      case VARCHAR:
      case CHAR:
        return String.class;
      default:
        throw new UnsupportedOperationException(
                "Literal type not supported: " + relDataType);
    }
  }

  /**
   * Needs equal input counts; each input of one must be an OdpsPhysicalIdentifier that reports
   * itself identical to the other node's input at the same position. Only one's inputs are
   * type-checked, so the test is not symmetric, and two nodes without inputs give true.
   */
  public static boolean isIdenticalInputs(RelNode one, RelNode other) {
    if (one.getInputs().size() != other.getInputs().size()) {
      return false;
    }

    for(int i = 0; i < one.getInputs().size(); i++) {
      if (!(one.getInputs().get(i) instanceof OdpsPhysicalIdentifier)) {
        return false;
      }

      OdpsPhysicalIdentifier oneI = (OdpsPhysicalIdentifier) one.getInput(i);
      RelNode otherI = other.getInput(i);

      if (!oneI.isIdentical(otherI)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Removes one trivial project only; a trivial project under it is not stripped.
   */
  public static RelNode strip(RelNode input) {
    if (input instanceof Project) {
      Project project = (Project) input;
      return isTrivial(project) ? project.getInput() : project;
    }

    return input;
  }

  /**
   * Maps distribution keys through inToOut. When any key is lost, SINGLETON stays SINGLETON, RANGE
   * becomes a range on the keys that survive, and every other type becomes ANY. Example: hash on
   * [0, 2] with map {0→1} gives ANY, while map {0→1, 2→0} gives hash on [1, 0] with the same
   * bucket number, join-hasher flag and hasher. A keyed type other than hash or range with all
   * keys mapped throws.
   */
  public static RelDistribution convertDistribution(RelDistribution srcDist,
                                                    Map<Integer, Integer> inToOut) {
    List<Integer> newKeys = Lists.newArrayList();
    for(Integer key : srcDist.getKeys()) {
      if (inToOut.containsKey(key)) {
        newKeys.add(inToOut.get(key));
      }
    }

    if (newKeys.isEmpty() || newKeys.size() < srcDist.getKeys().size()) {
      if (srcDist.getType() == RelDistribution.Type.SINGLETON) {
        return OdpsRelDistributions.SINGLETON;
      } else if (srcDist.getType() == RelDistribution.Type.RANGE_DISTRIBUTED) {
        return OdpsRelDistributions.range(newKeys);
      } else {
        return OdpsRelDistributions.ANY;
      }
    }

    if (srcDist.getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
      RelHashDistribution hashDistribution = (RelHashDistribution) srcDist;
      return OdpsRelDistributions.hash(newKeys,
                                       hashDistribution.getBucketNum(),
                                       hashDistribution.isJoinHasher(),
                                       hashDistribution.getHasher());
    } else if (srcDist.getType() == RelDistribution.Type.RANGE_DISTRIBUTED) {
      return OdpsRelDistributions.range(newKeys);
    }

    throw new UnsupportedOperationException("Unkown Distribution");
  }

  /**
   * Keeps only the mapped prefix, because later fields are sorted only within equal values of
   * earlier ones. Example: [0 ASC, 1 DESC, 2] with map {0→3, 2→0} stops at field 1 and gives [3
   * ASC]. If the first field is unmapped, the result is the empty collation.
   */
  public static RelCollation convertCollation(RelCollation src,
                                              Map<Integer, Integer> inToOut) {
    List<RelFieldCollation> newFields = Lists.newArrayList();
    for (RelFieldCollation field : src.getFieldCollations()) {
      if (!inToOut.containsKey(field.getFieldIndex())) {
        break;
      }

      newFields.add(new RelFieldCollation(inToOut.get(field.getFieldIndex()),
                                          field.getDirection(),
                                          field.nullDirection));
    }

    if (newFields.isEmpty()) {
      return RelCollationImpl.of();
    }

    return RelCollationImpl.of(newFields);
  }

  /**
   * Trivial means the projections are exactly $0..$n-1 over the input and the row types, field
   * names included, are equal.
   */
  public static boolean isTrivial(Project project) {
    return RexUtil.isIdentity(project.getProjects(), project.getInput().getRowType()) &&
        project.getInput().getRowType().equals(project.getRowType());
  }

  /**
   * Returns null for an empty list and the single expression for one; for more it builds Calcite's
   * standard AND, not this planner's operator.
   */
  public static RexNode makePredicate(RexBuilder rexBuilder, List<? extends RexNode> exprs) {
    final int size = exprs.size();
    if (size == 0) {
      return null;
    } else if (size == 1) {
      return exprs.get(0);
    } else {
      return rexBuilder.makeCall(SqlStdOperatorTable.AND, exprs);
    }
  }

  /**
   * Adds the average CPU cycle estimate of every call in the tree, nested calls included;
   * references and literals add nothing.
   */
  public static double aggregateCpuCycles(RexNode n) {
    final CpuCyclesAggregator agg = new CpuCyclesAggregator();
    n.accept(agg);
    return agg.aggCpuCycles;
  }

  public static boolean onlyBuiltinFunction(RexNode n) {
    return n.accept(BUILTIN_UDF_CHECKER);
  }

  public static boolean onlyBuiltinOrDeterministicFunction(RexNode n) {
    return n.accept(BUILTIN_AND_DETERMINISTIC_FUNCTION_CHECKER);
  }

  /**
   * Spreads rows evenly: appends a random column, hash-shuffles on it through a streamline write
   * and read pair, then projects the column away. Example for fields a, b: the project gives [$0,
   * $1, rand] named a, b, internal_random_col; the shuffle key is [2]; the top project [$0, $1]
   * takes the original row type.
   */
  public static RelNode createHashStreamline(RelNode node) {
    RelNode input = node;
    List<Integer> shuffleKeys = Lists.newArrayList();
    RexBuilder rexBuilder = node.getCluster().getRexBuilder();
    List<RexNode> fields = Lists.newArrayList();
    List<RelDataTypeField> originFields = input.getRowType().getFieldList();
    for (int i = 0; i < originFields.size(); i++) {
      fields.add(rexBuilder.makeInputRef(originFields.get(i).getType(), i));
    }
    fields.add(OdpsRexUtil.getRandWithSeed(node.getCluster().getTypeFactory(), rexBuilder));
    List<String> fieldNames =
        originFields.stream().map(RelDataTypeField::getName).collect(Collectors.toList());
    fieldNames.add("internal_random_col");
    input = OdpsPhysicalProject.create(
        node,
        fields,
        RexUtil.createStructType(node.getCluster().getTypeFactory(), fields, fieldNames));
    // The random column is always last, so its index is the field-name count minus one.
    shuffleKeys.add(fieldNames.size() - 1);
    RelDistribution dis = OdpsRelDistributions.hash(shuffleKeys);
    // -1 and 0 fill the limit and shuffle-mode parameters, in the same order that copy passes
    // them.
    RelNode sw = OdpsPhysicalStreamlineWrite.create(input, dis, OdpsRelCollations.EMPTY, -1, 0);
    RelNode sr = OdpsPhysicalStreamlineRead.create(sw, dis, OdpsRelCollations.EMPTY, -1, 0);
    List<RexNode> topProject = Lists.newArrayList();
    int nField = fields.size();
    // Skips the last ordinal so the random column is not projected; the assertion checks that the
    // original width is restored.
    for (Ord<RexNode> ord : Ord.zip(fields)) {
      if (ord.getKey() < nField - 1) {
        topProject.add(rexBuilder.makeInputRef(ord.getValue().getType(), ord.getKey()));
      }
    }
    assert topProject.size() == node.getRowType().getFieldCount();
    return OdpsPhysicalProject.create(sr, topProject, node.getRowType());
  }

  /**
   * Despite the name, this builds every combination that takes one element from each bit set in
   * order. Example: [{1, 2}, {5}] gives [[1, 5], [2, 5]]. An empty bit set anywhere gives no
   * results, and an empty input list gives one empty combination.
   */
  public static List<List<Integer>> permutation(List<ImmutableBitSet> inputList) {
    List<List<Integer>> resList = new ArrayList<>();
    List<Integer> onePerm = new ArrayList<>();
    onePerm.addAll(ImmutableIntList.range(0, inputList.size()));
    permutationInt(inputList, resList, 0, onePerm);
    return resList;
  }

  /**
   * onePerm is reused and overwritten at position ind; a copy is stored only when every position
   * is filled.
   */
  private static void permutationInt(List<ImmutableBitSet> inputList,
                                     List<List<Integer>> resList,
                                     int ind,
                                     List<Integer> onePerm) {
    if (ind == inputList.size()) {
      resList.add(ImmutableList.copyOf(onePerm));
      return;
    }
    for (Integer c : inputList.get(ind)) {
      onePerm.set(ind, c);
      permutationInt(inputList, resList, ind + 1, onePerm);
    }
  }

  /**
   * Builds an identity physical project over the node; Lists.transform yields a lazy view of the
   * references.
   */
  public static RelNode createProject(RelNode node) {
    RexBuilder builder = node.getCluster().getRexBuilder();

    List<RexNode> projects = Lists.transform(node.getRowType().getFieldList(),
        field -> builder.makeInputRef(node, field.getIndex()));

    return OdpsPhysicalProject.create(node, projects, node.getRowType());
  }

  /**
   * Unions the distribution key positions with the collation field positions of one trait set.
   */
  public static ImmutableBitSet gatherTraitKeys(RelTraitSet traits) {
    List<Integer> dist = traits.getTrait(RelDistributionTraitDef.INSTANCE).getKeys();
    List<Integer> col = traits.getTrait(RelCollationTraitDef.INSTANCE).getFieldCollations()
        .stream().map(RelFieldCollation::getFieldIndex).collect(Collectors.toList());
    return ImmutableBitSet.builder().addAll(dist).addAll(col).build();
  }

  /**
   * Positions are taken as each input reports them, without shifting, so inputs share position
   * numbers. Example: input 0 hashed on [0] and input 1 sorted on [0, 1] give {0, 1}.
   */
  public static ImmutableBitSet inputTraitKeys(RelNode node) {
    ImmutableBitSet bits = ImmutableBitSet.of();
    for (RelNode i : node.getInputs()) {
      ImmutableBitSet traitColumns = gatherTraitKeys(i.getTraitSet());
      bits = bits.union(traitColumns);
    }
    return bits;
  }

  /**
   * Turns a binary comparison between a reference and a literal into a range boundary. Boundary.of
   * takes the lower bound, the upper bound and their two inclusive flags. When the literal is on
   * the left the operator is reversed, so 5 < $0 is read as $0 > 5 and gives (5, GLOBAL_MAX) with
   * both ends exclusive. A null node returns null, and other operators or operand shapes give
   * null.
   */
  public static Boundary doExtractor(RexNode rexNode) {
    final RexCall call = (RexCall) rexNode;
    if (call == null || call.getOperands().size() != 2) {
      return null;
    }
    final RexNode left = call.getOperands().get(0);
    final RexNode right = call.getOperands().get(1);

    Object literal = null;
    SqlKind op = null;

    if (left instanceof RexInputRef && right instanceof RexLiteral) {
      literal = getJavaLiteral(right);
      op = call.getKind();
    } else if (left instanceof RexLiteral && right instanceof RexInputRef) {
      literal = getJavaLiteral(left);
      op = call.getKind().reverse();
    } else {
      return null;
    }

    switch (op) {
      case EQUALS:
        return Boundary.of(literal, literal, true, true);
      case LESS_THAN:
        return Boundary.of(ClusteredByDesc.GLOBAL_MIN, literal, false, false);
      case GREATER_THAN:
        return Boundary.of(literal, ClusteredByDesc.GLOBAL_MAX, false, false);
      case LESS_THAN_OR_EQUAL:
        return Boundary.of(ClusteredByDesc.GLOBAL_MIN, literal, false, true);
      case GREATER_THAN_OR_EQUAL:
        return Boundary.of(literal, ClusteredByDesc.GLOBAL_MAX, true, false);
    }
    return null;
  }

  /**
   * Copies the planner's services into a new context; the operator-id counter is registered only
   * when a query context exists.
   */
  public static OdpsRelContext getOdpsRelContext(PlannerContext plannerCtx) {
    assert plannerCtx != null;
    OdpsRelContext odpsRelContext = new OdpsRelContext();
    odpsRelContext.registerTypeConversion(plannerCtx.getTypeConversion());
    odpsRelContext.registerLogger(plannerCtx.getLogger());
    odpsRelContext.registerMonitor(plannerCtx.getMonitor());
    odpsRelContext.registerFunctionResolver(plannerCtx.getResolver());
    odpsRelContext.registerDataVersionExceptionManager(plannerCtx.getDataVersionExceptoinManager());

    if (plannerCtx.getQueryContext() != null) {
      odpsRelContext.registerOpIdCounter(plannerCtx.getQueryContext().getOpIdCounter());
    }
    return odpsRelContext;
  }

  /**
   * Rewrites references from one projection of the table to another. Old index i means table
   * column projects[i]; its type comes from dataType, and its new index is that column's position
   * in newProjects. Example: projects [4, 7] and newProjects [7, 2, 4] turn $0 into $2 and $1 into
   * $0.
   */
  public static RexShuttle shuffle(RexBuilder rexBuilder, RelDataType dataType,
                                   final List<Integer> projects,
                                   final List<Integer> newProjects) {
    return new RexShuttle() {
      @Override
      public RexNode visitInputRef(RexInputRef ref) {
        Integer prj = projects.get(ref.getIndex());
        return rexBuilder.makeInputRef(dataType.getFieldList().get(prj).getType(),
                                       newProjects.indexOf(prj));
      }
    };
  }

  /**
   * Maps each input position to the output position that projects it as a plain reference;
   * computed expressions leave their output unmapped. Both sides are sized to the larger of the
   * input width and projection count. Example with 3 inputs: [$2, $0 + 1, $0] maps 2→0 and 0→2.
   */
  public static TargetMapping getMapping(int inputFieldCount,
                                         List<? extends RexNode> projects) {
    int maxField = Math.max(inputFieldCount, projects.size());
    TargetMapping mapping = Mappings.create(MappingType.FUNCTION, maxField, maxField);
    for (Ord<? extends RexNode> exp: Ord.zip(projects)) {
      if (exp.e instanceof RexInputRef) {
        mapping.set(((RexInputRef) exp.e).getIndex(), exp.i);
      }
    }
    return mapping;
  }

  /**
   * A position stays mapped only when every projection list holds the same expression there;
   * disagreeing positions become null and stay unmapped. Each later list must be no longer than
   * the first. Example: [[$0, $1], [$0, $2]] merges to [$0, null] and maps only 0→0.
   */
  public static TargetMapping getExpandMapping(int inputFieldCount,
                                               List<List<RexNode>> projects) {
    assert projects.size() > 0;
    List<RexNode> mergedProjects = new ArrayList<>(projects.get(0));
    for (int i = 1; i < projects.size(); i++) {
      for (int j = 0; j < projects.get(i).size(); j++) {
        if (mergedProjects.get(j) != null && !mergedProjects.get(j).equals(projects.get(i).get(j))) {
          mergedProjects.set(j, null);
        }
      }
    }
    int maxField = Math.max(inputFieldCount, mergedProjects.size());
    TargetMapping mapping = Mappings.create(MappingType.FUNCTION, maxField, maxField);
    for (Ord<? extends RexNode> exp: Ord.zip(mergedProjects)) {
      if (exp.e != null && exp.e instanceof RexInputRef) {
        mapping.set(((RexInputRef) exp.e).getIndex(), exp.i);
      }
    }
    return mapping;
  }

  /**
   * Replaces non-ASCII characters and control characters other than CR, LF and tab with a
   * backslash-u escape of four lower-case hex digits; for example, a character of value 0xe9
   * becomes the escape followed by 00e9. Java chars are UTF-16 units, so a supplementary character
   * becomes two escapes. The builder is created only at the first escape, so unchanged input
   * returns the same string.
   */
  public static String escapeDetail(String detail) {
    if (detail == null) {
      return null;
    }

    StringBuilder buf = null;
    for (int i = 0; i < detail.length(); i++) {
      char c = detail.charAt(i);
      // escape non-ASCII chars and control chars other than \r, \n and \t
      if ((c > 127) || (Character.isISOControl(c) && (c != '\r' && c != '\n' && c != '\t'))) {
        if (buf == null) {
          buf = new StringBuilder(detail.length() + 10);
          buf.append(detail, 0, i);
        }

        buf.append("\\u");

        // 4 digits
        String hex = Integer.toHexString(c);
        for (int j = 0; j < 4 - hex.length(); j++) {
          buf.append('0');
        }

        buf.append(hex);
      } else if (buf != null) {
        buf.append(c);
      }
    }
    return buf == null ? detail : buf.toString();
  }

  /**
   * A table sink uses the bucket count of the partition's storage descriptor. It uses the table's
   * descriptor instead when there is no partition, no partition descriptor, or a non-empty dynamic
   * partition spec. A scan uses its own distribution, and a streamline read uses its input's
   * distribution. Range gives the boundary count, hash gives the bucket number without a
   * positivity check, and any other case gives null.
   */
  public static Integer getExpectedParallelism(RelNode node) {
    Integer expectedParallelism = null;
    RelDistribution dist = null;
    if (node instanceof OdpsPhysicalTableSink) {
      RelOptPartition partition = ((OdpsPhysicalTableSink) node).getPartition();
      StorageDescriptor sd = null;
      if (partition == null || partition.getSd() == null || !partition.getDynamicPartitionSpec().isEmpty()) {
        OdpsRelOptTable table = (OdpsRelOptTable) node.getTable();
        sd = table.getTable().getStorageDescriptor();
      } else {
        sd = partition.getSd();
      }
      if (sd != null && sd.getBucketCount() > 0) {
        expectedParallelism = sd.getBucketCount();
      }
    } else if (node instanceof OdpsPhysicalTableScan) {
      dist = node.getTraitSet().getTrait(RelDistributionTraitDef.INSTANCE);
    } else if (node instanceof OdpsPhysicalStreamlineRead) {
      dist = ((OdpsPhysicalStreamlineRead) node).getInput().getTraitSet()
              .getTrait(RelDistributionTraitDef.INSTANCE);
    }
    if (dist != null) {
      if (dist.getType() == RelDistribution.Type.RANGE_DISTRIBUTED) {
        RelRangeDistribution rangeDist = (RelRangeDistribution) dist;
        if (rangeDist.getBoundaryList() != null &&
                !rangeDist.getBoundaryList().isEmpty()) {
          expectedParallelism = rangeDist.getBoundaryList().size();
        }
      } else if (dist.getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
        RelHashDistribution hashDist = (RelHashDistribution) dist;
          expectedParallelism = hashDist.getBucketNum();
      }
    }
    return expectedParallelism;
  }

  public static boolean isBuiltinFunction(RexCall call) {
    SqlOperator op = call.getOperator();
    final OdpsSqlFunction function = OdpsSqlFunction.copy(op);
    return function.isBuiltin();
  }

  /**
   * Re-keys and rewrites predicates from the table's current projection to newProjects, keeping
   * order through a LinkedHashMap. Example: with table projects [4, 7] and newProjects [7, 4], key
   * 0 (column 4) becomes key 1. A key column missing from newProjects, or any exception while
   * rewriting, makes the whole result null. A null or empty map also gives null.
   */
  public static Map<Integer, RexNode> transform(Map<Integer, RexNode> orgSortedPred,
                                                RexBuilder rexBuilder, OdpsRelOptTable table,
                                                List<Integer> newProjects) {
    Map<Integer, RexNode> sortedPred = null;
    if (orgSortedPred != null && !orgSortedPred.isEmpty()) {
      sortedPred = new LinkedHashMap<>();
      for (Entry<Integer, RexNode> entry : orgSortedPred.entrySet()) {
        RexNode rexNode = entry.getValue();
        RexNode newRexNode;
        int key;
        try {
          newRexNode = rexNode.accept(
                  shuffle(rexBuilder, table.getTableRowType(),
                          table.getProjects(), newProjects));
          key = newProjects
                  .indexOf(table.getProjects().get(entry.getKey()));
          if (key == -1) {
            return null;
          }
        } catch (Exception e) {
          return null;
        }
        sortedPred.put(key, newRexNode);
      }
    }
    return sortedPred;
  }

  /**
   * Only a descriptor with buckets is transformed, and an exception gives null; a null descriptor
   * or one without buckets is returned unchanged.
   */
  public static ClusteredByDesc transform(ClusteredByDesc orgClusteredByDesc,
                                          Map<Integer, Integer> map) {
    if (orgClusteredByDesc != null && orgClusteredByDesc.getBuckets() != null
            && !orgClusteredByDesc.getBuckets().isEmpty()) {
      try {
        return orgClusteredByDesc.transform(map);
      } catch (Exception e) {
        return null;
      }
    }
    return orgClusteredByDesc;
  }

  /**
   * Each set's members are joined by '=' and sets are separated by commas, so [{1, 4}, {2}] gives
   * "1=4,2".
   */
  public static String equivalentBitSetToString(List<ImmutableBitSet> bitSets) {
    StringBuilder sb = new StringBuilder();
    int i = 0;
    for (ImmutableBitSet bitSet: bitSets) {
      if (i != 0) {
        sb.append(",");
      }

      for (Ord<Integer> ord: Ord.zip(bitSet)) {
        if (ord.i == 0) {
          sb.append(ord.getValue());
        } else {
          sb.append("=").append(ord.getValue());
        }
      }
      i++;
    }

    return sb.toString();
  }

  public static RelOptPartition convertRelOptPartition(Partition p, OdpsRelOptTable table) {
    // The four optional partition arguments are passed as null.
    return OdpsRelOptPartition.create(
            table.getTable().getPartitionEntity(p), null, null, null, null, table.getCanonizer());
  }

  public static List<RelOptPartition> convertRelOptPartitions(OdpsRelOptTable table,
                                                              List<Partition> partitions) {
    List<RelOptPartition> ret = Lists.newArrayList();
    for (Partition p : partitions) {
      ret.add(convertRelOptPartition(p, table));
    }

    return ret;
  }

  /**
   * Rebuilds supported physical nodes on another cluster, copying inputs first. Nodes already on
   * the target cluster are returned as they are. Only the scan is given the cluster directly; the
   * others are created over their copied inputs. Expressions and trait objects are reused rather
   * than rebuilt, and any other node type throws.
   */
  public static RelNode copy(RelOptCluster cluster, RelNode relNode) {
    if (relNode == null) {
      return null;
    } else if (cluster == relNode.getCluster()) {
      return relNode;
    }

    if (relNode instanceof OdpsPhysicalAdhocSink) {
      OdpsPhysicalAdhocSink sink = (OdpsPhysicalAdhocSink) relNode;
      RelNode newInput = copy(cluster, sink.getInput());
      return OdpsPhysicalAdhocSink.create(sink.getTraitSet(),newInput,sink.getFields(),
          sink.getSeq());
    } else if (relNode instanceof OdpsPhysicalProject) {
      OdpsPhysicalProject project = (OdpsPhysicalProject) relNode;
      RelNode newInput = copy(cluster, project.getInput());
      return OdpsPhysicalProject.create(newInput, project.getProjects(), project.getRowType());
    } else if (relNode instanceof OdpsPhysicalHashAggregate) {
      OdpsPhysicalHashAggregate agg = (OdpsPhysicalHashAggregate) relNode;
      RelNode newInput = copy(cluster, agg.getInput());
      return OdpsPhysicalHashAggregate.create(newInput,
                                              agg.getGroupSet(),
                                              agg.getGroupSets(),
                                              agg.indicator,
                                              agg.getAggCallList(),
                                              agg.phase,
                                              agg.method);
    } else if (relNode instanceof OdpsPhysicalStreamlineRead) {
      OdpsPhysicalStreamlineRead sr = (OdpsPhysicalStreamlineRead) relNode;
      RelNode newInput = copy(cluster, sr.getInput());
      return OdpsPhysicalStreamlineRead.create(newInput,
                                               sr.getRelDistribution(),
                                               sr.getRelCollation(),
                                               sr.getLimit(),
                                               sr.getShuffleMode());
    } else if (relNode instanceof OdpsPhysicalStreamlineWrite) {
      OdpsPhysicalStreamlineWrite sw = (OdpsPhysicalStreamlineWrite) relNode;
      RelNode newInput = copy(cluster, sw.getInput());
      return OdpsPhysicalStreamlineWrite.create(newInput,
                                                sw.getDistribution(),
                                                sw.getCollation(),
                                                sw.getLimit(),
                                                sw.getShuffleMode());
    } else if (relNode instanceof OdpsPhysicalMergeJoin) {
      OdpsPhysicalMergeJoin join = (OdpsPhysicalMergeJoin) relNode;
      List<RelNode> newInputs = new ArrayList<>();
      for (RelNode input: join.getInputs()) {
        newInputs.add(copy(cluster, input));
      }
      return OdpsPhysicalMergeJoin.create(join.getTraitSet(), join.getLeftMostParentJoinKeys(),
                                          join.getJoinItems(), newInputs, join.getRowType(), join.orders);
    } else if (relNode instanceof OdpsPhysicalFilter) {
      OdpsPhysicalFilter filter = (OdpsPhysicalFilter) relNode;
      RelNode newInput = copy(cluster, filter.getInput());
      return OdpsPhysicalFilter.create(newInput, filter.getCondition());
    } else if (relNode instanceof OdpsPhysicalTableScan) {
      OdpsPhysicalTableScan scan = (OdpsPhysicalTableScan) relNode;
      return OdpsPhysicalTableScan.create(cluster, scan.getTable());
    } else {
      throw new RuntimeException("Copy fail, unknown type [" + relNode.toString()
                                 + "] on cluster " + cluster.toString());
    }
  }

  /**
   * Returns cumulative end offsets of the inputs: widths 3, 2 and 4 give [3, 5, 9]. Input i starts
   * at entry i - 1, or at 0 for the first input.
   */
  public static List<Integer> getOffsets(RelNode node) {
    List<Integer> shifts = Lists.newArrayList();

    int shift = 0;
    for (RelNode input : node.getInputs()) {
      shift += input.getRowType().getFieldCount();
      shifts.add(shift);
    }

    return shifts;
  }

  public static boolean isStruct(RexCall call) {
    return call.getOperator().getName().equals("STRUCT");
  }

  /**
   * Takes the larger of bytes per split size and rows per split row count, rounds it up, and
   * clamps it between 1 and the configured maximum. Example with defaults of 256 MB, 3,000,000
   * rows and a maximum of 4000: 10,000,000 rows of 100 bytes give 1e9 / 268435456 ≈ 3.73 and 3.33,
   * so the result is 4.
   */
  public static int guessParallelism(RelNode node) {
    final OptimizerConfig config =
            OdpsRelContext.getInstance(node.getCluster()).getConfig();

    final OdpsRelMetadataQuery mq = OdpsRelMetadataQuery.instance();
    double totalRowCount = 0;
    double totalSize = 0;

    for (RelNode input : node.getInputs()) {
      double rowCount = mq.getRowCount(input);
      totalRowCount += rowCount;
      totalSize += rowCount * mq.getAverageRowSize(input);
    }
    final double splitSizeMb = config.getInteger("odps.optimizer.estimate.split.size", 256);
    final double splitRows = config.getInteger("odps.optimizer.estimate.split.rows", 3000000);

    int parallelism = (int) Math.ceil(Math
                                              .max(totalSize / (splitSizeMb * 1024 * 1024),
                                                   totalRowCount / splitRows));
    if (parallelism <= 0) {
      parallelism = 1;
    }

    return Math.min(parallelism,
                    config.getInteger("odps.optimizer.estimate.max.parallelism", 4000));
  }

  /**
   * The collation is compared by reference with OdpsRelCollations.EMPTY, so another empty
   * collation object does not count; fetch must be a literal.
   */
  public static boolean isLimit(Sort sort) {
    return sort != null &&
        sort.collation == OdpsRelCollations.EMPTY &&
        sort.fetch instanceof RexLiteral;
  }

  /**
   * Like the OdpsMultiJoin overload, but it adds each item's parent rather than its position.
   * Example: [INNER parent 1, LEFT parent 2, RIGHT parent 3] gives [0, 1], then LEFT adds nothing,
   * then RIGHT resets to [3]. The trailing assertion runs only for LEFT, FULL and inner semi
   * items, and checks that each parent equals its position plus one.
   */
  public static List<Integer> getDeliverTraitInput(List<OdpsJoinItem> joinItems) {
    List<Integer> deliverTraitInputs = new ArrayList<>();
    deliverTraitInputs.add(0);

    for (Ord<OdpsJoinItem> ord : Ord.zip(joinItems)) {
      OdpsJoinItem item = ord.e;

      if (item.getJoinType() == JoinRelType.RIGHT) {
        deliverTraitInputs.clear();
        deliverTraitInputs.add(item.getParent());
        continue;
      }

      if (item.getJoinType() == JoinRelType.FULL) {
        deliverTraitInputs.clear();
      } else {
        assert item.getJoinType() == JoinRelType.INNER || item.getJoinType() == JoinRelType.LEFT;

        if (item.getJoinType() == JoinRelType.INNER) {
          if (item.getSemiJoinType() == null) {
            deliverTraitInputs.add(item.getParent());
            continue;
          }
        }
      }

      assert item.getParent() == ord.i + 1;
    }

    return deliverTraitInputs;
  }

  /**
   * For key position i, collects the column at position i in every input's key list into one set
   * of equal columns. A new set merges into the first existing set it overlaps, otherwise it is
   * appended. Example: [[0, 1], [3, 4]] gives {0, 3} and {1, 4}, while [[0, 0], [3, 5]] gives {0,
   * 3} then {0, 3, 5}. The key count comes from the first list, shorter lists are skipped where
   * they run out, and a single input gives an empty list.
   */
  public static List<ImmutableBitSet> buildEquivalentBitSets(List<List<Integer>> allInputKeys) {
    List<ImmutableBitSet> bitSetList = new ArrayList<>();
    if (allInputKeys.size() > 1) {
      int keyNum = allInputKeys.get(0).size();
      for (int i = 0; i < keyNum; i++) {
        ImmutableBitSet tmp = ImmutableBitSet.of();
        int nInput = allInputKeys.size();
        for (int j = 0; j < nInput; j++) {
          List<Integer> keys = allInputKeys.get(j);
          if (i < keys.size()) {
            tmp = tmp.set(keys.get(i));
          }
        }

        int nth = 0;
        for (ImmutableBitSet b : bitSetList) {
          if (b.intersect(tmp).isEmpty()) {
            nth++;
          } else {
            break;
          }
        }

        if (nth < bitSetList.size()) {
          bitSetList.set(nth, bitSetList.get(nth).union(tmp));
        } else {
          bitSetList.add(tmp);
        }
      }
    }

    return bitSetList;
  }

  public static boolean broadcasted(RelNode input) {
    RelTraitSet t = input.getTraitSet();
    RelDistribution distribution = t.getTrait(RelDistributionTraitDef.INSTANCE);
    return distribution.getType() == RelDistribution.Type.BROADCAST_DISTRIBUTED;
  }

  /**
   * True when every input except prime is broadcast, so a single input always qualifies.
   */
  public static boolean isBroadcastHashJoin(List<RelNode> inputs, int prime) {
    for (int i = 0; i < inputs.size(); i++) {
      if (i != prime && !broadcasted(inputs.get(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Builds the output traits of a multi-input join from the prime input. When nothing delivers
   * traits, only the NONE convention is returned. A broadcast hash join shifts the prime's
   * distribution by its offset. Otherwise the prime's join keys are mapped to output positions and
   * the distribution and collation are moved with them. Equal-key sets are attached when the
   * config enables equivalent shuffle.
   */
  public static RelTraitSet getDeliveredTrait(int prime, List<RexNode> leftMostParentSortKeys,
                                              List<OdpsJoinItem> joinItems,
                                              List<RelNode> inputs,
                                              boolean buildCollationEquivalence) {
    RelOptCluster cluster = inputs.get(0).getCluster();
    RelTraitSet traitSet = cluster.traitSetOf(Convention.NONE);

    List<Integer> deliverTraitInputs = getDeliverTraitInput(joinItems);
    if (deliverTraitInputs.isEmpty()) {
      return traitSet;
    }

    // The broadcast shortcut applies only when the prime input is itself one of the delivering
    // inputs.
    if (isBroadcastHashJoin(inputs, prime) && deliverTraitInputs.contains(prime)) {
      RelDistribution primeDistribution = inputs.get(prime).getTraitSet()
              .getTrait(RelDistributionTraitDef.INSTANCE);
      RelDistribution deliveredDistribution;

      // The shift adds the widths of all earlier inputs, and each prime distribution key k maps to
      // k + shift.
      if (prime != 0) {
        int shift = 0;
        for (int i = 0; i < inputs.size(); i++) {
          if (i == prime) {
            break;
          }
          shift += inputs.get(i).getRowType().getFieldCount();
        }
        int primeInputFieldCount = inputs.get(prime).getRowType().getFieldCount();
        Map<Integer, Integer> map = Maps.newHashMap();
        for (Integer key : primeDistribution.getKeys()) {
          map.put(key, key + shift);
        }
        TargetMapping mapping = Mappings.target(
                map::get,
                primeInputFieldCount,
                primeInputFieldCount + shift);
        deliveredDistribution = primeDistribution.apply(mapping);
      } else {
        deliveredDistribution = primeDistribution;
      }
      // This path builds the result from the cluster's default trait set and sets only
      // distribution and convention; the collation is not set.
      return cluster.traitSet().replace(deliveredDistribution).replace(OdpsRel.CONVENTION);
    }

    // 计算每个输入生成key的列
    List<Integer> outputShiftSizes = new ArrayList<>();
    List<Integer> inputShiftSizes = Lists.newArrayList();

    List<List<RexNode>> joinKeys = new ArrayList<>();
    List<List<Integer>> deliverableKeys = new ArrayList<>();
    int inputShift = 0;
    int outputShift = 0;
    // Input offsets count every input, while output offsets skip inputs of semi-join items, whose
    // columns are not output. Example: widths 3, 2 and 4 with input 1 semi give input offsets [0,
    // 3, 5] and output offsets [0, 3, 3].
    for (Ord<RelNode> ord : Ord.zip(inputs)) {
      RelNode input = ord.getValue();
      inputShiftSizes.add(inputShift);
      outputShiftSizes.add(outputShift);

      if (ord.getKey() == 0) {
        joinKeys.add(leftMostParentSortKeys);
      } else {
        joinKeys.add(joinItems.get(ord.getKey() - 1).getJoinKeys());
      }

      // Keys of a delivering, non-broadcast input are shifted from input to output positions when
      // the two offsets differ. In the example above, key $6 of input 2 becomes $4.
      if (deliverTraitInputs.contains(ord.i) && !broadcasted(input)) {
        List<RexNode> keys = joinKeys.get(joinKeys.size() - 1);
        if (ord.i > 0 && inputShiftSizes.get(ord.i) !=
                outputShiftSizes.get(ord.i)) {
          keys = Lists.newArrayList(RexUtil.shift(
                  keys,
                  outputShiftSizes.get(ord.i) - (inputShiftSizes.get(ord.i))));
        }
        deliverableKeys.add(convertRexInputRefToKeys(keys));
      }

      inputShift += input.getRowType().getFieldCount();
      if (ord.getKey() > 0 && joinItems
              .get(ord.getKey() - 1).getSemiJoinType() != null) {
        continue;
      }

      outputShift += input.getRowType().getFieldCount();
    }

    // Maps each prime key column from its local position to its output position: local = key −
    // input offset, and output = local + output offset.
    Map<Integer, Integer> map = new HashMap<>();
    joinKeys.get(prime)
            .stream()
            .filter((rex) -> rex instanceof RexInputRef)
            .forEach((rex) -> {
              int idx = ((RexInputRef) rex).getIndex();
              map.put(
                      idx - inputShiftSizes.get(prime),
                      idx - inputShiftSizes.get(prime) +
                        outputShiftSizes.get(prime));
            });

    TargetMapping mapping = Mappings.target(
            map::get,
            inputShift, inputShift);
    RelTraitSet inputTrait = inputs.get(prime).getTraitSet();
    RelDistribution inputDistribution =
            inputTrait.getTrait(RelDistributionTraitDef.INSTANCE);
    RelCollation inputCollation = inputTrait.getTrait(RelCollationTraitDef.INSTANCE);
    // The prime's whole collation is shifted by its output offset, keeping every field.
    RelCollation deliveredCollation = OdpsRelCollations
            .shift(inputCollation, outputShiftSizes.get(prime));

    RelDistribution deliveredDistribution = inputDistribution.apply(mapping);
    OptimizerConfig config = OdpsRelContext.getInstance(inputs.get(0).getCluster()).getConfig();
    List<ImmutableBitSet> bitSetList = ImmutableList.of();
    List<ImmutableBitSet> collationEquivalentBitSets = ImmutableList.of();
    if (config.enableEquivalentShuffle()) {
      bitSetList = buildEquivalentBitSets(deliverableKeys);
    }

    // For each delivered collation field, records the equal-key set containing its position, or an
    // empty set, so the list has one entry per collation field.
    if (config.enableEquivalentShuffle() && buildCollationEquivalence) {
      collationEquivalentBitSets = Lists.newArrayList();
      if (!bitSetList.isEmpty()) {
        for (RelFieldCollation f : deliveredCollation.getFieldCollations()) {
          ImmutableBitSet bitSets = ImmutableBitSet.of();
          for (ImmutableBitSet b : bitSetList) {
            if (b.indexOf(f.getFieldIndex()) != -1) {
              bitSets = b;
              break;
            }
          }
          collationEquivalentBitSets.add(bitSets);
        }
        assert collationEquivalentBitSets.size() == deliveredCollation
                .getFieldCollations().size();
      }
    }

    RelCollation collation = OdpsRelCollations.of(OdpsRelFieldCollation.convert(deliveredCollation.getFieldCollations()),
            collationEquivalentBitSets);

    // Hash and range distributions are rebuilt with the equal-key sets and the collation. Any
    // other type leaves the trait set without a distribution or collation and asserts that it has
    // no keys.
    switch (deliveredDistribution.getType()) {
      case HASH_DISTRIBUTED:
        RelHashDistribution hashDistribution =
                (RelHashDistribution) deliveredDistribution;
        traitSet = traitSet.replace(
                OdpsRelDistributions.hash(hashDistribution.getKeys(),
                        hashDistribution.getBucketNum(),
                        hashDistribution.isJoinHasher(),
                        ImmutableList.copyOf(bitSetList),
                        hashDistribution.getHasher())).replace(collation);
        break;
      case RANGE_DISTRIBUTED:
        final RelRangeDistribution rangeDistribution = (RelRangeDistribution) deliveredDistribution;
        traitSet = traitSet.replace(OdpsRelDistributions.
                range(rangeDistribution.getCollation(),
                        rangeDistribution.getBoundaryList(), ImmutableList.copyOf(bitSetList))).replace(collation);
        break;
      case SINGLETON:
        traitSet = traitSet.replace(OdpsRelDistributions.SINGLETON).replace(collation);
        break;
        default:
          assert deliveredDistribution.getKeys().isEmpty();
    }

        return traitSet;
}

  /**
   * Builds a statistics router only when the plan under the sink is just projects of plain
   * references over scans that read no qualified partitions. Every target column must then come
   * from one non-memory table. The router maps target column names to source column names and is
   * returned marshalled; any other plan gives null. Validators match the exact class, so
   * subclasses of these nodes fail.
   */
  public static String getStatRouter(OdpsPhysicalTableSink node) {
    // A one-element array lets the anonymous visitor clear the flag.
    boolean[] isNaive = new boolean[] { true };
    new RelVisitor() {
      Map<Class<? extends RelNode>, Function<RelNode, Boolean>> validators =
          ImmutableMap.<Class<? extends RelNode>, Function<RelNode, Boolean>>builder()
              .put(OdpsPhysicalTableSink.class, relNode -> true)
              .put(OdpsPhysicalTableScan.class, relNode -> {
                // input must not read any qualified partition
                OdpsPhysicalTableScan scan = (OdpsPhysicalTableScan) relNode;
                OdpsRelOptTable odpsRelOptTable = (OdpsRelOptTable) scan.getTable();
                List<RelOptPartition> parts = odpsRelOptTable.getQualifiedPartitions();
                if (parts != null && !parts.isEmpty()) {
                  return false;
                }

                return true;
              })
              .put(OdpsPhysicalProject.class, relNode -> {
                OdpsPhysicalProject project = (OdpsPhysicalProject) relNode;
                // input RexNode must came from input's column directly
                for (RexNode rexNode : project.getChildExps()) {
                  if (!(rexNode instanceof RexInputRef)) {
                    return false;
                  }
                }

                return true;
              }).build();

      @Override
      public void visit(RelNode node, int ordinal, RelNode parent) {
        Function<RelNode, Boolean> validator =
                    validators.getOrDefault(node.getClass(), relNode -> false);
        if (!validator.apply(node)) {
          isNaive[0] = false;
          // Children of a failing node are not visited, since one failure is enough.
          return;
        }

        super.visit(node, ordinal, parent);
      }
    }.go(node);

    if (isNaive[0]) {
      // build stat router
      String projectName = null;
      String tableName = null;
      Map<String, String> colMapping = new HashMap<>();
      RelMetadataQuery mq = OdpsRelMetadataQuery.instance();
      List<String> tarCols = ((OdpsRelOptTable) node.getTable()).getTable().getFieldNames();
      for (int i = 0; i < tarCols.size(); i++) {
        // The column origin from metadata is assumed non-null for each target column.
        RelColumnOrigin ori = mq.getColumnOrigin(node.getInput(), i);
        OdpsTable oriTable = ((OdpsRelOptTable) ori.getOriginTable()).getTable();
        if (oriTable.isMemory()) {
          // input is value scan
          return null;
        }

        // The first column fixes the project and table; any column from another table ends with
        // null.
        if (projectName == null) {
          projectName = oriTable.getProject();
          tableName = oriTable.getName();
        } else {
          if (!projectName.equals(oriTable.getProject()) ||
              !tableName.equals(oriTable.getName())) {
            return null;
          }
        }

        colMapping
            .put(tarCols.get(i), oriTable.getFieldNames().get(ori.getOriginColumnOrdinal()));
      }

      // A table without fields leaves the mapping empty, which gives null.
      if (!colMapping.isEmpty()) {
        MetaServiceStatRouter router = new MetaServiceStatRouter();
        router.setProjectName(projectName);
        router.setTableName(tableName);
        router.setColMappings(colMapping);
        return MetaMarshaller.marshallStatRouter(router);
      }
    }

    return null;
  }

  public static boolean isDeterministic(RexNode e) {
    return e.accept(DETERMINISTIC_FUNCTION_CHECKER);
  }

  /**
   * Whether the two lists are equal, ignoring order.
   */
  public static boolean keysEqual(List<Integer> list1, List<Integer> list2) {
    // Compares sorted copies, so order is ignored but repeats count: [2, 1] equals [1, 2], while
    // [1, 1, 2] differs from [1, 2, 2].
    List<Integer> orderedList1 = ImmutableIntList.copyOf(
        Ordering.natural().sortedCopy(list1));
    List<Integer> orderedList2 = ImmutableIntList.copyOf(
        Ordering.natural().sortedCopy(list2));
    return orderedList1.equals(orderedList2);
  }

  /**
   * Identify the potential broadcast side.
   *
   * The key entries rule is:
   * <UL>
   *   <li>l INNER r;     l|r</li>
   *   <li>l LEFT r;      l</li>
   *   <li>l RIGHT r;     r</li>
   *   <li>l INNER r SEMI R;  l|r</li>
   *   <li>l FULL R;      none</li>
   * </UL>
   */
  public static ImmutableBitSet applicableBroadcastPrimes(OdpsMultiJoin join) {
    // Marks disallowed inputs, then flips the marks to get the allowed ones. LEFT and inner semi
    // items at position i disallow inputs i + 1 onward; RIGHT disallows inputs 0..i. Example with
    // 3 inputs and items [LEFT, INNER]: inputs 1 and 2 are disallowed, so the result is {0}.
    int n = join.inputs.size();
    BitSet primeDisallowed = new BitSet(n);

    for (int i = 0; i < join.getJoinItems().size(); i++) {
      OdpsJoinItem item = join.getJoinItems().get(i);
      JoinRelType t = item.getJoinType();

      switch (t) {
        case INNER:
          if (item.getSemiJoinType() != null) {
            // right is not allowed
            primeDisallowed.set(i + 1, n, true);
          }
          break;
        case LEFT:
          primeDisallowed.set(i + 1, n, true);
          break;
        case RIGHT:
          primeDisallowed.set(0, i + 1, true);
          break;
        case FULL:
          // no broadcast side allowed
          return ImmutableBitSet.of();
        default:
          break;
      }
    }
    primeDisallowed.flip(0, n);
    return ImmutableBitSet.of().union(primeDisallowed);
  }

  public static int getMappingTargetOpt(TargetMapping mapping, int source) {
    // A source beyond the mapping's range gives -1 instead of reaching getTargetOpt.
    return mapping.getSourceCount() > source
        ? mapping.getTargetOpt(source)
        : -1;
  }

  public static String printRelTree(RelNode root) {
    return RelOptUtil.dumpPlan("", root, false, SqlExplainLevel.EXPPLAN_ATTRIBUTES);
  }

  /**
   * Compares estimated bytes, average row size times row count, with the configured threshold;
   * missing estimates give false.
   */
  public static boolean singletonApplicable(RelNode n) {
    RelMetadataQuery mq = OdpsRelMetadataQuery.instance();
    Double size = mq.getAverageRowSize(n);
    Double rowCount = mq.getRowCount(n);
    OptimizerConfig config = OdpsRelContext.getInstance(n.getCluster()).getConfig();
    return size != null && rowCount != null &&
           size * rowCount < config.getSingletonThreshold();
  }

  public static RelNode createProject(RelNode child, List<? extends RexNode> exprs,
                                      List<String> fieldNames, boolean optimize) {
      // Builds the project through the logical relation builder so it uses this planner's node
      // types.
      return RelOptUtil.createProject(child, exprs, fieldNames, optimize,
                                      OdpsRelFactories.LOGICAL_BUILDER.create(child.getCluster(), null));
  }

  public static RelNode createProject(RelNode child,
                                      List<Pair<RexNode, String>> projectList,
                                      boolean optimize) {
    return RelOptUtil.createProject(child, Pair.left(projectList), Pair.right(projectList), optimize,
                                    OdpsRelFactories.LOGICAL_BUILDER.create(child.getCluster(), null));
  }

  /**
   * Hashes an expression's shape while ignoring literal values, so a > 5 and a > 7 share a
   * signature. Operands are XOR-ed, so operand order does not matter and repeated operands cancel:
   * $0 = $1 and $1 = $0 match.
   */
  public static int denoisedSignature(RexNode node) {
      return node.accept(CONSTANT_DENOISER);
  }

  // The parallelism is transitive when the distribution does not fix one (-1).
  public static boolean isParallelismTransitive(RelDistribution distribution) {
    return OdpsRelDistributions.getParallelism(distribution) == -1;
  }
  /**
   * External and memory tables, and tables with a storage-handler property, give false; a table
   * without a storage descriptor gives true. Otherwise the location must start with the scheme
   * tested below, and each of input format, output format and serde library must be the CFile or
   * ORC class. The three are checked separately, so CFile input with ORC output passes.
   */
  public static boolean isCFileOrOrcOnPangu(OdpsTable table) {
    if (table.isExternal() || table.isMemory()) {
      return false;
    }

    if (table.getProperties() != null &&
        table.getProperties().get("storage_handler") != null) {
      return false;
    }

    StorageDescriptor sd = table.getStorageDescriptor();
    if (sd == null) {
      return true;
    }

    if (sd.getLocation() != null &&
        sd.getLocation().startsWith("pangu://")) {
      if (!"com.aliyun.alsario.serde.CFileInputFormat".equals(sd.getInputFormat())) {
        if (!ORC_INPUT_FORMAT.equals(sd.getInputFormat())) {
          return false;
        }
      }

      if (!"com.aliyun.alsario.serde.CFileOutputFormat".equals(sd.getOutputFormat())) {
        if (!ORC_OUTPUT_FORMAT.equals(sd.getOutputFormat())) {
          return false;
        }
      }

      SerDeInfo serdeInfo = sd.getSerDeInfo();
      if (serdeInfo == null) {
        return false;
      }

      if (!"com.aliyun.alsario.serde.CFileSerDe".equals(serdeInfo.getSerializationLib())) {
        if (!ORC_SERIALIZATION_LIB.equals(serdeInfo.getSerializationLib())) {
          return false;
        }
      }

      return true;
    }

    return false;
  }

  /**
   * Keeps the fields whose index has a target under the mapping, with names, types and order
   * unchanged; a null type gives null.
   */
  public static RelDataType refTransformOfRowRelDataType(RelDataType type,
                                                         Mappings.TargetMapping mapping,
                                                         RelDataTypeFactory typeFactory) {
    // using mapping to transform "refs" in rowType
    if (type == null) {
      return null;
    }

    RelDataTypeFactory.FieldInfoBuilder typeBuilder = typeFactory.builder();
    for (RelDataTypeField f : type.getFieldList()) {
      int target = mapping.getTargetOpt(f.getIndex());
      if (target >= 0) {
        typeBuilder.add(f.getName(), f.getType());
      }
    }
    return typeBuilder.build();
  }

  private static UserDefineJoinInfo refTransformOfUserDefineJoinInfo(UserDefineJoinInfo userDefineJoinInfo,
                                                                     Mappings.TargetMapping mapping,
                                                                     RelDataTypeFactory typeFactory) {
    // Each collation must map fully through applyStrict; a null result for a non-null collation
    // throws instead of losing sort fields.
    RelCollation leftCollation = userDefineJoinInfo.getLeftCollation();
    RelCollation newLeftCollation =
        leftCollation == null ? null : RelTraitSetUtil.applyStrict(leftCollation, mapping);
    if (leftCollation != null && newLeftCollation == null) {
      throw new RuntimeException("Unexpected transform of the userDefineJoinInfo's left collation.");
    }
    RelCollation rightCollation = userDefineJoinInfo.getRightCollation();
    RelCollation newRightCollation =
        rightCollation == null ? null : RelTraitSetUtil.applyStrict(rightCollation, mapping);
    if (rightCollation != null && newRightCollation == null) {
      throw new RuntimeException("Unexpected transform of the userDefineJoinInfo's right collation.");
    }
    RelDataType newLeftParamRowType = refTransformOfRowRelDataType(
        userDefineJoinInfo.getLeftParamRowType(), mapping, typeFactory);
    RelDataType newRightParamRowType = refTransformOfRowRelDataType(
        userDefineJoinInfo.getRightParamRowType(), mapping, typeFactory);

    // Every parameter and expression list is permuted through one shuttle built from the mapping,
    // and null lists stay null; the class name, resources, properties and flags are copied over.
    RexVisitor<RexNode> visitor = RexPermuteInputsShuttle.of(mapping);
    List<RexNode> newLeftParam = userDefineJoinInfo.getLeftParam() == null ? null :
        userDefineJoinInfo.getLeftParam()
            .stream()
            .map(p -> OdpsRexUtil.apply(visitor, p))
            .collect(toList());
    List<RexNode> newRightParam = userDefineJoinInfo.getRightParam() == null ? null :
        userDefineJoinInfo.getRightParam()
            .stream()
            .map(p -> OdpsRexUtil.apply(visitor, p))
            .collect(toList());

    RelDataType newLeftRowType =
        refTransformOfRowRelDataType(userDefineJoinInfo.getLeftRowType(), mapping, typeFactory);
    RelDataType newRightRowtype =
        refTransformOfRowRelDataType(userDefineJoinInfo.getRightRowType(), mapping, typeFactory);

    List<RexNode> newLeftRexNode = userDefineJoinInfo.getLeftRexNode() == null ? null :
        userDefineJoinInfo.getLeftRexNode()
            .stream()
            .map(i -> OdpsRexUtil.apply(visitor, i))
            .collect(toList());
    List<RexNode> newRightRexNode = userDefineJoinInfo.getRightRexNode() == null ? null :
        userDefineJoinInfo.getRightRexNode()
            .stream()
            .map(i -> OdpsRexUtil.apply(visitor, i))
            .collect(toList());

    return UserDefineJoinInfo.create(userDefineJoinInfo.getClassName(),
                                     userDefineJoinInfo.getUserResources(),
                                     userDefineJoinInfo.getProperties(),
                                     userDefineJoinInfo.hasMapJoinHint(),
                                     userDefineJoinInfo.isLeftDrive(),
                                     userDefineJoinInfo.isSchemaFromSelf(),
                                     newLeftCollation,
                                     newRightCollation,
                                     newLeftParamRowType,
                                     newRightParamRowType,
                                     newLeftParam,
                                     newRightParam,
                                     newLeftRowType,
                                     newRightRowtype,
                                     newLeftRexNode,
                                     newRightRexNode);
  }

  /**
   * Rebuilds a join item with every expression renumbered through the mapping; parent, join type
   * and semi-join type are kept, and null lists stay null.
   */
  public static OdpsJoinItem refTransform(OdpsJoinItem joinItem,
                                          Mappings.TargetMapping mapping,
                                          RelDataTypeFactory typeFactory) {
    RexVisitor<RexNode> visitor = RexPermuteInputsShuttle.of(mapping);
    RexNode condition = OdpsRexUtil.apply(visitor, joinItem.getCondition());
    List<EqualExprs> equalExprs =
            joinItem.getEqualExprs() == null ? null : joinItem.getEqualExprs().stream()
                    .map(e -> EqualExprs.of(
                            OdpsRexUtil.apply(visitor, e.getLeftReference()),
                            OdpsRexUtil.apply(visitor, e.getRightReference()),
                            e.isComparingNulls()))
                    .collect(toList());
    List<RexNode> leftFilter = joinItem.getLeftFilter() == null ? null : joinItem.getLeftFilter().stream()
            .map(f -> OdpsRexUtil.apply(visitor, f))
            .collect(toList());
    List<RexNode> rightFilter = joinItem.getRightFilter() == null ? null : joinItem.getRightFilter().stream()
            .map(f -> OdpsRexUtil.apply(visitor, f))
            .collect(toList());
    List<RexNode> nonEqualExprs = joinItem.getNonEqualExprs() == null ? null : joinItem.getNonEqualExprs().stream()
            .map(e -> OdpsRexUtil.apply(visitor, e))
            .collect(toList());
    List<RexNode> joinKeys = joinItem.getJoinKeys() == null ? null : joinItem.getJoinKeys().stream()
            .map(k -> OdpsRexUtil.apply(visitor, k))
            .collect(toList());
    UserDefineJoinInfo newUserDefineJoinInfo =
        joinItem.getUserDefineJoinInfo() == null ? null : refTransformOfUserDefineJoinInfo(
            joinItem.getUserDefineJoinInfo(),
            mapping,
            typeFactory);

    return new OdpsJoinItem(joinItem.getParent(),
                            joinItem.getJoinType(),
                            condition,
                            equalExprs,
                            leftFilter,
                            rightFilter,
                            nonEqualExprs,
                            joinKeys,
                            joinItem.getSemiJoinType(),
                            newUserDefineJoinInfo);
  }

  public static void inferNullable(Join join,
                                   boolean leftInput,
                                   ImmutableBitSet keys,
                                   List<RexNode> inferredPredicates) {
    // Anti semi-joins are skipped; any other semi-join must be the planner's logical semi-join.
    if (join instanceof SemiJoin) {
      assert join instanceof LogicalOdpsSemiJoin;
      if (((LogicalOdpsSemiJoin) join).getSemiJoinType() == OdpsSemiJoinType.ANTILEFT) {
        return;
      }
    }
    RelDataType inputRowType;
    int offset;
    // Left keys are used for INNER or RIGHT joins, and right keys for INNER or LEFT joins, where
    // the right fields start after the system and left fields. Keys are join-row positions: with 3
    // left fields, position 4 reads the type of right field 1.
    if (leftInput && (join.getJoinType() == JoinRelType.INNER
                      || join.getJoinType() == JoinRelType.RIGHT)) {
      inputRowType = join.getLeft().getRowType();
      offset = 0;
    } else if (!leftInput && (join.getJoinType() == JoinRelType.INNER
                              || join.getJoinType() == JoinRelType.LEFT)) {
      inputRowType = join.getRight().getRowType();
      offset =
          join.getSystemFieldList().size() + join.getLeft().getRowType().getFieldCount();
    } else {
      // side not elligible
      return;
    }

    RexBuilder builder = join.getCluster().getRexBuilder();
    for (int i : keys) {
      RelDataType type = inputRowType.getFieldList().get(i - offset).getType();
      RexNode n = builder
          .makeCall(OdpsSqlStdOperatorTable.ISNOTNULL, builder.makeInputRef(type, i));
      inferredPredicates.add(n);
    }
  }

  /**
   * Finds conjuncts that equate a left field with a right field, directly or through one cast, and
   * ORs their positions into the given sets. Example with no system fields, 3 left and 2 right
   * fields: $1 = CAST($4) adds 1 to leftKeys and 4 to rightKeys. Right positions stay in join-row
   * numbering, and either set may be null to skip it.
   */
  public static void inferKeys(
      int nSysFields,
      int nFieldsLeft,
      int nFieldsRight,
      RexNode joinCondition,
      BitSet leftKeys,
      BitSet rightKeys) {
    ImmutableBitSet leftFieldsBitSet =
        ImmutableBitSet.range(nSysFields, nSysFields + nFieldsLeft);
    ImmutableBitSet rightFieldsBitSet =
        ImmutableBitSet.range(nSysFields + nFieldsLeft,
                              nSysFields + nFieldsLeft + nFieldsRight);

    Set<String> equalityPredicates = Sets.newHashSet();
    // Passing a null equivalence map makes EquivalenceFinder only collect predicate strings.
    EquivalenceFinder eF = new EquivalenceFinder(nSysFields + nFieldsLeft, null, equalityPredicates);

    List<RexNode> exprs = RelOptUtil.conjunctions(joinCondition);
    exprs.stream().forEach(i -> i.accept(eF));
    for (RexNode e : exprs) {
      // Predicates are matched by their string form, so textually identical conjuncts are all
      // counted.
      if (equalityPredicates.contains(e.toString())) {
        RelOptUtil.InputFinder inputFinder = new RelOptUtil.InputFinder();
        e.accept(inputFinder);
        ImmutableBitSet b = inputFinder.inputBitSet.build();
        if (leftKeys != null) {
          leftKeys.or(b.intersect(leftFieldsBitSet).toBitSet());
        }

        if (rightKeys != null) {
          rightKeys.or(b.intersect(rightFieldsBitSet).toBitSet());
        }
      }
    }
  }

  /**
   * Collects the equality predicates that compare a left field with a right field
   * (optionally through a cast), and records the equivalence of the two fields when
   * no cast is involved and an equivalence map is given.
   */
  public static class EquivalenceFinder extends RexVisitorImpl<Void> {
    final int leftFieldCount;
    final SortedMap<Integer, BitSet> equivalence;
    final Set<String> equalityPredicates;

    public EquivalenceFinder(int leftFieldCount,
                             SortedMap<Integer, BitSet> equivalence,
                             Set<String> equalityPredicates) {
      super(true);
      this.leftFieldCount = leftFieldCount;
      this.equivalence = equivalence;
      this.equalityPredicates = equalityPredicates;
    }

    /**
     * Both positions must already have a BitSet in the map, since get is used without a null
     * check.
     */
    private void equivalent(int p1, int p2) {
      if (equivalence != null) {
        BitSet b = equivalence.get(p1);
        b.set(p2);
        b = equivalence.get(p2);
        b.set(p1);
      }
    }

    @Override
    public Void visitCall(RexCall call) {
      switch (call.getOperator().getKind()) {
        case EQUALS:
          final RexNode operand0 = call.getOperands().get(0);
          final RexNode operand1 = call.getOperands().get(1);
          int pos0;
          int pos1;
          boolean hasCast = false;
          // A call operand counts only when it is a cast directly over a reference; any other
          // call, or a cast of a non-reference, gives -1.
          if (operand0 instanceof RexCall) {
            RexCall call0 = (RexCall) operand0;
            if (OdpsSqlStdOperatorTable.isCastRexCall(call0)) {
              hasCast = true;
              pos0 = pos(call0.getOperands().get(0));
            } else {
              pos0 = -1;
            }
          } else {
            pos0 = pos(operand0);
          }

          if (operand1 instanceof RexCall) {
            RexCall call1 = (RexCall) operand1;
            if (OdpsSqlStdOperatorTable.isCastRexCall(call1)) {
              hasCast = true;
              pos1 = pos(call1.getOperands().get(0));
            } else {
              pos1 = -1;
            }
          } else {
            pos1 = pos(operand1);
          }

          if (pos0 != -1 && pos1 != -1) {
            if ((pos0 < leftFieldCount && pos1 >= leftFieldCount)
                || (pos1 < leftFieldCount && pos0 >= leftFieldCount)) {
              // Equalities through a cast are recorded as predicates but not as equivalences,
              // because the cast values may differ from the raw columns.
              if (!hasCast) {
                equivalent(pos0, pos1);
              }
              equalityPredicates.add(call.toString());
            }
          }
          break;
        default:
          break;
      }
      return null;
    }

    private int pos(RexNode expr) {
      if (expr instanceof RexInputRef) {
        return ((RexInputRef) expr).getIndex();
      }
      return -1;
    }
  }

  /**
   * Records every parent edge of a plan DAG. addParent runs before the visited check, so a node
   * shared by A and B gets parents [A, B] while its subtree is walked once. The ordinal and parent
   * arguments of visit are unused for recursion.
   */
  public static class RelNode2ParentMapping extends RelVisitor {
    public Map<RelNode, List<RelNode>> parentMap = Maps.newHashMap();
    public Set<RelNode> visitedSet = Sets.newHashSet();

    /**
     * A null parent, as passed for the root, is ignored; a parent using the node twice is recorded
     * twice.
     */
    public void addParent(RelNode node, RelNode parent) {
      if (parent == null) {
        return;
      }

      List<RelNode> parents = parentMap.get(node);
      if (parents == null) {
        parents = Lists.newArrayList();
        parentMap.put(node, parents);
      }
      parents.add(parent);
    }

    public void removeNode(RelNode node) {
      parentMap.remove(node);
    }

    /**
     * Removes one occurrence of the parent; an unknown node is ignored, but a known node without
     * that parent throws.
     */
    public void removeParent(RelNode node, RelNode parent) {
      if (parent == null) {
        return;
      }

      List<RelNode> parents = parentMap.get(node);
      if (parents == null) {
        return;
      }

      if (!parents.remove(parent)) {
        throw new RuntimeException("Node(" + node + ")'s parents do NOT contain " + parent);
      }
    }

    public void visit(
        RelNode node,
        int ordinal,
        RelNode parent) {
      if (visitedSet.contains(node)) {
        return;
      }

      for (int i = 0; i < node.getInputs().size(); i++) {
        addParent(node.getInput(i), node);
        visit(node.getInput(i), i, node);
      }

      // A node is marked visited only after its inputs, so every input edge is recorded the first
      // time it is reached.
      visitedSet.add(node);
    }

    public List<RelNode> getParents(RelNode node) {
      return parentMap.get(node);
    }

    /**
     * The maps are updated before the plan; indexOf finds the first use only, so if oldInput
     * appears twice only that slot is replaced. A null node does nothing.
     */
    public void replaceInput(RelNode node, RelNode oldInput, RelNode newInput) {
      if (node != null) {
        addParent(newInput, node);
        removeParent(oldInput, node);
        node.replaceInput(node.getInputs().indexOf(oldInput), newInput);
        if (LOG.isDebugEnabled()) {
          LOG.debug(String.format(
              "Replace the node(%s)'s old input(%s) with new input(%s)",
              node.toString(),
              oldInput.toString(),
              newInput.toString()));
        }
      }
    }

    /**
     * Each root goes through RelVisitor.go, and the roots it returns are collected in order.
     */
    public List<RelNode> go(List<RelNode> roots) {
      List<RelNode> newRoots = Lists.newArrayList();

      for (RelNode root : roots) {
        newRoots.add(go(root));
      }

      return newRoots;
    }
  }

  public static class PartialOrder {
    /**
     * Returns positions into one group's key list that give a sort order honouring that group's
     * known column order.
     */
    public static List<Integer> order(List<List<Integer>> keys, List<List<Integer>> partialOrder) {
      PartialOrderCalculator builder = new PartialOrderCalculator(keys, partialOrder);
      return builder.order();
    }

    private static class PartialOrderCalculator {
      private List<List<Integer>> keys;
      private List<List<Integer>> partialOrder;

      private PartialOrderCalculator(List<List<Integer>> keys, List<List<Integer>> partialOrder) {
        this.keys = keys;
        this.partialOrder = partialOrder;
        // keys and partialOrder must have the same length.
        assert keys.size() == partialOrder.size();
        if (!keys.isEmpty()) {
          for (Ord<List<Integer>> ord : Ord.zip(keys)) {
            // each partial order holds the same, non-empty set of columns as its keys
            assert ord.e.containsAll(partialOrder.get(ord.i))
                && partialOrder.get(ord.i).containsAll(ord.e)
                && !partialOrder.get(ord.i).isEmpty() && !ord.e.isEmpty();
          }
        }
      }

      // index of a group whose partial order covers all its keys, or -1
      private int uniqueKey() {
        for (Ord<List<Integer>> ord : Ord.zip(partialOrder)) {
          // A group qualifies when its partial order has as many distinct columns as the group has
          // keys; the first such group wins.
          if (ImmutableBitSet.of(ord.e).cardinality() == keys.get(ord.i).size()) {
            return ord.i;
          }
        }
        return -1;
      }

      private int getMostCollationGroup() {
        int collationCount = 0;
        int group = -1;
        for (Ord<List<Integer>> ord : Ord.zip(partialOrder)) {
          int size = ord.getValue().size();
          // Strictly greater keeps the first group when sizes tie.
          if (size > collationCount) {
            collationCount = size;
            group = ord.getKey();
          }
        }
        return group;
      }

      public List<Integer> order() {
        if (keys.isEmpty()) {
          return ImmutableList.of();
        }

        // Example: keys [[5, 3]] with partial order [[3, 5]] give positions [1, 0].
        int uniqueGroup = uniqueKey();
        if (uniqueGroup != -1) {
          ImmutableList.Builder<Integer> orders = ImmutableList.builder();
          List<Integer> candidateKeys = keys.get(uniqueGroup);
          for (Integer oneKey : partialOrder.get(uniqueGroup)) {
            int idx = candidateKeys.indexOf(oneKey);
            assert idx != -1;
            orders.add(idx);
          }
          return orders.build();
        }

        // sorted columns of the largest group first, then the remaining key positions
        int mostCollationGroup = getMostCollationGroup();
        // Example: keys [5, 3, 5] with partial order [3, 5] have 2 distinct columns for 3 keys, so
        // they fall here. Column 3 is at position 1 and column 5 at position 0 (indexOf finds the
        // first), and position 2 is appended, giving [1, 0, 2].
        List<Integer> candidateKeys = keys.get(mostCollationGroup);
        ImmutableList.Builder<Integer> orders = ImmutableList.builder();
        Set<Integer> sortColumnSet = Sets.newHashSet();
        for (Integer sortColumn : partialOrder.get(mostCollationGroup)) {
          int idx = candidateKeys.indexOf(sortColumn);
          orders.add(idx);
          sortColumnSet.add(idx);
        }

        for (int i = 0; i < candidateKeys.size(); i++) {
          if (!sortColumnSet.contains(i)) {
            orders.add(i);
          }
        }

        ImmutableList<Integer> result = orders.build();
        assert result.size() == candidateKeys.size();
        return result;
      }
    }
  }

  /**
   * True only when the visited node is an equality between a reference and a literal in either
   * order, or is a bare reference or literal. Operands are not visited, so AND(a = 1, b = 2) gives
   * false.
   */
  public static class FieldLiteralEquivalenceChecker extends RexVisitorImpl<Boolean> {
    private FieldLiteralEquivalenceChecker() {
      super(true);
    }

    @Override public Boolean visitCall(RexCall call) {
      if (call.getKind() == SqlKind.EQUALS) {
        RexNode right = call.getOperands().get(1);
        RexNode left = call.getOperands().get(0);

        return (right instanceof RexInputRef && left instanceof RexLiteral)
            || (left instanceof RexInputRef && right instanceof RexLiteral);
      }
      return false;
    }

    @Override
    public Boolean visitInputRef(RexInputRef inputRef) {
      return true;
    }

    @Override
    public Boolean visitLiteral(RexLiteral literal) {
      return true;
    }
  }

  /**
   * True when every reference in the tree is in the bit set; an operand returning null, as
   * unhandled node kinds do by default, counts as false.
   */
  public static class RefInputPredRexNodeChecker extends RexVisitorImpl<Boolean> {
    private ImmutableBitSet refInputBitSet;

    public RefInputPredRexNodeChecker(ImmutableBitSet refInputBitSet) {
      super(true);
      this.refInputBitSet = refInputBitSet;
    }

    @Override
    public Boolean visitInputRef(RexInputRef inputRef) {
      return refInputBitSet.get(inputRef.getIndex());
    }

    @Override
    public Boolean visitLiteral(RexLiteral literal) {
      return true;
    }

    @Override
    public Boolean visitCall(RexCall call) {
      for (RexNode operand : call.getOperands()) {
        Boolean result = operand.accept(this);
        if (result == null || !result) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Checks an expression written over a project's output. It is false when the expression reads a
   * project column computed by a call, or uses a function that is neither builtin nor
   * deterministic. The &= evaluates every operand without stopping early.
   */
  public static class RefNoRexCallOfProjectChecker extends RexVisitorImpl<Boolean> {
    Project project;

    public RefNoRexCallOfProjectChecker(Project project) {
      super(true);
      this.project = project;
    }

    @Override
    public Boolean visitCall(RexCall call) {
      final OdpsSqlFunction f = OdpsSqlFunction.copy(call.getOperator());
      if (!f.isBuiltin() && !f.isDeterministic()) {
        return false;
      }

      boolean result = true;
      for (RexNode operand : call.operands) {
        result &= operand.accept(this);
      }

      return result;
    }

    @Override
    public Boolean visitInputRef(RexInputRef inputRef) {
      RexNode rexNode = project.getProjects().get(inputRef.getIndex());
      if (rexNode instanceof RexCall) {
        return false;
      }
      return true;
    }

    @Override
    public Boolean visitLiteral(RexLiteral literal) {
      return true;
    }
  }

  /**
   * True when every call in the tree is builtin; all operands are evaluated even after a false
   * result.
   */
  public static class BuiltinUdfChecker extends RexVisitorImpl<Boolean> {
    private BuiltinUdfChecker() {
      super(true);
    }

    @Override
    public Boolean visitCall(RexCall call) {
        final OdpsSqlFunction f = OdpsSqlFunction.copy(call.getOperator());
        if (!f.isBuiltin()) {
          return false;
        }

        boolean result = true;
        for (RexNode operand : call.operands) {
          result &= operand.accept(this);
        }

        return result;
    }

    @Override
    public Boolean visitInputRef(RexInputRef inputRef) {
      return true;
    }

    @Override
    public Boolean visitLiteral(RexLiteral literal) {
      return true;
    }
  }

  /**
   * A call passes if it is builtin or deterministic; only a non-builtin, non-deterministic call
   * fails.
   */
  public static class BuiltinFunctionAndDeterministicFunctionChecker extends RexVisitorImpl<Boolean> {
    private BuiltinFunctionAndDeterministicFunctionChecker() {
      super(true);
    }

    @Override
    public Boolean visitCall(RexCall call) {
      final OdpsSqlFunction f = OdpsSqlFunction.copy(call.getOperator());
      if (!f.isBuiltin()) {
        if (!f.isDeterministic()) {
          return false;
        }
      }

      boolean result = true;
      for (RexNode operand : call.operands) {
        result &= operand.accept(this);
      }

      return result;
    }

    @Override
    public Boolean visitInputRef(RexInputRef inputRef) {
      return true;
    }

    @Override
    public Boolean visitLiteral(RexLiteral literal) {
      return true;
    }
  }

  /**
   * True when every call in the tree is deterministic, whether builtin or not.
   */
  public static class DeterministicFunctionChecker extends RexVisitorImpl<Boolean> {
    private DeterministicFunctionChecker() {
      super(true);
    }

    @Override
    public Boolean visitCall(RexCall call) {
      final OdpsSqlFunction f = OdpsSqlFunction.copy(call.getOperator());
      if (!f.isDeterministic()) {
        return false;
      }

      boolean result = true;
      for (RexNode operand : call.operands) {
        result &= operand.accept(this);
      }

      return result;
    }

    @Override
    public Boolean visitInputRef(RexInputRef inputRef) {
      return true;
    }

    @Override
    public Boolean visitLiteral(RexLiteral literal) {
      return true;
    }
  }

  /**
   * Accepts an expression only when every reference falls inside ppdColumns; the first failing
   * operand result is returned at once.
   */
  public static class PushdownPredRexNodeChecker extends RexVisitorImpl<Boolean> {
    private final ImmutableBitSet ppdColumns;

    public PushdownPredRexNodeChecker(ImmutableBitSet ppdColumns) {
      super(true);
      this.ppdColumns = ppdColumns;
      assert ppdColumns != null;
    }

    @Override
    public Boolean visitLiteral(RexLiteral literal) {
      return true;
    }

    @Override
    public Boolean visitInputRef(RexInputRef inputRef) {
      return ppdColumns.get(inputRef.getIndex());
    }

    @Override
    public Boolean visitCall(RexCall call) {
      // With this feature flag resolved, any non-deterministic call is also rejected.
      if (Feature.ODPS_47043.isResolved()) {
        final OdpsSqlFunction f = OdpsSqlFunction.copy(call.getOperator());
        if (!f.isDeterministic()) {
          return false;
        }
      }

      for (RexNode operand : call.operands) {
        Boolean oResult = operand.accept(this);
        if (!oResult.booleanValue()) {
          return oResult;
        }
      }

      return true;
    }
  }

  /**
   * The component limit comes from the config; a negative limit turns the check off. currentCount
   * is instance state reset by extract, so one instance must not run two extractions at once.
   */
  public static class InterestedPredExtractor {
    private final RelOptCluster cluster;
    private boolean aggressiveMode;
    private int maxComponentCount;

    InterestedPredExtractor(RelOptCluster cluster, boolean aggressiveMode) {
      int maxComponentCount = OdpsRelContext.getInstance(cluster).getConfig().getRexNodeComponentLimit();
      this.cluster = cluster;
      this.maxComponentCount = maxComponentCount;
      this.aggressiveMode = aggressiveMode;
    }

    int currentCount;

    /**
     * Extracts the interested part of rexNode. When the number of generated components
     * exceeds the limit, nothing is extracted and the whole rexNode is returned as the rest.
     * @return Pair: left is the interested expression of the rexNode, right is the rest,
     * null if rexNode can be covered by the interested part
     */
    public Pair<RexNode, RexNode> extract(RexNode rexNode, RexVisitor<Boolean> checker) {
        // The overflow signal is caught here, so partial results are discarded and the whole
        // expression is returned as rest.
        try {
            currentCount = 0;
            return extractInterestedPredInternal(rexNode, checker);
        } catch (OverflowError e) {
          // overflow, we simply return and not push
          return Pair.of(null, rexNode);
        }
    }

    public int getComponentCount() {
      return currentCount;
    }

    /**
     * Splits a node into an interested part accepted by the checker and a rest; the two ANDed
     * together must imply the original. NOT is pushed to the leaves first. Each part added to a
     * list counts toward the component limit.
     */
    public Pair<RexNode, RexNode> extractInterestedPredInternal(RexNode rexNode, RexVisitor<Boolean> checker) {
      final RexBuilder rexBuilder = cluster.getRexBuilder();
      rexNode = moveNotExprToLeaf(rexNode, false);
      RexNode interested = null;
      RexNode rest = rexNode;
      List<RexNode> interestList = Lists.newArrayList();
      List<RexNode> restList = Lists.newArrayList();

      switch (rexNode.getKind()) {
        case AND:
          for (RexNode children : ((RexCall) rexNode).getOperands()) {
            final Pair<RexNode, RexNode> op = extractInterestedPredInternal(children, checker);
            if (op.getKey() != null) {
              incrementAndCheck();
              interestList.add(op.getKey());
              if (op.getValue() != null) {
                incrementAndCheck();
                restList.add(op.getValue());
              }
            } else {
              incrementAndCheck();
              restList.add(children);
            }
          }
          // If no conjunct has an interested part, interested stays null and rest stays the
          // NOT-normalized node.
          if (!interestList.isEmpty()) {
            incrementAndCheck();
            interested = RexUtil.composeConjunction(rexBuilder, interestList, false);
            rest = restList.isEmpty() ? null : RexUtil.composeConjunction(rexBuilder, restList, false);
          }
          break;
        case OR: {
          // pullFactors can turn (x AND y) OR (x AND z) into x AND (y OR z), which is no longer an
          // OR, so it is handled as an AND.
          final RexNode commonFactor = RexUtil.pullFactors(rexBuilder, rexNode);
          if (!commonFactor.isA(SqlKind.OR)) {
            return extractInterestedPredInternal(commonFactor, checker);
          }

          for (RexNode children : ((RexCall) rexNode).getOperands()) {
            Pair<RexNode, RexNode> op = extractInterestedPredInternal(children, checker);
            if (op.getKey() == null) {
              // A branch with nothing interested means the interested parts cannot imply the
              // disjunction, so the whole node becomes rest.
              return Pair.of(null, rexNode);
            }

            interestList.add(op.getKey());
            // A fully interested branch gets a TRUE placeholder so restList stays aligned with
            // interestList by position.
            if (op.getValue() == null || op.getValue().isAlwaysTrue()) {
              restList.add(rexBuilder.makeLiteral(true));
            } else {
              restList.add(op.getValue());
            }
          }

          int notTrueRestList = 0;
          for (RexNode r : restList) {
            if (!r.isAlwaysTrue()) {
              notTrueRestList++;
            }
          }
          // every branch is fully interested
          if (notTrueRestList == 0) {
            return Pair.of(rexNode, null);
          }

          // too many branches: keep the whole expression as the rest, otherwise the rest
          // could grow as large as the cross product of all branches
          if (restList.size() > 8) {
            rest = rexNode;
          } else {
            // Example with two branches (a1 AND r1) OR (a2 AND r2), where the a parts are
            // interested: interested is a1 OR a2. The rest is (r1 OR r2) AND (a1 OR r2) AND (r1 OR
            // a2).
            rest = composeRest(rexBuilder, interestList, restList);
          }

          // we need to keep the rest part
          // rest equals inputObj, meaning it is of no more restriction
          if (!RexUtil.eq(rest, rexNode) || aggressiveMode) {
            interested = RexUtil.composeDisjunction(rexBuilder, interestList, false);
          }

          break;
        }
        case NOT:
          // A NOT still here wraps a leaf; it is interested only when that leaf is fully
          // interested with no rest.
          RexNode child = ((RexCall)rexNode).getOperands().get(0);
          final Pair<RexNode, RexNode> op = extractInterestedPredInternal(child, checker);
          if (op.getKey() != null && op.getValue() == null) {
            interested = rexNode;
            rest = null;
          }
          break;
        default:
          // A leaf is taken whole or not at all, as the checker decides.
          if (rexNode.accept(checker)) {
            interested = rexNode;
            rest = null;
          }
      }

      // TRUE parts are turned into null so callers see them as absent.
      if (interested != null && interested.isAlwaysTrue()) {
        interested = null;
      }

      if (rest != null && rest.isAlwaysTrue()) {
        rest = null;
      }

      return Pair.of(interested, rest);
    }

    /**
     * Pushes NOT down to the leaves, negating AND/OR by De Morgan's laws on the way.
     */
    public RexNode moveNotExprToLeaf(RexNode rexNode, boolean reverse) {
      final RexBuilder rexBuilder = cluster.getRexBuilder();
      // Unlike removeNotExprForJoinEqualExprs, this composes AND and OR with nullOnEmpty false in
      // both modes, and negates leaves through this class's negate.
      switch (rexNode.getKind()) {
        case AND: {
          final List<RexNode> exprs = Lists.newArrayList();
          ((RexCall) rexNode).getOperands().forEach(op -> exprs.add(moveNotExprToLeaf(op, reverse)));
          if (reverse) {
            return RexUtil.composeDisjunction(rexBuilder, exprs, false);
          }

          return RexUtil.composeConjunction(rexBuilder, exprs, false);
        }
        case OR: {
          final List<RexNode> exprs = Lists.newArrayList();
          ((RexCall) rexNode).getOperands().forEach(op -> exprs.add(moveNotExprToLeaf(op, reverse)));
          if (reverse) {
            return RexUtil.composeConjunction(rexBuilder, exprs, false);
          }

          return RexUtil.composeDisjunction(rexBuilder, exprs, false);
        }
        case NOT: {
          final RexNode child = ((RexCall) rexNode).getOperands().get(0);
          if (reverse) {
            return moveNotExprToLeaf(child, false);
          }

          return moveNotExprToLeaf(child, true);
        }
        default: {
          // Comparisons are flipped to the opposite operator; other calls and non-calls are
          // wrapped in NOT, so NOT(a < 1) becomes a >= 1.
          if (reverse) {
            if (rexNode instanceof RexCall) {
              RexNode negate = OdpsRelOptUtils.negate(rexBuilder, (RexCall) rexNode);
              return negate == null ? RexUtil.notFn(rexBuilder).apply(rexNode) : negate;
            }

            return RexUtil.notFn(rexBuilder).apply(rexNode);
          }

          return rexNode;
        }
      }
    }

    // For every non-zero mask, OR together the rest part of the branches whose bit is set
    // and the interested part of the others; the rest is the AND of all these components.
    private RexNode composeRest(RexBuilder builder, List<RexNode> interestList, List<RexNode> restList) {
      // Builds 2^n − 1 components of n pieces each, so 8 branches make 255 × 8 = 2040 counted
      // pieces; this growth is why the caller caps branches at 8 and the counter exists. Bit i of
      // the mask picks branch i's rest, otherwise its interested part.
      if (restList.isEmpty()) {
        return null;
      }

      // The mask is one long, so at most 64 branches fit.
      assert restList.size() <= 64;

      long word = (long) Math.pow(2, interestList.size()) - 1;
      List<RexNode> components = Lists.newArrayList();
      for (; word > 0; --word) {
        BitSet b = BitSet.valueOf(new long[]{word});
        final List<RexNode> exprs = Lists.newArrayList();
        for (int i = 0; i < restList.size(); i ++) {
          final RexNode n = b.get(i) ? restList.get(i) : interestList.get(i);
          exprs.add(n);
          incrementAndCheck();
        }
        // simplifyOrs runs per component, so TRUE placeholders from fully interested branches can
        // reduce a component to TRUE.
        RexSimplify simplifier =
            new OdpsRexSimplify(builder, RelOptPredicateList.EMPTY, false, cluster.getPlanner().getExecutor());
        components.add(simplifier.simplifyOrs(exprs));
      }

      incrementAndCheck();
      return OdpsRexUtil.composeConjunction(builder, components, false);
    }

    private void incrementAndCheck() {
      // Pre-increment means the check fails on the piece that takes the count past the limit.
      if (maxComponentCount >= 0 && ++currentCount > maxComponentCount) {
        throw OverflowError.INSTANCE;
      }
    }

    /**
     * Calcite's ControlFlowException skips stack capture, so one shared instance can be thrown
     * cheaply for control flow.
     */
    private static class OverflowError extends ControlFlowException {
      protected static final OverflowError INSTANCE = new OverflowError();
    }
  }

  /**
   * Swaps references to join keys for their equal partner on the other side. Example with left
   * keys [0], right keys [1] and leftCount 3: left-to-right turns $0 into $4, and right-to-left
   * turns $4 into $0. References that are not keys, or already on the target side, stay unchanged;
   * the original type is kept, and a repeated key uses its first pair.
   */
  private static class ApplyEquivalentOnJoinReplacer extends RexShuttle {
    private RexBuilder rexBuilder;
    private final JoinInfo joinInfo;
    private boolean leftToRight;
    private int leftCount;
    public ApplyEquivalentOnJoinReplacer(RexBuilder rexBuilder, JoinInfo info, int leftCount, boolean leftToRight) {
      this.rexBuilder = rexBuilder;
      joinInfo = info;
      this.leftToRight = leftToRight;
      this.leftCount = leftCount;
    }

    @Override
    public RexNode visitInputRef(RexInputRef inputRef) {
      int index;
      if (leftToRight) {
        if (inputRef.getIndex() >= leftCount) {
          return inputRef;
        }

        index = joinInfo.leftKeys.indexOf(inputRef.getIndex());
      } else {
        if (inputRef.getIndex() < leftCount) {
          return inputRef;
        }

        index = joinInfo.rightKeys.indexOf(inputRef.getIndex() - leftCount);
      }

      if (index == -1) {
        return inputRef;
      }

      if (leftToRight){
        return rexBuilder.makeInputRef(inputRef.getType(),
                                       joinInfo.rightKeys.get(index) + leftCount);
      } else {
        return rexBuilder.makeInputRef(inputRef.getType(), joinInfo.leftKeys.get(index));
      }
    }
  }

  /**
   * Enumerates the same combinations as permutation but calls the predicate for each instead of
   * storing them. The list passed is live and overwritten afterwards, so a predicate that keeps it
   * must copy it; predicate results are ignored.
   */
  public static class PermutationPredicate {
    private List<ImmutableBitSet> sourceList;
    private List<Integer> curPerm;
    private int length = -1;

    PermutationPredicate(List<ImmutableBitSet> sourceList) {
      this.sourceList = sourceList;
      length = sourceList.size();
      curPerm = new ArrayList<>();
      curPerm.addAll(ImmutableIntList.range(0, sourceList.size()));
    }

    public static void apply(List<ImmutableBitSet> sourceList,
                             Predicate<List<Integer>> predicate) {
      new PermutationPredicate(sourceList).apply(0, predicate);
    }

    private void apply(int ind, Predicate<List<Integer>> predicate) {
      if (ind == length) {
        predicate.apply(curPerm);
        return;
      }
      for (Integer c : sourceList.get(ind)) {
        curPerm.set(ind, c);
        apply(ind + 1, predicate);
      }
    }
  }

  /**
   * A shuttle used only for traversal; super.visitCall visits operands, so nested calls also add
   * their CPU cycle estimates.
   */
  private static class CpuCyclesAggregator extends RexShuttle {
    double aggCpuCycles = 0;

    @Override
    public RexNode visitCall(RexCall call) {
      final SqlOperator op = call.getOperator();
      OdpsSqlFunction f = OdpsSqlFunction.copy(op);

      aggCpuCycles += f.averageCPUCycles();

      return super.visitCall(call);
    }
  }

  private enum InputRefSrc {
    LEFT,
    RIGHT,
    BOTH,
    NONE
  }

  /**
   * A deep visitor that adds each reference it meets to the given collection; a set container
   * drops repeats and a list keeps them.
   */
  private static class InputRefFinder extends RexVisitorImpl<Void> {
    private final Collection<RexInputRef> inputRefContainer;

    public InputRefFinder(Collection<RexInputRef> inputRefContainer) {
      super(true);
      if (inputRefContainer == null) {
        throw new RuntimeException("Please instantiate the container.");
      }

      this.inputRefContainer = inputRefContainer;
    }

    @Override
    public Void visitInputRef(RexInputRef inputRef) {
      inputRefContainer.add(inputRef);
      return null;
    }
  }

  /**
   * Holds the four parts of a split join condition; the lists are stored as given, not copied.
   */
  public static class JoinConditionSplitRes {
    List<EqualExprs> equalExprs;
    List<RexNode> leftFilters;
    List<RexNode> rightFilters;
    List<RexNode> nonEqualExprs;

    public JoinConditionSplitRes(List<EqualExprs> equalExprs, List<RexNode> leftFilters,
                                 List<RexNode> rightFilters, List<RexNode> nonEqualExprs) {
      this.equalExprs = equalExprs;
      this.leftFilters = leftFilters;
      this.rightFilters = rightFilters;
      this.nonEqualExprs = nonEqualExprs;
    }

    public static JoinConditionSplitRes of(List<EqualExprs> equalExprs, List<RexNode> leftFilters,
                                           List<RexNode> rightFilters, List<RexNode> nonEqualExprs) {
      return new JoinConditionSplitRes(equalExprs, leftFilters, rightFilters, nonEqualExprs);
    }

    public List<EqualExprs> getEqualExprs() {
      return equalExprs;
    }

    public List<RexNode> getLeftFilter() {
      return leftFilters;
    }

    public List<RexNode> getRightFilter() {
      return rightFilters;
    }

    public List<RexNode> getNonEqualExprs() {
      return nonEqualExprs;
    }

    /**
     * Concatenates the parts of all results in order into new lists.
     */
    public static JoinConditionSplitRes merge(List<JoinConditionSplitRes> resolvedConditions) {
      List<EqualExprs> equalExprs = Lists.newArrayList();
      List<RexNode> leftFilters = Lists.newArrayList();
      List<RexNode> rightFilters = Lists.newArrayList();
      List<RexNode> nonEqualExprs = Lists.newArrayList();

      for (JoinConditionSplitRes resolvedCondition : resolvedConditions) {
        equalExprs.addAll(resolvedCondition.getEqualExprs());
        leftFilters.addAll(resolvedCondition.getLeftFilter());
        rightFilters.addAll(resolvedCondition.getRightFilter());
        nonEqualExprs.addAll(resolvedCondition.getNonEqualExprs());
      }

      return of(equalExprs, leftFilters, rightFilters, nonEqualExprs);
    }

    /**
     * Left join keys are the left operands of the equalities, in the same order as
     * getRightJoinKeys, so the two lists pair up by position.
     */
    public List<RexNode> getLeftJoinKeys() {
      List<RexNode> leftJoinKeys = Lists.newArrayList();
      for (EqualExprs exprs : equalExprs) {
        leftJoinKeys.add(exprs.getLeftReference());
      }
      return leftJoinKeys;
    }

    public List<RexNode> getRightJoinKeys() {
      List<RexNode> rightJoinKeys = Lists.newArrayList();
      for (EqualExprs exprs : equalExprs) {
        rightJoinKeys.add(exprs.getRightReference());
      }
      return rightJoinKeys;
    }

    /**
     * Applies the shuttle to every part and returns a new holder; the comparing-nulls flag of each
     * equality is kept.
     */
    public JoinConditionSplitRes accept(RexVisitor<RexNode> shuttle) {
      List<EqualExprs> newEqualExprs = Lists.newArrayList();

      List<RexNode> newLeftFilters = Lists.newArrayList();
      List<RexNode> newRightFilters = Lists.newArrayList();
      List<RexNode> newNonEqualExprs = Lists.newArrayList();

      for (EqualExprs exprs : equalExprs) {
        EqualExprs newExprs = EqualExprs.of(exprs.getLeftReference().accept(shuttle),
                                            exprs.getRightReference().accept(shuttle),
                                            exprs.isComparingNulls());
        newEqualExprs.add(newExprs);
      }

      for (RexNode leftFilter : leftFilters) {
        newLeftFilters.add(leftFilter.accept(shuttle));
      }

      for (RexNode rightFilter : rightFilters) {
        newRightFilters.add(rightFilter.accept(shuttle));
      }

      for (RexNode nonEqual : nonEqualExprs) {
        newNonEqualExprs.add(nonEqual.accept(shuttle));
      }

      return new JoinConditionSplitRes(newEqualExprs,
                                       newLeftFilters,
                                       newRightFilters,
                                       newNonEqualExprs);
    }

    /**
     * Swaps each equality's operands and exchanges the two filter lists; the returned holder
     * shares the filter and non-equal lists with this one.
     */
    public JoinConditionSplitRes swapLeftRight() {
      List<EqualExprs> newEqualExprsList = Lists.newArrayList();
      for (EqualExprs exprs : equalExprs) {
        newEqualExprsList.add(EqualExprs.of(exprs.getRightReference(),
                                            exprs.getLeftReference(),
                                            exprs.isComparingNulls()));
      }

      List<RexNode> newLeftFilters = rightFilters;
      List<RexNode> newRightFilters = leftFilters;
      return of(newEqualExprsList, newLeftFilters, newRightFilters, nonEqualExprs);
    }
  }

  private static class ConstantDenoiser extends RexVisitorImpl<Integer> {
    /**
     * Every literal hashes to this one fixed mark, which is what makes the signature ignore
     * literal values.
     */
    public static final int CONSTANT_MARK = "####".hashCode();
    private ConstantDenoiser() {
      super(true);
    }

    public Integer visitCall(RexCall call) {
      int hashcode = call.getOperator().getName().hashCode();
      for (RexNode operand : call.getOperands()) {
        hashcode ^= operand.accept(this);
      }
      return hashcode;
    }

    public Integer visitInputRef(RexInputRef inputRef) {
      // A reference hashes by its printed form, such as "$0", so different positions usually
      // differ.
      return inputRef.toString().hashCode();
    }

    public Integer visitLiteral(RexLiteral literal) {
      return CONSTANT_MARK;
    }
  }
}
