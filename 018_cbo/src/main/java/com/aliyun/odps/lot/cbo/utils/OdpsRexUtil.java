/*
 * Static helpers for the cost-based optimizer that build, rewrite and inspect Calcite row
 * expressions, using the ODPS operator table instead of Calcite's standard one. Disjunctions and
 * conjunctions are flattened and deduplicated before an OR or AND call is made. The CASE
 * simplifier sends boolean CASEs through casePairs, andNot and notFn into composeDisjunction.
 * Other helpers map comparison kinds to ODPS operators, rebase input refs onto one input through
 * ShiftShuffle, and substitute sub-expressions through RexSubstituteVisitor. The rest turn
 * protobuf constants into Java values and derive types, sizes and mappings. Apart from a
 * ShiftShuffle instance, which remembers the input it has seen, nothing keeps state between calls.
 */
package com.aliyun.odps.lot.cbo.utils;

import alsario.odps.ExpressionProtos;

import com.aliyun.odps.compiler.function.ResolvedAggregationFunctionSignature;
import com.aliyun.odps.compiler.type.StructType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.lot.cbo.converter.type.CompileType2RelDataTypeConverter;
import com.aliyun.odps.lot.cbo.type.OdpsSqlAggFunction;
import com.aliyun.odps.lot.cbo.type.OdpsSqlStdOperatorTable;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.calcite.avatica.util.ByteString;
import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.StructKind;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.NlsString;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Util;
import org.apache.calcite.util.mapping.Mapping;
import org.apache.calcite.util.mapping.Mappings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OdpsRexUtil {
  /**
   * Logger used only when convertConstant meets an unsupported constant.
   */
  static final transient Logger LOG = LoggerFactory.getLogger(OdpsRexUtil.class);

  public static final String LINE = "token.line";
  public static final String COL = "token.col";
  public static final String POS = "token.pos";

  public static final List<SqlOperator> BEYONDSQLOPERATORS =
      ImmutableList.of(OdpsSqlStdOperatorTable.WHEN,
          OdpsSqlStdOperatorTable.IF,
          OdpsSqlStdOperatorTable.DECODE,
          OdpsSqlStdOperatorTable.AND,
          OdpsSqlStdOperatorTable.OR);

  /** Returns the literal of a node that is a literal (possibly under a cast
   * when allowed), or null otherwise. */
  public static RexNode getConstantLiteral(RexNode node, boolean allowCast) {
    // The result stays null when the node is neither a literal nor, with allowCast, a cast of one.
    RexNode relNode = null;
    if (RexUtil.isLiteral(node, allowCast)) {
      if (node instanceof RexLiteral) {
        relNode = node;
      } else {
        // Here the node is a cast over a literal, so its single operand is returned; the result
        // then has the literal's own type, not the cast's target type.
        relNode = ((RexCall) node).getOperands().get(0);
      }
    }
    return relNode;
  }

  /**
   * Returns whether we can remove a given cast from a literal.
   *
   * <p>For character and binary values, removal is allowed only if the value fits the
   * precision of the target type (exactly for CHAR and BINARY).</p>
   *
   * @param rexBuilder RexBuilder
   * @param toType Type that CAST is converting to
   * @param value Literal value that is being converted
   * @param valueType Type of literal
   * @return true if the CAST on the literal can be removed
   */
  public static boolean canRemoveCastFromLiteral(
      RexBuilder rexBuilder, RelDataType toType, Comparable value, SqlTypeName valueType) {
    SqlTypeName sqlType = toType.getSqlTypeName();
    // The TRUE literal built here only serves as the receiver for valueMatchesType, which tests
    // the raw value against the target type name with strict checking off.
    if (!rexBuilder.makeLiteral(true).valueMatchesType(
        value, sqlType, false)) {
      return false;
    }
    // A cast from a DATETIME-family literal to a different type name is never removed, even when
    // the value matched above.
    if (toType.getSqlTypeName() != valueType
        && SqlTypeFamily.DATETIME.getTypeNames().contains(valueType)) {
      return false;
    }
    if (value instanceof NlsString) {
      NlsString nlsString = (NlsString) value;
      final int length = nlsString.getValue().length();
      switch (toType.getSqlTypeName()) {
        case CHAR:
          // CHAR must match exactly: 'abc' cast to CHAR(3) can drop the cast, but cast to CHAR(5)
          // cannot.
          return toType.getPrecision() == length;
        case VARCHAR:
            // VARCHAR only needs room: 'abc' fits VARCHAR(3) or VARCHAR(10) but not VARCHAR(2).
            return toType.getPrecision() >= length;
        default:
          // A character value with any other target type raises AssertionError instead of
          // returning.
          throw new AssertionError(toType);
      }
    } else if (value instanceof ByteString) {
      ByteString byteString = (ByteString) value;
      final int length = byteString.length();
      switch (toType.getSqlTypeName()) {
        case BINARY:
          return toType.getPrecision() == length;
        case VARBINARY:
          return toType.getPrecision() >= length;
        default:
          throw new AssertionError(toType);
      }
    }
    // Other value kinds, such as numbers or booleans, are removable once the two checks above
    // pass.
    return true;
  }

  /**
   * Converts an iterable list of RexNodes into a list of OR'ed RexNodes.
   *
   * @param rexBuilder Rex builder
   * @param nodes List of RexNode objects
   * @param nullOnEmpty whether to return null instead of FALSE for an empty list
   * @return What you get by OR'ing all expressions together
   */
  public static RexNode composeDisjunction(RexBuilder rexBuilder,
      Iterable<? extends RexNode> nodes, boolean nullOnEmpty) {
    // flattenOr has already dropped FALSE terms and duplicates, so the size checks see the reduced
    // list: [a, FALSE, a] becomes [a], and a alone is returned with no OR call.
    ImmutableList<RexNode> list = flattenOr(nodes);
    switch (list.size()) {
      case 0:
        // An empty input, or one made only of FALSE terms, yields FALSE, the identity of OR,
        // unless the caller asked for null.
        return nullOnEmpty ? null : rexBuilder.makeLiteral(false);
      case 1:
        return list.get(0);
      default:
        return rexBuilder.makeCall(OdpsSqlStdOperatorTable.OR, list);
    }
  }

  /**
   * Flattens nested ORs depth first into one list, keeping first occurrences in order; for example
   * [a, OR(b, a), FALSE] gives [a, b].
   */
  public static ImmutableList<RexNode> flattenOr(Iterable<? extends RexNode> nodes) {
    if (nodes instanceof Collection) {
      // An empty collection returns the shared empty list without allocating a builder or digest
      // set.
      if (((Collection) nodes).isEmpty()) {
        // Optimize common case
        return ImmutableList.of();
      }
    }
    final ImmutableList.Builder<RexNode> builder = ImmutableList.builder();
    // Duplicates are found by the expression's string digest, so two nodes that print the same
    // count as one across the whole input, nested ORs included.
    final Set<String> digests = Sets.newHashSet();
    for (RexNode node : nodes) {
      addOr(builder, digests, node);
    }
    return builder.build();
  }

  /**
   * Recursive worker: OR calls are descended into, and every other node is a leaf, kept unless it
   * is always false or was already seen.
   */
  private static void addOr(ImmutableList.Builder<RexNode> builder, final Set<String> digests,
      RexNode node) {
    switch (node.getKind()) {
      case OR:
        for (RexNode operand : ((RexCall) node).getOperands()) {
          addOr(builder, digests, operand);
        }
        break;
      default:
        if (!node.isAlwaysFalse() && digests.add(node.toString())) {
          // Don't add if false or duplicate
          builder.add(node);
        }
    }
  }

  /**
   * Converts an iterable list of RexNodes into a list of AND'ed RexNodes.
   *
   * @param rexBuilder Rex builder
   * @param nodes Iterable list of RexNodes
   * @param nullOnEmpty the value to be returned for empty list of conjunctions,
   *    it is usually null or TRUE
   * @return What you get by AND'ing all expressions together
   */
  public static RexNode composeConjunction(RexBuilder rexBuilder,
      Iterable<? extends RexNode> nodes, boolean nullOnEmpty) {
    // Flattening here uses Calcite's RexUtil.flattenAnd; only the AND call built below comes from
    // the ODPS operator table.
    ImmutableList<RexNode> list = RexUtil.flattenAnd(nodes);
    switch (list.size()) {
      case 0:
        // An empty conjunction gives TRUE, the identity of AND, unless nullOnEmpty asks for null.
        return nullOnEmpty ? null : rexBuilder.makeLiteral(true);
      case 1:
        return list.get(0);
      default:
        return rexBuilder.makeCall(OdpsSqlStdOperatorTable.AND, list);
    }
  }

  /**
   * Negates a comparison.
   *
   * @param rexBuilder Builder of RexCall
   * @param e The expression to negate
   * @return Negated expression
   */
  public static RexNode negate(RexBuilder rexBuilder, RexCall e) {
    final SqlOperator op;
    switch (e.getKind()) {
      case EQUALS:
      case NOT_EQUALS:
      case LESS_THAN:
      case GREATER_THAN:
      case LESS_THAN_OR_EQUAL:
      case GREATER_THAN_OR_EQUAL:
      case IS_NULL:
      case IS_NOT_NULL:
        // negateNullSafe gives the opposite kind, so a < b becomes a >= b and IS NULL becomes IS
        // NOT NULL; op maps that kind to the ODPS operator, and the operands keep their order.
        op = op(e.getKind().negateNullSafe());
        return rexBuilder.makeCall(op, e.getOperands());
      default:
        // Any other kind, including AND, OR and NOT, is not negated here and yields null, which
        // callers must check.
        return null;
    }
  }

  /** Returns the index of the only input ref referred to, or -1. */
  public static int getOnlyReferredIndex(RexNode e) {
    // Collects every input ordinal used anywhere in the expression: $2 + $2 gives {2} and returns
    // 2, while $1 + $2 or a constant returns -1.
    ImmutableBitSet bits = RelOptUtil.InputFinder.bits(e);
    if (bits.cardinality() == 1) {
      return bits.nextSetBit(0);
    }
    return -1;
  }

  /** Returns an expression with given substitution. */
  public static RexNode substitute(RexNode expr, Map<? extends RexNode, ? extends RexNode> subst) {
    // Matching is by RexNode equality on calls, input refs and literals only; see
    // RexSubstituteVisitor.
    return expr.accept(new RexSubstituteVisitor(subst));
  }

  /**
   * Maps the eight comparison and null-test kinds to ODPS operators; negate and invert only pass
   * kinds from this set, and any other kind raises AssertionError.
   */
  public static SqlOperator op(SqlKind kind) {
    switch (kind) {
      case EQUALS:
        return OdpsSqlStdOperatorTable.EQ;
      case NOT_EQUALS:
        return OdpsSqlStdOperatorTable.NEQ;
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
      case IS_NOT_NULL:
        return OdpsSqlStdOperatorTable.ISNOTNULL;
      default:
        throw new AssertionError(kind);
    }
  }

  /**
   * a >= b ->  b <= a.
   *
   * @param rexBuilder Builder of RexCall
   * @param e The expression to invert
   * @return Inverted expression
   */
  public static RexNode invert(RexBuilder rexBuilder, RexCall e) {
    final SqlOperator op;
    switch (e.getKind()) {
      case EQUALS:
      case NOT_EQUALS:
      case LESS_THAN:
      case GREATER_THAN:
      case LESS_THAN_OR_EQUAL:
      case GREATER_THAN_OR_EQUAL:
        // reverse gives the kind that holds with swapped operands, e.g. LESS_THAN becomes
        // GREATER_THAN while EQUALS stays EQUALS, so the result means the same as e, not its
        // negation.
        op = op(e.getKind().reverse());
        return rexBuilder.makeCall(op, Lists.reverse(e.getOperands()));
      default:
        return null;
    }
  }

  /**
   * Generates positional field names: 3 gives [c0, c1, c2], and zero or a negative count gives an
   * empty list.
   */
  public static List<String> names(int c) {
    return IntStream.range(0, c).mapToObj(i->"c" + i).collect(Collectors.toList());
  }

  /**
   * Rebuilds the full operand type list after constant operands were taken out of types;
   * constantsMap keys are the constants' original positions.
   */
  public static List<RelDataType> constructOperandsType(
      List<RelDataType> types, Map<Integer, RexLiteral> constantsMap) {
    if (constantsMap == null || constantsMap.size() == 0) {
      // With no constants the input list itself is returned, not a copy.
      return types;
    }
    List<RelDataType> operandsType = Lists.newArrayList();
    // The merged length assumes each key is a distinct position below this size; types [A, B] with
    // constants {1: L} give [A, type of L, B].
    int size = types.size() + constantsMap.size();
    int ref = 0;
    for (int i = 0; i < size; i++) {
      if (constantsMap.containsKey(i)) {
        operandsType.add(constantsMap.get(i).getType());
      } else {
        operandsType.add(types.get(ref++));
      }
    }
    return operandsType;
  }

  /**
   * Parses partition value text for the column type: INTEGER, SMALLINT and TINYINT all become
   * Integer, BIGINT becomes Long, strings pass through, and malformed numeric text throws
   * NumberFormatException.
   */
  @Deprecated
  public static Object normalizePartValue(String v, RelDataType type) {
    switch(type.getSqlTypeName()) {
      case CHAR:
      case VARCHAR:
        return v;
      case INTEGER:
      case SMALLINT:
      case TINYINT:
        return Integer.parseInt(v);
      case BIGINT:
        return Long.parseLong(v);
      default:
        throw new UnsupportedOperationException(
            "Value (" + v + ") with type " + type);
    }
  }

  /**
   * createBuiltInAggFunction builds struct-typed partial aggregate results with StructKind.NONE,
   * so this test picks out those partial results.
   */
  public static boolean isAggregatePartialStruct(RelDataType type) {
    return type.isStruct() && type.getStructKind() == StructKind.NONE;
  }

  /**
   * Fixed per-value byte sizes by SQL type; null means no size is known, which is the answer for
   * binary, array, ANY and every unlisted type.
   */
  public static Double getTypeSize(RelDataType type) {
    switch(type.getSqlTypeName()) {
      case BOOLEAN:
        return 1D;
      case DATE:
      case TIME:
        return 8D;
      case TIMESTAMP:
        return 12D;
      case INTERVAL_YEAR_MONTH:
      case INTERVAL_DAY_SECOND:
        return 8D;
      case DECIMAL:
        return 8D;
      case TINYINT:
        return 1D;
      case SMALLINT:
        return 2D;
      case INTEGER:
        return 8D;
      case BIGINT:
        return 8D;
      case FLOAT:
        return 4D;
      case DOUBLE:
        return 8D;
      // Character types are sized by declared precision, so VARCHAR(20) gives 20.0; unlimited
      // precision (Integer.MAX_VALUE) or a negative one gives null.
      case VARCHAR:
      case CHAR:
        // return precision bytes
        return type.getPrecision() >= 0 && type.getPrecision() != Integer.MAX_VALUE
            ? Double.valueOf(type.getPrecision()) : null;
      case ARRAY:
      case BINARY:
      case VARBINARY:
      case ANY:
      default:
        return null;
    }
  }

  /**
   * True when at least one node of the iterable is contained by exceptRexNode in the sense of the
   * two-node overload; an empty iterable gives false. The copy into a list exists because
   * RexUtil.exists takes a List.
   */
  public static boolean isContainedBy(Iterable<RexNode> containedByRexNodes, RexNode exceptRexNode) {
    List<RexNode> rexNodeList = new ArrayList<>();
    containedByRexNodes.forEach(rexNodeList::add);
    return RexUtil.exists(rexNodeList, rexNode -> isContainedBy(rexNode, exceptRexNode));
  }

  /**
   * True when the nodes are equal, or both are IN over the same first operand and every value
   * listed in rexNode1 also appears in rexNode2; x IN (1, 2) is contained by x IN (1, 2, 3), but
   * not the reverse.
   */
  public static boolean isContainedBy(RexNode rexNode1, RexNode rexNode2) {
    if(RexUtil.eq(rexNode1, rexNode2)) {
      return true;
    }
    // 只处理IN的关系
    if(rexNode1.getKind() == SqlKind.IN && rexNode1.getKind() == rexNode2.getKind()) {
      RexCall ne1 = (RexCall) rexNode1;
      RexCall ne2 = (RexCall) rexNode2;
      if(!RexUtil.eq(ne1.getOperands().get(0), ne2.getOperands().get(0))) {
        return false;
      }

      // rexNode2's values, without its first operand, are gathered once so each value of rexNode1
      // is looked up in them; order and duplicates do not matter.
      List<RexNode> otherOperands = Lists.newArrayList();
      otherOperands.addAll(Ord.zip(ne2.getOperands()).stream().filter(ord -> ord.getKey() != 0)
          .map(Ord::getValue).collect(Collectors.toList()));
      for (Ord<RexNode> ord : Ord.zip(ne1.getOperands())) {
        if(ord.getKey() != 0) { // 第一个操作数是IN的对象，已比较过
          if(!RexUtil.exists(otherOperands, operand -> RexUtil.eq(ord.getValue(), operand))) {
            return false;
          }
        }
      }
      return true;
    }
    // Unequal nodes that are not both IN calls are never treated as contained.
    return false;
  }

  public static RexNode getRandWithSeed(RelDataTypeFactory typeFactory, RexBuilder rexBuilder) {
    // The seed is a fixed non-nullable BIGINT literal, so each call builds an identical RAND call
    // with the same seed.
    RexNode seed = rexBuilder.makeLiteral(12345,
        typeFactory.createTypeWithNullability(
            typeFactory.createSqlType(SqlTypeName.BIGINT), false), false);
    return rexBuilder.makeCall(OdpsSqlStdOperatorTable.RAND, ImmutableList.of(seed));
  }

  /**
   * Rewrites every input ref of node relative to the single input it falls in; offsets are
   * cumulative input end positions (see ShiftShuffle), and refs from two inputs raise
   * AssertionError.
   */
  public static RexNode shift(RexNode node, List<Integer> offsets) {
    return node.accept(new ShiftShuffle(offsets));
  }

  /**
   * Returns which input the refs of node fall in and discards the rewritten expression; a node
   * with no input refs gives -1.
   */
  public static int getInput(RexNode node, List<Integer> offsets) {
    ShiftShuffle shuttle = new ShiftShuffle(offsets);
    node.accept(shuttle);
    return shuttle.getInput();
  }

  /* 化简Case语句 */
  private static RexNode simplifyCase(RexBuilder rexBuilder,
      RexCall call, boolean unknownAsFalse) {
    // Operands are predicate/value pairs followed by an ELSE value. values collects string digests
    // of the reachable values; with unknownAsFalse a NULL value is recorded as FALSE, so NULL and
    // FALSE branches count as one value.
    final List<RexNode> operands = call.getOperands();
    final List<RexNode> newOperands = new ArrayList<>();
    final Set<String> values = new HashSet<>();
    for (int i = 0; i < operands.size(); i++) {
      RexNode operand = operands.get(i);
      if (RexUtil.isCasePredicate(call, i)) {
        // A predicate known to be TRUE turns its value into the new ELSE; the predicate is not
        // kept and later branches are dropped, so WHEN a THEN 1 WHEN TRUE THEN 2 ELSE 3 becomes
        // WHEN a THEN 1 ELSE 2.
        if (operand.isAlwaysTrue()) {
          // Predicate is always TRUE. Take this branch and ignore the rest.
          newOperands.add(operands.get(++i));
          if(unknownAsFalse && RexUtil.isNull(operands.get(i))) {
            values.add(rexBuilder.makeLiteral(false).toString());
          } else {
            values.add(operands.get(i).toString());
          }
          break;
        } else if (operand.isAlwaysFalse() || RexUtil.isNull(operand)) {
          // Predicate is always FALSE or UNKNOWN. Skip predicate and value.
          ++i;
          continue;
        }
      } else {
        // Only the values of kept pairs and the original ELSE reach this branch; skipped pairs
        // never get here because of the continue above.
        if(unknownAsFalse && RexUtil.isNull(operand)) {
          values.add(rexBuilder.makeLiteral(false).toString());
        } else {
          values.add(operand.toString());
        }
      }
      newOperands.add(operand);
    }
    // Kept pairs plus one ELSE value always give an odd count.
    assert newOperands.size() % 2 == 1;

    // CASE WHEN a THEN 1 ELSE 1 has one distinct value, so the ELSE value 1 is returned, with a
    // cast when its type differs from the CASE type, for example in nullability.
    if (newOperands.size() == 1 || values.size() == 1) {
      // Only one branch is left, or all branches yield the same value.
      if(!call.getType().equals(newOperands.get(newOperands.size()-1).getType())) {
        return rexBuilder.makeCast(call.getType(), newOperands.get(newOperands.size() - 1));
      }
      return newOperands.get(newOperands.size() - 1);
    }

    // Try to convert a boolean CASE to OR.
    if (call.getType().getSqlTypeName() == SqlTypeName.BOOLEAN) {
      // The pairs include the ELSE as a final pair whose condition is the TRUE literal.
      final List<Pair<RexNode, RexNode>> pairs = casePairs(rexBuilder, newOperands);
      if(unknownAsFalse) {
        // Leading TRUE branches followed only by FALSE or UNKNOWN branches
        // become an OR of their conditions.
        final List<RexNode> terms = new ArrayList<>();
        // Counts the leading TRUE branches: with unknownAsFalse, WHEN a THEN TRUE WHEN b THEN TRUE
        // WHEN c THEN FALSE ELSE NULL becomes a OR b, since every later value is FALSE or NULL.
        int pos;
        for (pos = 0; pos < pairs.size(); pos++) {
          final Pair<RexNode, RexNode> pair = pairs.get(pos);
          if (pair.getValue().isAlwaysTrue()) {
            terms.add(pair.getKey());
          } else {
            break;
          }
        }
        // 检查未处理到的内容是不是只有false和unknown
        for (; pos < pairs.size(); pos++) {
          final Pair<RexNode, RexNode> pair = pairs.get(pos);
          if (!pair.getValue().isAlwaysFalse() && !RexUtil.isNull(pair.getValue())) {
            break;
          }
        }
        // The OR is used only when the scan reached the end; otherwise control falls through to
        // the general conversion below.
        if(pos == pairs.size()
        ) {
          // 成功处理了,可以转化为or表达式
          RexNode disjunction = composeDisjunction(rexBuilder, terms, false);
          if(!call.getType().equals(disjunction.getType())) {
            return rexBuilder.makeCast(call.getType(), disjunction);
          }
          return disjunction;
        }
      }

      // Convert to OR only if every condition is not nullable and every value
      // is TRUE, FALSE, or UNKNOWN treated as FALSE.
      boolean convertible = true;
      // Each condition must be non-nullable so that NOT of it is never UNKNOWN; the ELSE pair's
      // TRUE literal meets this.
      for(Ord<Pair<RexNode,RexNode>> pair: Ord.zip(pairs)) {
        if (!(!pair.e.getKey().getType().isNullable()
            && (pair.e.getValue().isAlwaysTrue() ||
                pair.e.getValue().isAlwaysFalse() ||
                (unknownAsFalse && RexUtil.isNull(pair.e.getValue()))))) {
          convertible = false;
          break;
        }
      }

      if (convertible) {
        final List<RexNode> terms = new ArrayList<>();
        final List<RexNode> notTerms = new ArrayList<>();
        // Each TRUE branch adds its condition AND NOT every earlier FALSE-valued condition: WHEN a
        // THEN FALSE WHEN b THEN TRUE ELSE FALSE gives b AND NOT a, and the ELSE pair adds nothing
        // because its value is FALSE.
        for (Ord<Pair<RexNode,RexNode>> pair1 : Ord.zip(pairs)) {
          if (pair1.e.getValue().isAlwaysTrue()) {
            // A TRUE branch applies only when all earlier conditions are false.
            terms.add(andNot(rexBuilder, pair1.e.getKey(), notTerms));
          } else {
            notTerms.add(pair1.e.getKey());
          }
        }
        RexNode disjunction = composeDisjunction(rexBuilder, terms, false);
        if(!call.getType().equals(disjunction.getType())) {
          return rexBuilder.makeCast(call.getType(), disjunction);
        }
        return disjunction;
      }

    }

    // When no branch was dropped the original call object is returned rather than a copy.
    if (newOperands.equals(operands)) {
      return call;
    }

    // Return new CASE
    return call.clone(call.getType(), newOperands);
  }

  /**
   * Pairs operands two by two and appends the last operand with a TRUE condition: [c1, v1, c2, v2,
   * e] gives (c1, v1), (c2, v2), (TRUE, e). An odd-length list is expected; the loop bound stops
   * before the ELSE.
   */
  private static List<Pair<RexNode, RexNode>> casePairs(RexBuilder rexBuilder,
      List<RexNode> operands) {
    final ImmutableList.Builder<Pair<RexNode, RexNode>> builder =
        ImmutableList.builder();
    for (int i = 0; i < operands.size() - 1; i += 2) {
      builder.add(Pair.of(operands.get(i), operands.get(i + 1)));
    }
    builder.add(Pair.of(rexBuilder.makeLiteral(true), Util.last(operands)));
    return builder.build();
  }

  /**
   * 生成 e AND NOT E1 AND NOT E2 AND ....
   * <br>当e是与字面量的相等比较时，省略对同一操作数与不同字面量的相等条件的否定。
   * @param rexBuilder Builder
   * @param e Expression to add
   * @param notTerms Negated conditions
   * @return Conjunction of e and the negated conditions
   */
  public static RexNode andNot(RexBuilder rexBuilder, RexNode e,
      Iterable<? extends RexNode> notTerms) {
    switch (e.getKind()) {
      case EQUALS:
        RexCall call = (RexCall) e;
        // When e is column = literal, earlier equalities of that column with a different literal
        // are dropped from the negations, since e already implies they are false; an equality
        // with the same literal keeps its NOT.
        if (call.getOperands().get(1) instanceof RexLiteral) {
          // Only a literal second operand triggers the filter, so 1 = x is left alone. For e = (x
          // = 1) and notTerms [x = 2, y = 3, x = 1], x = 2 is dropped and the result is x = 1 AND
          // NOT y = 3 AND NOT x = 1; the filter is lazy and runs when composeConjunction iterates.
          notTerms = Iterables.filter(notTerms,
              new Predicate<RexNode>() {
                public boolean apply(RexNode input) {
                  switch (input.getKind()) {
                    case EQUALS:
                      RexCall call2 = (RexCall) input;
                      if (call2.getOperands().get(0).equals(call.getOperands().get(0))
                          && call2.getOperands().get(1) instanceof RexLiteral
                          && !call2.getOperands().get(1).equals(call.getOperands().get(1))) {
                        return false;
                      }
                  }
                  return true;
                }
              }
          );
        }
    }
    // e comes first, and composeConjunction flattens nested ANDs and returns e alone when no
    // negations are left.
    return composeConjunction(rexBuilder,
        Iterables.concat(
            ImmutableList.of(e),
            Iterables.transform(notTerms, notFn(rexBuilder))), false);
  }

  /**
   * Negation used by andNot: TRUE and FALSE constants are flipped, NOT x is unwrapped to x, and
   * anything else is wrapped in the ODPS NOT operator.
   */
  public static Function<RexNode, RexNode> notFn(final RexBuilder rexBuilder) {
    return new Function<RexNode, RexNode>() {
      public RexNode apply(RexNode input) {
        if (input.isAlwaysTrue()) {
          return rexBuilder.makeLiteral(false);
        } else if (input.isAlwaysFalse()) {
          return rexBuilder.makeLiteral(true);
        } else if (input.getKind() == SqlKind.NOT) {
          // Lookahead -- decreasing depth is a bonus
          return ((RexCall) input).operands.get(0);
        } else {
          return rexBuilder.makeCall(OdpsSqlStdOperatorTable.NOT, input);
        }
      }
    };
  }

  /**
   * Returns the input ref index inside rexNode which has only one input ref.
   * @param rexNode rex node to inspect
   * @return input ref index or -1
   */
  public static int getInputRefIndex(RexNode rexNode) {
    // Same rule as getOnlyReferredIndex: zero or several distinct refs give -1.
    ImmutableBitSet refBits = RelOptUtil.InputFinder.bits(rexNode);
    if (refBits.cardinality() != 1) {
      return -1;
    }

    return refBits.nextSetBit(0);
  }

  /**
   * Nullable VARCHAR with Integer.MAX_VALUE precision, which getTypeSize treats as having no known
   * size.
   */
  public static RelDataType createStringType(RelDataTypeFactory typeFactory) {
    return typeFactory.createTypeWithNullability(
        typeFactory.createSqlType(SqlTypeName.VARCHAR, Integer.MAX_VALUE), true);
  }

  /**
   * Nullable DOUBLE from the cluster's type factory.
   */
  public static RelDataType createDoubleType(RelOptCluster cluster) {
    return cluster.getTypeFactory().createTypeWithNullability(
        cluster.getTypeFactory().createSqlType(SqlTypeName.DOUBLE), true);
  }

  /**
   * The final result type is fixed from the signature, and converter turns each compiler type into
   * a Calcite type.
   */
  public static OdpsSqlAggFunction createBuiltInAggFunction(String name,
      ResolvedAggregationFunctionSignature sig,
      CompileType2RelDataTypeConverter converter) {
    SqlReturnTypeInference returnTypeInference =
        ReturnTypes.explicit(converter.relDataType(sig.getReturnType()));
    Type partialType = sig.getPartialType();
    SqlReturnTypeInference partialTypeInference;
    // A struct partial type is rebuilt each time inference runs, in the binding's own type
    // factory, keeping the signature's field names and order.
    if(partialType instanceof StructType) {
      // 结构体类型的部分结果使用StructKind.NONE
      final StructType partialStructType = (StructType) partialType;
      partialTypeInference = opBinding -> {
        RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
        return typeFactory.createStructType(StructKind.NONE,
            partialStructType.getFieldTypes().stream()
                .map(f -> converter.relDataType(f)).collect(Collectors.toList()),
            partialStructType.getFieldNames());
      };
    } else {
      partialTypeInference = ReturnTypes.explicit(converter.relDataType(partialType));
    }
    OdpsSqlAggFunction aggFunction = OdpsSqlAggFunction.create(
        "",
        name,
        returnTypeInference,
        partialTypeInference,
        true,
        ImmutableMap.of());
    return aggFunction;
  }

  /**
   * Returns the Java value of the first field found set, in the order tested here, so a constant
   * carrying several fields yields the earliest one; when both bigint and integer are set, bigint
   * is taken.
   */
  public static Object convertConstant(ExpressionProtos.Constant constant) {
    Object o;
    if (constant.hasBool()) {
      o = constant.getBool();
    } else if (constant.hasDatetime()) {
      // Datetime and date values are passed on as Long with no unit conversion.
      o = Long.valueOf(constant.getDatetime());
    }else if (constant.hasDate()) {
      o = Long.valueOf(constant.getDate());
    }else if (constant.hasDecimal()) {
      o = new BigDecimal(constant.getDecimal());
    }else if (constant.hasDouble()) {
      o = constant.getDouble();
    }else if (constant.hasFloat()) {
      o = constant.getFloat();
    }else if (constant.hasInt()) {
      o = constant.getInt();
    }else if (constant.hasSmallInt()) {
      o = constant.getSmallInt();
    }else if (constant.hasBigInt() || constant.hasInteger()) {
      o = constant.hasBigInt() ? constant.getBigInt() : constant.getInteger();
    }else if (constant.hasTinyInt()) {
      o = constant.getTinyInt();
    }else if (constant.hasString()) {
      o = constant.getString();
    }else if (constant.hasChar()) {
      o = constant.getChar();
    }else if (constant.hasVarChar()) {
      o = constant.getVarChar();
    }else if (constant.hasBinary()) {
      o = constant.getBinary();
    }else if (constant.hasIntervalDayTime()) {
      long seconds = constant.getIntervalDayTime().getSeconds();
      int nanos = constant.getIntervalDayTime().getNanos();
      // Day-time intervals become total nanoseconds: 2 seconds and 500 nanos give 2000000500.
      o = new BigDecimal(seconds).scaleByPowerOfTen(9)
          .add(new BigDecimal(nanos));
    }else if (constant.hasIntervalYearMonth()) {
      // A year-month interval is passed on as a BigDecimal of its raw value.
      o = new BigDecimal(constant.getIntervalYearMonth());
    } else if (constant.hasTimestamp()) {
      // The Timestamp is first set from whole seconds converted to milliseconds, then setNanos
      // replaces the fractional second, so seconds 1 and nanos 5 give 1 s plus 5 ns.
      Timestamp ts = new Timestamp(constant.getTimestamp().getSeconds() * 1000);
      ts.setNanos(constant.getTimestamp().getNanos());
      o = ts;
    } else {
      // A constant with no field set, or only unlisted ones, is logged and then rejected.
      LOG.info("Scalar expression (type):" + constant + " unsupported");
      throw new UnsupportedOperationException("Scalar expression (type):" + constant + " unsupported");
    }
    return o;
  }

  public static Mappings.TargetMapping appendInputMapping(List<Mapping> inputMappings,
      List<RelNode> inputs) {
    // A null mapping stands for an unchanged input, so an identity over that input's field count
    // is used; inputs must be at least as long as inputMappings. Appending shifts each input's
    // fields after the previous ones, so identities over 2 and 3 fields give one over 5.
    Mappings.TargetMapping inputMapping = inputMappings.get(0) == null
        ? Mappings.createIdentity(inputs.get(0).getRowType().getFieldCount()) : inputMappings.get(0);

    for (int i = 1; i < inputMappings.size(); i++) {
      Mappings.TargetMapping iMapping = inputMappings.get(i) == null
          ? Mappings.createIdentity(inputs.get(i).getRowType().getFieldCount()) : inputMappings.get(i);
      inputMapping = Mappings.append(inputMapping, iMapping);
    }
    return inputMapping;
  }

  /**
   * A null node stays null instead of failing on accept.
   */
  public static RexNode apply(RexVisitor<RexNode> visitor, RexNode node) {
    if (node == null) {
      return null;
    }
    return node.accept(visitor);
  }

  /**
   * Builds a struct of the chosen fields in the order given by sources, keeping names and types:
   * sources [2, 0] over (a, b, c) gives (c, a). An out-of-range index throws
   * IndexOutOfBoundsException.
   */
  public static RelDataType createStructType(RelDataTypeFactory typeFactory,
      RelDataType type, List<Integer> sources) {
    RelDataTypeFactory.FieldInfoBuilder builder = typeFactory.builder();
    List<RelDataTypeField> sourceFields = type.getFieldList();
    for (Integer i : sources) {
      RelDataTypeField f = sourceFields.get(i);
      builder.add(f.getName(), f.getType());
    }
    return builder.build();
  }

  /**
   * Rebases input refs from a concatenated row onto one of its inputs. offsets holds each input's
   * end position in ascending order; a ref belongs to the first input whose end exceeds it and is
   * shifted by the previous end. With offsets [3, 5], $4 becomes $1 of input 1, $1 stays $1 of
   * input 0, and $5 or above raises AssertionError.
   */
  public static class ShiftShuffle extends RexShuttle {

    private final List<Integer> offsets;
    /**
     * The input seen so far, -1 until the first ref; it persists across accept calls until clear
     * runs, so a reused shuttle rejects refs from any other input.
     */
    private Integer input = -1;

    public ShiftShuffle(List<Integer> offsets) {
      this.offsets = offsets;
    }

    @Override
    public RexNode visitInputRef(RexInputRef inputRef) {
      int index = inputRef.getIndex();
      int offset = -1;
      int tmpInput = -1;
      for (Ord<Integer> ord : Ord.zip(offsets)) {
        if (index < ord.e) {
          tmpInput = ord.i;
          if(ord.i == 0) {
            offset = 0;
          } else {
            offset = offsets.get(ord.i - 1);
          }
          break;
        }
      }
      if(offset == -1){
        throw new AssertionError("The index of inputRef exceed max offset:" + inputRef);
      }

      if(input == -1) {
        input = tmpInput;
      } else if(input != tmpInput){
        throw new AssertionError("More than one inputRef " + inputRef);
      }

      // The new ref keeps its type; only the index moves.
      return new RexInputRef(index - offset, inputRef.getType());
    }

    public int getInput() {
      return input;
    }

    public void clear() {
      input = -1;
    }
  }

  /**
   * Replaces any call, input ref or literal that is a key of the map with its value. A replaced
   * node is returned as is, so its children are not visited, while unmatched calls have their
   * operands visited. Other node kinds are never substituted.
   */
  private static final class RexSubstituteVisitor extends RexShuttle {

    Map<? extends RexNode, ? extends RexNode> predicates;

    public RexSubstituteVisitor(Map<? extends RexNode, ? extends RexNode> predicates) {
      this.predicates = predicates;
    }

    @Override
    public RexNode visitCall(RexCall call) {
      if(predicates.containsKey(call)) {
        return predicates.get(call);
      }
      return super.visitCall(call);
    }

    @Override
    public RexNode visitInputRef(RexInputRef inputRef) {
      if (predicates.containsKey(inputRef)) {
        return predicates.get(inputRef);
      }
      return super.visitInputRef(inputRef);
    }

    @Override
    public RexNode visitLiteral(RexLiteral literal) {
      if(predicates.containsKey(literal)) {
        return predicates.get(literal);
      }
      return super.visitLiteral(literal);
    }
  }
}
