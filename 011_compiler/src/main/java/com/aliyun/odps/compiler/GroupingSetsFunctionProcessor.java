/*
 * Rewrites grouping-set helpers in one query's expressions in terms of a single grouping-id
 * column, "__grouping__id_". A grouping-id column reference becomes a GROUPING_ID call over clones
 * of all group-by keys. A marked GROUPING_ID call is expanded into BITOR of shifted GROUPING
 * calls, and each GROUPING call becomes a bit test on the grouping-id column that GroupingSetsUtil
 * turns into a grouping value. Because super.visit runs before the replacement, nested calls are
 * rewritten bottom-up.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.FunctionCategory;

import java.util.Arrays;
import java.util.List;

class GroupingSetsFunctionProcessor extends TreeCurrentQueryExpressionScanner<Void, Void> {

  SyntaxTreeNodeList<ColumnVariableFactor> groupBy;
  TreeBuilder treeBuilder;

  GroupingSetsFunctionProcessor(SyntaxTreeNodeList<ColumnVariableFactor> groupByKeys, TreeBuilder treeBuilder) {
    this.groupBy = groupByKeys;
    this.treeBuilder = treeBuilder;
  }

  @Override
  public Void visit(ColumnVariableFactor e, Void v) {
    boolean isGroupingIdCol = GroupingSetsUtil.isGroupingIdColumn(e);
    if (isGroupingIdCol) {
      SyntaxTreeNodeList<Expression> groupingIdParams = new SyntaxTreeNodeList<Expression>();
      for (int i = 0; i < groupBy.size(); i++) {
        // Each argument is a clone, so the group-by key nodes are not reparented into the new
        // call.
        groupingIdParams.add((Expression) TreeExt.clone(groupBy.get(i)));
      }
      FunctionCall f = treeBuilder.functionCall(new QualifiedName(e.pt, "GROUPING_ID"), groupingIdParams, FunctionCategory.SCALAR, true);
      GroupingSetsUtil.setGroupingSetsFunction(f);
      e.replaceBy(f);
      // The new call is visited at once so that it is expanded in the same pass.
      this.visit(f, v);
    }
    return null;
  }

  @Override
  public Void visit(FunctionCall t, Void v) {
    super.visit(t, v);
    if (GroupingSetsUtil.isGroupingSetsFunction(t)) {
      // A fresh column reference is built for each marked call and typed with GroupingSetsUtil's
      // grouping-id type.
      ColumnVariableFactor preSelCol = new ColumnVariableFactor(t.pt, null, "__grouping__id_");
      TreeExt.setType(preSelCol, GroupingSetsUtil.groupingIdType);
      groupingFunctionsReplace(t, groupBy, preSelCol);
    }
    return null;
  }

  private void groupingFunctionsReplace(FunctionCall t, SyntaxTreeNodeList<? extends Expression> groupByKeys, ColumnVariableFactor preSelCol) {
    String functionName = TreeExt.sig(t).getTarget().getName();
    // For GROUPING_ID(a, b, c) this builds BITOR(BITOR(BITOR(0, SHIFTLEFT(GROUPING(a), 2)),
    // SHIFTLEFT(GROUPING(b), 1)), SHIFTLEFT(GROUPING(c), 0)), so the first argument lands in the
    // highest bit.
    if (functionName.equals("GROUPING_ID")) {
      Factor left = treeBuilder.literal(0L);
      for (Expression groupByKey : t.getArguments()) {
        Factor right = generateShiftLeft(generateGroupingFunction(groupByKey),
            getGroupByKeyReverseIndex(t.getArguments(), groupByKey));
        left = generateBITOR(left, right);
      }
      t.replaceBy(left);
      // The result is a BITOR call, which falls to the last branch, and that branch walks into the
      // new GROUPING calls and rewrites them.
      groupingFunctionsReplace((FunctionCall) left, groupByKeys, preSelCol);
    } else if (functionName.equals("GROUPING")) {
      // The comma-separated property value decides the bit layout: when it lacks "gr", the key
      // index is reversed.
      String blacks = treeBuilder.context.getProperties().getProperty(
          "odps.optimizer.cbo.rule.filter.black", "");
      List<String> split = Arrays.asList(blacks.split(","));
      boolean isNewGroupingSet = !split.contains("gr");
      // The index comes from indexOf, which compares keys by equals. With keys (a, b, c),
      // GROUPING(c) has index 2: the reversed layout gives 0 and mask 1, while the unreversed
      // layout gives mask 1 << 2 = 4.
      Long groupByKeyIndex = getGroupByKeyIndex(groupByKeys, t.getArguments().get(0));
      if (isNewGroupingSet){
        groupByKeyIndex = groupByKeys.size() - 1 - groupByKeyIndex;
      }

      FunctionCall bitAnd = GroupingSetsUtil.generateBITAND(preSelCol, 1 << groupByKeyIndex.intValue(), treeBuilder);
      FunctionCall functionCall = GroupingSetsUtil.generateBitMap2Grouping(bitAnd, treeBuilder, isNewGroupingSet);
      t.replaceBy(functionCall);
      // The keys and the original argument are attached to the new call for GroupingSetsUtil to
      // read later.
      GroupingSetsUtil.GroupingIdReplaceParameters parameters = new GroupingSetsUtil.GroupingIdReplaceParameters();
      parameters.groupKeys = groupBy;
      parameters.originalParameters = t.getArguments().get(0);
      GroupingSetsUtil.setGroupingSetsReplaceParameter(functionCall, parameters);
    } else {
      // Any other function is not rewritten itself, but its direct function-call arguments are, so
      // GROUPING calls nested inside it are reached.
      for (Expression expression : t.getArguments()) {
        if (expression instanceof FunctionCall) {
          groupingFunctionsReplace((FunctionCall)expression, groupByKeys, preSelCol);
        }
      }
    }
  }

  private FunctionCall generateGroupingFunction(Expression exp) {
    return treeBuilder.functionCall(
        treeBuilder.qName(new Identifier("GROUPING")),
        new SyntaxTreeNodeList<Expression>(exp),
        FunctionCategory.SCALAR,
        true);
  }

  private Long getGroupByKeyReverseIndex(SyntaxTreeNodeList<Expression> groupByKeys, Expression key) {
    // With three arguments, the argument at index 0 gets shift 2 and the one at index 2 gets shift
    // 0.
    return groupByKeys.size() - 1 - getGroupByKeyIndex(groupByKeys, key);
  }

  private Long getGroupByKeyIndex(SyntaxTreeNodeList<? extends Expression> groupByKeys, Expression key) {
    return (long) groupByKeys.indexOf(key);
  }

  private FunctionCall generateShiftLeft(Expression base, Long shiftNumber) {
    return GroupingSetsUtil.generateShiftFunction("SHIFTLEFT", base, shiftNumber, treeBuilder);
  }

  private FunctionCall generateBITOR(Expression left, Integer right) {
    return GroupingSetsUtil.generateBitFunction("BITOR", left, treeBuilder.literal(right.intValue()), treeBuilder);
  }

  private FunctionCall generateBITOR(Expression left, Expression right) {
    return GroupingSetsUtil.generateBitFunction("BITOR", left, right, treeBuilder);
  }

}
