package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.operator.OperatorType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;

import org.apache.calcite.rex.RexInputRef;

/**
 * The pieces of the grouping sets rewrite: the grouping__id column a query may name, the GROUPING
 * and GROUPING_ID calls that become bit operations on the aggregate's __grouping__id_ column, and
 * what a rewritten call keeps so the plan builder can recompute its bit mask.
 */
class GroupingSetsUtil {

  /**
   * A BIGINT, which matches the long literals built for the bit tests.
   */
  static final Type groupingIdType = PrimitiveTypes.BIGINT;

  private static final String GROUPING_SETS_FUNCTION = "grouping_sets_function";
  private static final String GROUPING_SETS_REPLACE_PARAMETER = "grouping_sets_replace_parameter";

  /**
   * The group keys and the argument of the GROUPING call a bit test replaced.
   */
  static class GroupingIdReplaceParameters {
    SyntaxTreeNodeList<ColumnVariableFactor> groupKeys;
    Expression originalParameters;
  }

  static boolean isGroupingIdColumn(ColumnVariableFactor e) {
    // Only an unqualified column counts, matched without case: GROUPING__ID matches,
    // t.grouping__id does not.
    return e.getTableName() == null && "grouping__id".equalsIgnoreCase(e.getName().name());
  }

  static void setGroupingSetsFunction(FunctionCall f) {
    f.setTag(GROUPING_SETS_FUNCTION, Boolean.TRUE);
  }

  /**
   * A GROUPING or GROUPING_ID call, or one the rewrite made.
   */
  static boolean isGroupingSetsFunction(FunctionCall t) {
    // The tag catches calls the rewrite built under other names. Otherwise only these two names
    // count, in any case.
    if (Boolean.TRUE.equals(t.getTag(GROUPING_SETS_FUNCTION))) {
      return true;
    }
    String name = t.getName().getName().name();
    return name.equalsIgnoreCase("GROUPING") || name.equalsIgnoreCase("GROUPING_ID");
  }

  static void setGroupingSetsReplaceParameter(FunctionCall f, GroupingIdReplaceParameters p) {
    f.setTag(GROUPING_SETS_REPLACE_PARAMETER, p);
  }

  static GroupingIdReplaceParameters getGroupingSetsReplaceParameter(FunctionCall f) {
    return (GroupingIdReplaceParameters) f.getTag(GROUPING_SETS_REPLACE_PARAMETER);
  }

  /**
   * The place of the key the argument names (the same column, or else the same text) in the
   * aggregate's sequence of its keys, which is the order of their input fields (the rex the plan
   * builder gave each key), as the grouping id's bits follow it; -1 when none.
   */
  static Long getGroupByKeyIndexByRelSequence(SyntaxTreeNodeList<ColumnVariableFactor> groupKeys,
                                              Expression argument) {
    for (int i = 0; i < groupKeys.size(); i++) {
      ColumnVariableFactor key = groupKeys.get(i);
      // A key matches when both resolve to the same column reference, or otherwise when their
      // texts are equal ignoring case, such as T.A and t.a.
      if (argument instanceof ColumnVariableFactor && TreeExt.colRef(key) != null
          && TreeExt.colRef(key) == TreeExt.colRef((ColumnVariableFactor) argument)
          || key.toString().equalsIgnoreCase(argument.toString())) {
        // The result is the key's rank by input field, not its place in groupKeys. Keys at fields
        // 5, 2 and 7, in that order, give 1, 0 and 2.
        long index = 0;
        for (ColumnVariableFactor other : groupKeys) {
          if (field(other) < field(key)) {
            index++;
          }
        }
        return index;
      }
    }
    return -1L;
  }

  private static int field(ColumnVariableFactor key) {
    // Each key must have been planned as a plain input reference; any other rex throws
    // ClassCastException here.
    return ((RexInputRef) RelNodeExpressionBuilder.rex(key)).getIndex();
  }

  static FunctionCall generateBitFunction(String name, Expression left, Expression right,
                                          TreeBuilder treeBuilder) {
    return treeBuilder.functionCall(treeBuilder.qName(name),
        new SyntaxTreeNodeList<Expression>(left, right), FunctionCategory.SCALAR, true);
  }

  static FunctionCall generateShiftFunction(String name, Expression base, Long shiftNumber,
                                            TreeBuilder treeBuilder) {
    return generateBitFunction(name, base, treeBuilder.literal(shiftNumber), treeBuilder);
  }

  static FunctionCall generateBITAND(Expression groupingId, long mask, TreeBuilder treeBuilder) {
    return generateBitFunction("BITAND", groupingId, treeBuilder.literal(mask), treeBuilder);
  }

  /**
   * GROUPING of a key from its bit of the grouping id: 1 when the key is aggregated away. A set
   * bit means the key is left out of the grouping set in the new bit order, and kept in it in
   * the old one.
   */
  static FunctionCall generateBitMap2Grouping(FunctionCall bitAnd, TreeBuilder treeBuilder,
                                              boolean isNewGroupingSet) {
    // In the new order a set bit gives 1 (NE 0); in the old order a clear bit gives 1 (EQUAL 0).
    // For example, mask 4 on id 6 gives 1 in the new order and 0 in the old.
    Operator op = new Operator(bitAnd.pt, isNewGroupingSet ? OperatorType.NE : OperatorType.EQUAL);
    Expression test = treeBuilder.expression(bitAnd, treeBuilder.literal(0L), op);
    return treeBuilder.functionCall(treeBuilder.qName("IF"),
        new SyntaxTreeNodeList<Expression>(test, treeBuilder.literal(1L), treeBuilder.literal(0L)),
        FunctionCategory.SCALAR, true);
  }
}
