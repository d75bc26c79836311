/*
 * Rewrites IN, EXISTS and scalar subquery expressions into data operators combined with the outer
 * plan, or into separate data tasks whose rows are later spliced back into the tree as literals.
 * Each public convert reads the subquery's CorrelationContext and picks one strategy: a data task,
 * a semi or anti join, a left outer join with NULL and row checks, or a join that moves the
 * subquery's aggregation above the join. All converters share the ctx operator stack. They pop the
 * outer plan, build a "shim" operator from the subquery through genSubQuerySelectShim, push the
 * combined operator, and replace the subquery node with a substitute expression.
 * genSubQuerySelectShim pulls the correlated conditions out of the subquery's WHERE and exposes
 * the inner keys as columns. Sequence counters, saved and restored around each convert, keep shim
 * and column names distinct when subqueries nest.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.log.CompilerMessages;
import com.aliyun.odps.compiler.operator.OperatorType;
import com.aliyun.odps.compiler.type.BooleanType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.SimpleTupleType;
import com.aliyun.odps.compiler.type.TupleType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.value.NacValue;
import com.aliyun.odps.compiler.value.NullValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The only mutable state is the id counters. The collaborators are fixed at construction, and
 * conservative steers every subquery without non-equality correlation to the data-task strategy.
 */
public class SubQueries2DataOp {
  /**
   * inSubSeqId only grows. curInSubId is the id of the IN subquery now being converted and is put
   * back when its convert returns, so nested conversions get fresh names while the enclosing one
   * keeps its own.
   */
  private int inSubSeqId;
  private int curInSubId;

  /**
   * Same save-and-restore scheme as the IN counters, used for EXISTS expressions.
   */
  private int existsSeqId;
  private int curExistsId;

  /**
   * Same save-and-restore scheme, used for scalar subqueries.
   */
  private int scalarSubQuerySeqId;
  private int curScalarSubQueryId;

  private final DataTaskGen gen;
  private final TreeBuilder treeBuilder;
  private final ConstantFolding constantFolding;
  /**
   * When true, a subquery whose correlation has no non-equality keys is evaluated as a separate
   * data task, as it is when the correlation itself prefers one.
   */
  private final boolean conservative;

  SubQueries2DataOp(
      DataTaskGen gen, TreeBuilder treeBuilder, ConstantFolding constantFolding, boolean conservative) {
    this.gen = gen;
    this.treeBuilder = treeBuilder;
    this.constantFolding = constantFolding;
    this.conservative = conservative;
  }

  /**
   * Chooses among four rewrites. The data task needs an empty nonJoinKeys list. The semi join
   * needs a simple filter and no delayed aggregation. The plain outer join handles the rest
   * without delayed aggregation, and the aggregate-aware join takes the remainder.
   */
  public void convert(InSubQuery t, DataTaskGen.Context ctx) {
    int prevInSubId = curInSubId;
    curInSubId = inSubSeqId++;

    try {
      CorrelationContext correlation = TreeExt.correlation(t.getSubQuery());
      boolean delayAgg = false;
      if (correlation.hasCorelatedCols) {
        Select select = (Select) t.getSubQuery().getQuery();
        boolean hasAgg = DataTaskGen.hasAggFunction(select);
        // With no GROUP BY an aggregating subquery returns one row even when no inner row matches,
        // e.g. COUNT gives 0. Joining before aggregating would lose that row, so the aggregation
        // must be delayed.
        boolean hasEmptyData =
            select.getPreSelect() == null || select.getPreSelect().getGroupBy() == null;
        // Delayed aggregation is also needed when non-equality correlations exist, since such
        // conditions cannot simply become extra grouping keys.
        delayAgg = hasAgg && (hasEmptyData || !correlation.nonJoinKeys.isEmpty());
      }

      if ((conservative || correlation.preferDataTask) && correlation.nonJoinKeys.isEmpty()) {
        convertInSubQueryToDataTask(t, ctx);
      } else if (correlation.isSimpleFilter && !delayAgg &&
                 (!t.isNot() || !TreeExt.nullable(t.getValue()) && !correlation.needCountNulls)) {
        // For NOT IN, an anti join drops a row only on a match. It is therefore used only when the
        // probe value cannot be NULL and the subquery needs no NULL counting; otherwise the
        // three-valued NOT IN result needs the outer-join form.
        convertInSubQueryToSemiJoin(t, ctx);
      } else if (!delayAgg) {
        convertInSubQueryToJoin(t, ctx);
      } else {
        convertInSubQueryWithAggToJoin(t, ctx);
      }
    } finally {
      // Restored in finally so an exception thrown mid-conversion does not leave a nested id in
      // place.
      curInSubId = prevInSubId;
    }
  }

  public void convert(ExistsExpression t, DataTaskGen.Context ctx) {
    // Only Select queries can be implicit aggregations; other query kinds go straight to strategy
    // selection.
    if (t.getSubQuery().getQuery() instanceof Select) {
      Select select = (Select) t.getSubQuery().getQuery();
      if (TypeChecker.isImplicitAggregation(select)
          && (select.getPreSelect() == null || select.getPreSelect().getHaving() == null)) {
        // A trivial case. We can safely evaluate the subquery with constant rows
        // because it will always return a single row.

        t.replaceBy(treeBuilder.literal(t.pt, !t.isNot()));
        return;
      }
    }

    int prevExistsId = curExistsId;
    curExistsId = existsSeqId++;
    try {
      CorrelationContext correlation = TreeExt.correlation(t.getSubQuery());
      boolean hasAggInUdtf = false;
      if (correlation.hasCorelatedCols) {
        Select query = (Select) t.getSubQuery().getQuery();
        // A correlated EXISTS whose first select column is a table-valued function over an
        // aggregate cannot use the plain join forms, because the function's row count is not known
        // from the aggregate alone.
        hasAggInUdtf =
            query.getSelect().getColumns().get(0) instanceof TableValuedColumnSpec && DataTaskGen.hasAggFunction(query);
      }

      if ((conservative || correlation.preferDataTask) && correlation.nonJoinKeys.isEmpty()) {
        convertExistsToDataTask(t, ctx);
      } else if (correlation.isSimpleFilter
          && !hasAggInUdtf
          && (!t.isNot() || correlation.hasCorelatedCols)) {
        // An uncorrelated NOT EXISTS skips the anti join and falls through to the outer join with
        // an IS NULL test.
        convertExistsToSemiJoin(t, ctx);
      } else if (!hasAggInUdtf) {
        convertExistsToJoin(t, ctx);
      } else {
        convertExistsWithAggToJoin(t, ctx);
      }
    } finally {
      curExistsId = prevExistsId;
    }
  }

  public void convert(ScalarSubQuery t, DataTaskGen.Context ctx) {
    int prevScalarSubQueryId = curScalarSubQueryId;
    // The id is taken before any nested conversion so that inner scalar subqueries draw later ids.
    curScalarSubQueryId = scalarSubQuerySeqId++;

    try {
      CorrelationContext correlation = TreeExt.correlation(t.getSubQuery());
      if ((conservative || correlation.preferDataTask) && correlation.nonJoinKeys.isEmpty()) {
        convertScalarSubQueryToDataTask(t, ctx);
      } else if (correlation.isSimpleFilter && !correlation.hasCorelatedCols) {
        // A semi join is used only for uncorrelated scalar subqueries inside a simple filter,
        // where the filter factor can become the join condition.
        convertScalarSubQueryToSemiJoin(t, ctx);
      } else if (correlation.nonJoinKeys.isEmpty()) {
        // Equality-only correlation allows a direct left outer join; non-equality correlation
        // needs the delayed-aggregation form.
        convertScalarSubQueryToJoin(t, ctx);
      } else {
        convertScalarSubQueryWithDelayedAggToJoin(t, ctx);
      }
    } finally {
      curScalarSubQueryId = prevScalarSubQueryId;
    }
  }

  // To evaluate an IN subquery, generate a data task to execute the query
  // text for the subquery.
  private void convertInSubQueryToDataTask(InSubQuery t, DataTaskGen.Context ctx) {
    gen.scan(t.getValue(), ctx);

    // genSubQueryTask receives a callback that is given the new task id and returns the shim
    // operator the task will evaluate.
    gen.genSubQueryTask(t.getSubQuery(), "__in_subq_" + curInSubId, taskId -> convertInSubQueryToDataTask(t, taskId, ctx), ctx);
  }

  /**
   * The task's rows have the subquery value in column 0 followed by one column per inner join key,
   * matching colTypes below. The IN is replaced by value IN (placeholder), and the attached
   * refiller rewrites that expression once those rows are available.
   */
  private DataOp convertInSubQueryToDataTask(InSubQuery t, String subQueryTaskId, DataTaskGen.Context ctx) {
    List<Expression> correlatedJoinConditions =
        genInSubQuerySelectShim(t.pt, t.getSubQuery(), "__in_subq_" + curInSubId + "_shim", ctx);

    // Pops the shim pushed by genInSubQuerySelectShim, so ctx.op() now refers to the outer plan
    // against which the outer join keys are resolved.
    DataOp shimOp = ctx.pop();

    List<Expression> lhsJoinKeys = new ArrayList<>();
    List<Expression> rhsJoinKeys = new ArrayList<>();
    if (correlatedJoinConditions != null) {
      assert TreeExt.correlation(t.getSubQuery()).nonJoinKeys.isEmpty();
      collectAndResolveDataTaskCorrelatedJoinKeys(ctx.op(), correlatedJoinConditions, lhsJoinKeys, rhsJoinKeys);
    }

    Type valueType = TreeExt.type(t.getValue());
    // The placeholder carries the value's type so the temporary IN expression type-checks until it
    // is refilled.
    PlaceholderExpression valueListPlaceholder = treeBuilder.placeholder(
        t.getSubQuery().pt, "__in_subq_" + curInSubId + "_value_list", valueType);
    Expression target = new InExpression(t.getValue(),
        new SyntaxTreeNodeList<>(valueListPlaceholder));
    TreeExt.setType(target, BooleanType.BOOLEAN);

    t.replaceBy(target);

    // Example: an INT value with correlated keys of types BIGINT and STRING gives the row type
    // (INT, BIGINT, STRING).
    List<Type> colTypes = new ArrayList<>(1 + rhsJoinKeys.size());
    colTypes.add(valueType);

    for (Expression jk : rhsJoinKeys) {
      colTypes.add(TreeExt.type(jk));
    }
    TupleType targetType = new SimpleTupleType(colTypes);

    TreeExt.setRefiller(target, new TaskResultRefiller(subQueryTaskId, targetType) {
      @Override
      void refill(SyntaxTreeNode target, Iterable<List<Expression>> taskResult) {
        refillInSubQuery((InExpression)target, lhsJoinKeys, rhsJoinKeys, taskResult, t.isNot());
      }
    });

    return shimOp;
  }

  /**
   * Correlated results are grouped by key tuple in first-seen order. The IN becomes
   * DECODE(outerKey, key1, value IN (...), key2, ..., anti). Example with one key: rows (1,'a'),
   * (2,'a'), (3,'b') become DECODE(o.k, 'a', x IN (1,2), 'b', x IN (3), false).
   */
  private void refillInSubQuery(
      InExpression t,
      List<Expression> lhsJoinKeys,
      List<Expression> rhsJoinKeys,
      Iterable<List<Expression>> taskResult,
      boolean anti) {
    if (!rhsJoinKeys.isEmpty()) {
      LinkedHashMap<List<Expression>, SyntaxTreeNodeList<Expression>> results = new LinkedHashMap<>();
      for (List<Expression> row : taskResult) {
        List<Expression> joinKeyValues = new ArrayList<>(rhsJoinKeys.size());
        // Columns from index 1 on are the key values. The list serves as the map key, so grouping
        // relies on List equality over the Expression elements.
        for (int i = 1; i < row.size(); ++i) {
          joinKeyValues.add(row.get(i));
        }
        // A row whose width does not match the number of keys is skipped.
        if (joinKeyValues.size() != rhsJoinKeys.size()) {
          continue;
        }
        SyntaxTreeNodeList<Expression> values = results.get(joinKeyValues);
        if (values == null) {
          values = new SyntaxTreeNodeList<>(row.get(0));
          results.put(joinKeyValues, values);
        } else {
          values.add(row.get(0));
        }
      }
      if (results.isEmpty()) {
        // No rows at all: IN over an empty set is FALSE and NOT IN is TRUE, which is exactly the
        // value of anti.
        t.replaceBy(treeBuilder.literal(t.pt, anti));
      } else {
        // Several keys are compared as one struct, so DECODE can match them as a single value.
        Expression decodeValueArg = lhsJoinKeys.size() == 1 ? lhsJoinKeys.get(0) : structCall(lhsJoinKeys);
        // Capacity covers the value argument, a key and a result for each group, and the trailing
        // default.
        SyntaxTreeNodeList<Expression> decodeArgs = new SyntaxTreeNodeList<>(1 + 2 * results.size() + 1);
        decodeArgs.add(decodeValueArg);
        for (Map.Entry<List<Expression>, SyntaxTreeNodeList<Expression>> result : results.entrySet()) {
          List<Expression> rhsJoinKeyValues = result.getKey();
          Expression condition = rhsJoinKeys.size() == 1 ? rhsJoinKeyValues.get(0) : structCall(rhsJoinKeyValues);
          decodeArgs.add(condition);

          SyntaxTreeNodeList<Expression> values = result.getValue();
          // The probe value is put in front because the IN call takes the value first and the
          // candidates after it.
          values.add(0, TreeExt.clone(t.getValue()));

          Expression in = inCall(t.getValue().pt, values);
          if (anti) {
            in = treeBuilder.expression(in, new Operator(in.pt, OperatorType.NOT));
          }
          decodeArgs.add(in);
        }

        // The default applies to outer rows whose key matched no group; it equals the empty-result
        // answer.
        decodeArgs.add(treeBuilder.literal(t.pt, anti));

        FunctionCall decodeCall = decodeCall(t.pt, decodeArgs);
        t.replaceBy(decodeCall);
      }
    } else {
      // The position is read from the placeholder before the value list is replaced.
      ParseTreeInfo pt = t.getValueList().get(0).pt;
      SyntaxTreeNodeList<Expression> valueList = new SyntaxTreeNodeList<>();
      for (List<Expression> row : taskResult) {
        assert row.size() == 1;
        valueList.add(row.get(0));
      }
      if (valueList.isEmpty()) {
        t.replaceBy(treeBuilder.literal(pt, anti));
      } else {
        t.setValueList(valueList);

        if (anti) {
          int childId = t.childId;
          SyntaxTreeNode parent = t.getParent();
          // NOT is applied by replacing t at its slot in the parent. The child id is read first
          // because wrapping t moves it under the new NOT node.
          parent.setChild(childId, treeBuilder.not(t));
        }
      }
    }
  }

  // Convert IN subquery to semi join to filter out input values that are
  // not in subquery result.
  private void convertInSubQueryToSemiJoin(InSubQuery t, DataTaskGen.Context ctx) {
    // Scanning the value pushes the plan it depends on; that plan is popped next as the left side
    // of the join.
    gen.scan(t.getValue(), ctx);

    DataOp outerOp = ctx.pop();

    String shimName = "__in_subq_shim" + curInSubId;

    List<Expression> correlatedJoinConditions = genInSubQuerySelectShim(t.pt, t.getSubQuery(), shimName, ctx);
    Expression correlatedJoinCondition = correlatedJoinConditions == null ? null : treeBuilder.and(correlatedJoinConditions);

    DataOp shimOp = ctx.pop();
    // Column 0 of the shim is the subquery value aliased by genInSubQuerySelectShim.
    Expression inSubValueCondition = treeBuilder.eq(TreeExt.clone(t.getValue()), colRef(shimOp, 0));

    if (correlatedJoinCondition != null) {
      inSubValueCondition = treeBuilder.and(correlatedJoinCondition, inSubValueCondition);
    }

    DataOp semiJoin = new JoinOp(
        t.pt,
        outerOp,
        false,
        shimOp,
        false,
        t.isNot() ? JoinType.LEFT_ANTI : JoinType.LEFT_SEMI,
        inSubValueCondition,
        null);

    // The join now does the filtering, so the predicate left in place becomes TRUE.
    t.replaceBy(treeBuilder.literal(t.pt, true));
    ctx.push(semiJoin);
  }

  /**
   * Evaluates three-valued IN with two left outer joins: one against a per-key NULL and row check,
   * and one against the distinct subquery values. Example: x=5 against the values {1, NULL} has
   * data, finds no match and has a NULL, so both IN and NOT IN give NULL.
   */
  private void convertInSubQueryToJoin(InSubQuery t, DataTaskGen.Context ctx) {
    gen.scan(t.getValue(), ctx);

    DataOp outerOp = ctx.pop();

    String shimName = "__in_subq_shim" + curInSubId;

    List<Expression> correlatedJoinConditions = genInSubQuerySelectShim(t.pt, t.getSubQuery(), shimName, ctx);
    Expression correlatedJoinCondition = correlatedJoinConditions == null ? null : treeBuilder.and(correlatedJoinConditions);

    DataOp shimOp = ctx.pop();

    // Dedup subquery output with group by
    shimOp = genInSubQuerySelectDistinct(shimOp);

    CorrelationContext correlation = TreeExt.correlation(t.getSubQuery());

    ColumnVariableFactor rowCountRef = null;
    // Non-equality correlations can match several shim rows. Numbering the outer rows first lets
    // distinctRowCountForSubQueries keep one row for each later.
    if (!correlation.nonJoinKeys.isEmpty()) {
      rowCountRef = shimRowCountOpForSubQueries(correlation, outerOp, shimName, ctx);
      outerOp = ctx.pop();
    }

    DataOp nullCheckOp = genInSubQueryNullCheck(shimOp);
    String nullCheckAlias = shimName + "_null_check";
    // The null-check operator gets its own alias; replaceColRef redirects a clone of the
    // correlated condition from the shim alias to it.
    nullCheckOp = new TableAliasOp(Token.EOF, nullCheckOp, nullCheckAlias);

    // has_null and has_data are the first two null-check columns, so after the join they sit right
    // after the outer columns.
    int hasNulColIndex = outerOp.columns().size();
    int hasDataColIndex = outerOp.columns().size() + 1;
    // Without a correlated condition the null check has no keys and yields a single row, so the
    // join attaches that row to every outer row.
    outerOp = new JoinOp(
        t.pt,
        outerOp,
        false,
        nullCheckOp,
        correlatedJoinCondition == null,
        JoinType.LEFT_OUTER,
        replaceColRef(TreeExt.clone(correlatedJoinCondition), shimName, nullCheckAlias),
        null);

    Expression valueJoinCondition = treeBuilder.eq(TreeExt.clone(t.getValue()), colRef(shimOp, 0));
    if (correlatedJoinCondition != null) {
      valueJoinCondition = treeBuilder.and(correlatedJoinCondition, valueJoinCondition);
    }

    DataOp valueJoin = new JoinOp(
        t.pt,
        outerOp,
        false,
        shimOp,
        false,
        JoinType.LEFT_OUTER,
        valueJoinCondition,
        null);

    // The first shim column after the outer columns is the matched value. It is non-NULL only when
    // a match was found.
    Expression onlyColRef = colRef(valueJoin, outerOp.columns().size());
    // The cases in order: no subquery rows gives FALSE for IN; a match gives TRUE; a NULL probe or
    // a NULL in the subquery gives NULL; otherwise FALSE. NOT IN swaps TRUE and FALSE.
    Expression subst = treeBuilder.caseWhen(
        treeBuilder.or(
                isNull(colRef(valueJoin, hasDataColIndex)),
                treeBuilder.not(colRef(valueJoin, hasDataColIndex))
            ),
        treeBuilder.literal(t.isNot()),
        isNotNull(onlyColRef),
        treeBuilder.literal(!t.isNot()),
        treeBuilder.or(
            isNull(TreeExt.clone(t.getValue())),
            colRef(valueJoin, hasNulColIndex)
        ),
        treeBuilder.nul(PrimitiveTypes.BOOLEAN),
        treeBuilder.literal(t.isNot())
    );

    if (!correlation.nonJoinKeys.isEmpty()) {
      // Applied after the value join so duplicates from several matching shim rows collapse to one
      // row per numbered outer row.
      valueJoin = distinctRowCountForSubQueries(correlation, valueJoin, rowCountRef, shimName);
    }

    t.replaceBy(subst);
    ctx.push(valueJoin);
  }

  private void convertInSubQueryWithAggToJoin(InSubQuery t, DataTaskGen.Context ctx) {
    gen.scan(t.getValue(), ctx);
    // The popped outer plan becomes the left side of the delayed-aggregation join built by the
    // shared helper.
    convertSubQueryExprWithAggToJoin(t.getSubQuery(), ctx.pop(), "__in_subq_" + curInSubId, ctx);
  }

  private void convertExistsToDataTask(ExistsExpression t, DataTaskGen.Context ctx) {
    gen.genSubQueryTask(t.getSubQuery(), "__exists_" + curExistsId, taskId -> convertExistsToDataTask(t, taskId, ctx), ctx);
  }

  /**
   * The task rows are the correlated key tuples, one per distinct tuple since genExistsShim groups
   * by them. When uncorrelated, there is one BIGINT column that holds 1 if the subquery produced
   * rows.
   */
  private DataOp convertExistsToDataTask(ExistsExpression t, String subQueryTaskId, DataTaskGen.Context ctx) {
    List<Expression> lhsJoinKeys = new ArrayList<>();
    List<Expression> rhsJoinKeys = new ArrayList<>();

    List<Expression> correlatedJoinConditions =
        genExistsShim(t.pt, t.getSubQuery(), "__exists_" + curExistsId + "_shim", ctx);

    DataOp shimOp = ctx.pop();

    if (correlatedJoinConditions != null) {
      assert TreeExt.correlation(t.getSubQuery()).nonJoinKeys.isEmpty();
      collectAndResolveDataTaskCorrelatedJoinKeys(ctx.op(), correlatedJoinConditions, lhsJoinKeys, rhsJoinKeys);
    }

    Expression placeHolder = treeBuilder.placeholder(t.pt, "__exists" + curExistsId + "_placeholder", PrimitiveTypes.BOOLEAN);
    t.replaceBy(placeHolder);

    List<Type> colTypes;
    if (rhsJoinKeys.isEmpty()) {
      // The uncorrelated shim's only column is the constant 1 selected by genExistsShim.
      colTypes = Collections.singletonList(PrimitiveTypes.BIGINT);
    } else {
      colTypes = new ArrayList<>(1 + rhsJoinKeys.size());
      for (Expression jk : rhsJoinKeys) {
        colTypes.add(TreeExt.type(jk));
      }
    }
    TupleType targetType = new SimpleTupleType(colTypes);
    TreeExt.setRefiller(placeHolder, new TaskResultRefiller(subQueryTaskId, targetType) {
      @Override
      void refill(SyntaxTreeNode target, Iterable<List<Expression>> taskResult) {
        refillExists(target, lhsJoinKeys, rhsJoinKeys, taskResult, t.isNot());
      }
    });

    return shimOp;
  }

  /**
   * Correlated EXISTS becomes outerKey IN (key tuple of each row), negated for NOT EXISTS.
   * Uncorrelated EXISTS becomes a literal: row presence compared with anti, e.g. rows present and
   * anti true gives true != true, which is FALSE.
   */
  private void refillExists(
      SyntaxTreeNode target,
      List<Expression> lhsJoinKeys,
      List<Expression> rhsJoinKeys,
      Iterable<List<Expression>> taskResult,
      boolean anti) {
    if (!rhsJoinKeys.isEmpty()) {
      Expression inValueArg = lhsJoinKeys.size() == 1 ? lhsJoinKeys.get(0) : structCall(lhsJoinKeys);
      SyntaxTreeNodeList<Expression> inArgs = new SyntaxTreeNodeList<>();
      inArgs.add(inValueArg);

      for (List<Expression> row : taskResult) {
        // Each row holds only key values, so with several keys the whole row is packed into a
        // struct.
        Expression condition = rhsJoinKeys.size() == 1 ? row.get(0) : structCall(row);
        inArgs.add(condition);
      }
      // Only the probe argument was added, so the task returned nothing: EXISTS is FALSE and NOT
      // EXISTS is TRUE.
      if (inArgs.size() == 1) {
        target.replaceBy(treeBuilder.literal(target.pt, anti));
      } else {
        Expression subst = inCall(target.pt, inArgs);
        if (anti) {
          subst = treeBuilder.not(subst);
        }
        target.replaceBy(subst);
      }
    } else {
      target.replaceBy(treeBuilder.literal(target.pt, taskResult.iterator().hasNext() != anti));
    }
  }

  private void convertExistsToSemiJoin(ExistsExpression t, DataTaskGen.Context ctx) {
    DataOp outerOp = ctx.pop();

    List<Expression> correlatedJoinConditions =
        genExistsShim(t.pt, t.getSubQuery(), "__exists_" + curExistsId + "_shim", ctx);

    DataOp shimOp = ctx.pop();

    Expression joinCondition = correlatedJoinConditions == null ? null : treeBuilder.and(correlatedJoinConditions);

    // Without correlation the shim has at most one row and the join has no condition, so semi
    // keeps every outer row if any subquery row exists, and anti keeps every row only if none
    // exists.
    DataOp op = new JoinOp(
        t.pt,
        outerOp,
        false,
        shimOp,
        correlatedJoinConditions == null,
        t.isNot() ? JoinType.LEFT_ANTI : JoinType.LEFT_SEMI,
        joinCondition,
        null);
    ctx.push(op);

    // The join decides which rows survive, so the predicate left behind is TRUE.
    t.replaceBy(treeBuilder.literal(t.pt, true));
  }

  /**
   * The shim has one row per correlated key tuple. After the left outer join, its first column is
   * NULL exactly for outer rows without a match, and that NULL test becomes the EXISTS result.
   */
  private void convertExistsToJoin(ExistsExpression t, DataTaskGen.Context ctx) {
    DataOp outerOp = ctx.pop();

    String shimName = "__exists_" + curExistsId + "_shim";
    List<Expression> correlatedJoinConditions =
        genExistsShim(t.pt, t.getSubQuery(), shimName, ctx);

    DataOp shimOp = ctx.pop();

    CorrelationContext correlation = TreeExt.correlation(t.getSubQuery());

    ColumnVariableFactor rowCountRef = null;
    if (!correlation.nonJoinKeys.isEmpty()) {
      rowCountRef = shimRowCountOpForSubQueries(correlation, outerOp, shimName, ctx);
      outerOp = ctx.pop();
    }

    DataOp op = new JoinOp(
        t.pt,
        outerOp,
        false,
        shimOp,
        correlatedJoinConditions == null,
        JoinType.LEFT_OUTER,
        correlatedJoinConditions == null ? null : treeBuilder.and(correlatedJoinConditions),
        null);

    ColumnVariableFactor countColRef = colRef(op, outerOp.columns().size());
    // IS NOT NULL for EXISTS and IS NULL for NOT EXISTS; for a non-nullable column the isNull
    // helper folds this to a literal.
    Expression subst = isNull(countColRef, !t.isNot());

    if (!correlation.nonJoinKeys.isEmpty()) {
      // Removes duplicates created when non-equality correlations match several shim rows for one
      // outer row.
      op = distinctRowCountForSubQueries(correlation, op, rowCountRef, shimName);
    }
    ctx.push(op);
    t.replaceBy(subst);
  }

  private void convertExistsWithAggToJoin(ExistsExpression t, DataTaskGen.Context ctx) {
    convertSubQueryExprWithAggToJoin(t.getSubQuery(), ctx.pop(), "__exists_" + curExistsId, ctx);
  }

  /**
   * Reduces the subquery to distinct rows. When correlated, it groups by the exposed key columns.
   * When uncorrelated, it groups a constant 1 on a constant key, so the shim has one row if the
   * subquery produced any and none otherwise.
   */
  private List<Expression> genExistsShim(
      ParseTreeInfo pt,
      SubQuery src,
      String shimName,
      DataTaskGen.Context ctx) {
    List<Expression> correlatedJoinConditions =
        genSubQuerySelectShim("__exists_" + curExistsId, src, shimName, null, ctx);

    DataOp op = ctx.pop();

    String alias = "__exists_" + curInSubId + "_value";

    SyntaxTreeNodeList<ExpressionColumnSpec> shimCols;
    SyntaxTreeNodeList<ColumnVariableFactor> groupKeys;
    if (correlatedJoinConditions != null) {
      // See notes in genSubQuerySelectShim()
      shimCols = DataTaskGen.colInfos2Specs(
          op.columns().subList(TreeExt.tableType(src.getQuery()).getColumnCount(), op.columns().size()));

      groupKeys = new SyntaxTreeNodeList<>(shimCols.size());
      for (ExpressionColumnSpec shimCol : shimCols) {
        groupKeys.add(TreeExt.clone((ColumnVariableFactor) shimCol.getExpression()));
      }
    } else {
      shimCols = new SyntaxTreeNodeList<>(treeBuilder.columnSpec(treeBuilder.literal(1L), alias));

      // The simple filtercase with no correlated join condition, there might
      // be output for NULL input, such as count().
      // We still create a special grouping key.
      String constantGk = "__exists_" + curInSubId + "_constant_gk";
      // Appends the constant grouping column to the subquery output without dropping its columns.
      op = new SelectOp(
          Token.EOF,
          op,
          true,
          new SyntaxTreeNodeList<ExpressionColumnSpec>(
              treeBuilder.columnSpec(treeBuilder.literal(1L), constantGk)));
      groupKeys = new SyntaxTreeNodeList<>(
          treeBuilder.colRef(treeBuilder.identifier(constantGk), PrimitiveTypes.BIGINT));
    }

    // An aggregation without aggregate functions acts as DISTINCT over the grouping keys.
    op = new AggOp(Token.EOF, op, groupKeys, null, null, null);
    op = new SelectOp(pt, op, shimCols);
    ctx.push(new TableAliasOp(pt, op, shimName));

    return correlatedJoinConditions;
  }

  void convertScalarSubQueryToDataTask(ScalarSubQuery t, DataTaskGen.Context ctx) {
    gen.genSubQueryTask(t.getSubQuery(), "__subq_" + curScalarSubQueryId,
        taskId -> convertScalarSubQueryToDataTask(t, taskId, ctx), ctx);
  }

  /**
   * For a correlated subquery the task's result also gets a union row computed over empty input,
   * with NULL keys. It carries the value an unmatched outer row should see, e.g. 0 for COUNT, and
   * refillScalarSubQuery uses it as the DECODE default.
   */
  private DataOp convertScalarSubQueryToDataTask(
      ScalarSubQuery t, String subQueryTaskId, DataTaskGen.Context ctx) {

    Select select = (Select) t.getSubQuery().getQuery();
    // The select list is cloned before the shim is built, because building the shim rewrites the
    // select in place.
    SyntaxTreeNodeList<ColumnSpec> colSpecs = TreeExt.clone(select.getSelect().getColumns());

    List<Expression> correlatedJoinConditions =
        genScalarSubQuerySelectShim(t.pt, t, "__scalar_subq_" + curScalarSubQueryId + "_shim", ctx);

    DataOp shimOp = ctx.pop();

    if (correlatedJoinConditions != null) {
      // Evaluates the cloned select list over an empty VALUES input, which gives each aggregate's
      // result for no input rows.
      DataOp emptyInputShimOp = generateEmptyInputInstrument(colSpecs, null, ctx);
      SyntaxTreeNodeList<ExpressionColumnSpec> nullRhsKeyCols =
          new SyntaxTreeNodeList<>(correlatedJoinConditions.size());
      for (Expression condition0 : correlatedJoinConditions) {
        BinaryExpression condition = (BinaryExpression)condition0;
        // Each key column is a typed NULL named after the shim's key alias, so the union row lines
        // up with the shim's key columns.
        nullRhsKeyCols.add(
            treeBuilder.columnSpec(
                treeBuilder.nul(condition.getRHS().pt, TreeExt.type(condition.getRHS())),
                TreeExt.clone((ColumnVariableFactor) condition.getRHS()).getName()));
      }
      SelectOp emptyInputRowGenerator =
          new SelectOp(
              select.pt,
              emptyInputShimOp,
              true,
              nullRhsKeyCols);
      shimOp = new UnionAllOp(select.pt, shimOp, emptyInputRowGenerator);
    }

    Expression placeHolder =
        treeBuilder.placeholder(t.pt, "__subq" + curScalarSubQueryId + "_placeholder", TreeExt.type(t));
    t.replaceBy(placeHolder);

    List<Expression> lhsJoinKeys = new ArrayList<>();
    List<Expression> rhsJoinKeys = new ArrayList<>();
    if (correlatedJoinConditions != null) {
      assert TreeExt.correlation(t.getSubQuery()).nonJoinKeys.isEmpty();
      collectAndResolveDataTaskCorrelatedJoinKeys(ctx.op(), correlatedJoinConditions, lhsJoinKeys, rhsJoinKeys);
    }

    List<Type> colTypes = new ArrayList<>();
    Type type = TreeExt.type(t);
    // A multi-column scalar subquery has a tuple type; its fields become separate result columns
    // ahead of the key columns.
    if (type instanceof TupleType) {
      colTypes.addAll(((TupleType) type).getFieldTypes());
    } else {
      colTypes.add(type);
    }

    for (Expression jk : rhsJoinKeys) {
      colTypes.add(TreeExt.type(jk));
    }

    TupleType targetType = new SimpleTupleType(colTypes);

    TaskRefiller refiller = new TaskResultRefiller(subQueryTaskId, targetType) {
      @Override
      void refill(SyntaxTreeNode target, Iterable<List<Expression>> taskResult) {
        refillScalarSubQuery(target, targetType, lhsJoinKeys, rhsJoinKeys, taskResult);
      }
    };

    TreeExt.setRefiller(placeHolder, refiller);
    return shimOp;
  }

  /**
   * With keys, each row gives DECODE(outerKey, key, value, ...). The NULL-key row from the union
   * supplies the default. Example with one key: rows (10,'a'), (20,'b'), (0,NULL) give DECODE(o.k,
   * 'a', 10, 'b', 20, 0).
   */
  private void refillScalarSubQuery(
      SyntaxTreeNode target,
      TupleType targetType,
      List<Expression> lhsJoinKeys,
      List<Expression> rhsJoinKeys,
      Iterable<List<Expression>> taskResult) {
    Expression subst;
    if (!rhsJoinKeys.isEmpty()) {
      Expression decodeValueArg = lhsJoinKeys.size() == 1 ? lhsJoinKeys.get(0) : structCall(lhsJoinKeys);
      // The value fields come before the key fields. Example: 3 fields and 1 key give index 2, so
      // the value is the struct of the first two columns.
      int rhsJoinKeyValueIndex = targetType.getFieldCount() - rhsJoinKeys.size();
      Expression defaultValue = null;
      SyntaxTreeNodeList<Expression> decodeArgs = new SyntaxTreeNodeList<>();
      decodeArgs.add(decodeValueArg);
      for (List<Expression> row : taskResult) {
        assert targetType.getFieldCount() == row.size();
        Expression value = rhsJoinKeyValueIndex == 1
            ? row.get(0) : structCall(row.subList(0, rhsJoinKeyValueIndex));

        // A NULL in the first key column marks the row added from empty input; it becomes the
        // default and adds no DECODE branch.
        if (row.get(rhsJoinKeyValueIndex) instanceof Null) {
          defaultValue = value;
          continue;
        }

        Expression condition = rhsJoinKeys.size() == 1
            ? row.get(rhsJoinKeyValueIndex) : structCall(row.subList(rhsJoinKeyValueIndex, row.size()));

        decodeArgs.add(condition);
        decodeArgs.add(value);
      }
      assert defaultValue != null;
      // If only the empty-input row came back, every outer row gets that value and no DECODE is
      // needed.
      if (decodeArgs.size() == 1) {
        subst = defaultValue;
      } else {
        decodeArgs.add(defaultValue);
        subst = decodeCall(target.pt, decodeArgs);
      }
    } else {
      Iterator<List<Expression>> rowIt = taskResult.iterator();
      // Uncorrelated: only the first row is read, and a multi-column row is packed into a struct.
      List<Expression> row = rowIt.next();
      Expression value;
      if (row.size() == 1) {
        value = row.get(0);
      } else {
        assert row.size() > 1;
        value = structCall(row);
      }
      subst = value;
    }
    target.replaceBy(subst);
  }

  private void convertScalarSubQueryToSemiJoin(ScalarSubQuery t, DataTaskGen.Context ctx) {
    DataOp outerOp = ctx.pop();

    genScalarSubQuerySelectShim(t.pt, t, "__subq_" + curScalarSubQueryId + "_shim", ctx);

    DataOp shimOp = ctx.pop();

    // Passing no correlated conditions makes the factor that contains the subquery the whole join
    // condition.
    constructSubQuerySemiJoin(t.getSubQuery(), outerOp, shimOp, null, false, ctx);
  }

  private void convertScalarSubQueryToJoin(ScalarSubQuery t, DataTaskGen.Context ctx) {
    // A plain and simple rewrite that fail to preserve the semantics of rewritten
    // expression. The rewritten subquery is no longer a ScalarSubquery but a regular
    // JOIN (non-correlated). So the correlation in the JOIN must be broken here and
    // correctness must be maintained because the operator tree after this rewrite
    // will be subject to later rewrites. For example, to rewrite a scalar subquery
    // to subquery, a dedicated group-by operator will be constructed over the
    // subquery part and if this group-by operator is mixed with outer query plans
    // because of correlated subquery, it will lead to data corruption.
    //
    // This rewrite does a few things for correctness check:
    // 1. constant folding to idetify which subquery expression an be broken right
    //    here without the need of being correctly rewritten for semantic preserving.
    //    For example, an IN subquery wth empty input always evaluate to FALSE, thus
    //    needs no rewrite for correctness.
    // 2. construct data instrumentation to detection special cases that still requires
    //    here cuz constant folding won't work;

    String keyPrefix = "__subq_" + curScalarSubQueryId;
    String shimName = keyPrefix + "_shim";
    DataOp outerOp = ctx.pop();

    // The type of the subquery's first output column, used for typed NULL substitutes.
    Type valueType = TreeExt.tableType(t.getSubQuery().getQuery()).getFieldType(0);

    CorrelationContext correlation = TreeExt.correlation(t.getSubQuery());

    // When set, the array holds the value on empty input at [0], the UDTF indicator at [1] and the
    // HAVING result on empty input at [2].
    Expression[] emptyAggSubst = null;
    if (correlation.hasCorelatedCols) {
      emptyAggSubst = generateEmptyInputAggValueJoin(outerOp, t.getSubQuery(), keyPrefix, ctx);
      DataOp op = ctx.pop();

      // The same operator coming back means no empty-input instrument join was added, so the
      // empty-input value is a plain expression that can be folded.
      if (op == outerOp && correlation.isSimpleFilter) {
        if (emptyAggSubst == null) {
          emptyAggSubst = new Expression[]{treeBuilder.nul(Token.EOF, valueType), null, null};
        }

        // The subquery's enclosing conjunct or disjunct decides whether unmatched outer rows can
        // pass the filter.
        Expression parent = findSubQueryParentFactor(t.getSubQuery());

        Object value;
        if (parent == t) {
          constantFolding.fold(emptyAggSubst[0]);
          value = TreeExt.value(emptyAggSubst[0]);
        } else {
          // Swaps the empty value in, clones the factor, then swaps the subquery back, so the
          // folded copy sees the empty value while the tree keeps the subquery.
          t.replaceBy(emptyAggSubst[0]);
          Expression parentVal = TreeExt.clone(parent);
          emptyAggSubst[0].replaceBy(t);
          constantFolding.fold(parentVal);

          value = TreeExt.value(parentVal);
        }
        // If the factor is NULL or FALSE when no inner rows match, such outer rows are filtered
        // anyway, so a semi join gives the same result. Example: (SELECT MAX(y) ...) > 5 folds to
        // NULL > 5, which is NULL.
        if (value == NullValue.NUL || value == Boolean.FALSE) {
          // TODO: need construct shim op only when required. eliminate
          // shim op paths in the following branch in order to avoid
          // retrieving data and extra round of evaluation.
          List<Expression> correlatedJoinConditions = genScalarSubQuerySelectShim(t.pt, t, shimName, ctx);
          constructSubQuerySemiJoin(t.getSubQuery(), outerOp, ctx.pop(), correlatedJoinConditions, false, ctx);
          return;
        }
      } else {
        // The outer plan now includes the instrument join whose columns the substitute expression
        // refers to.
        outerOp = op;
      }
    }

    List<Expression> correlatedJoinConditions = genScalarSubQuerySelectShim(t.pt, t, shimName, ctx);

    DataOp shimOp = ctx.pop();
    Expression subQueryPlaceholder = colRef(shimOp, 0);

    if (emptyAggSubst != null) {
      // A NULL right-hand key after the left join marks an outer row with no match. Such rows take
      // the empty-input value, set to NULL where the empty-input HAVING is not true; other rows
      // take the shim value.
      subQueryPlaceholder = ifCall(
          t.pt,
          isNull(TreeExt.clone((BinaryExpression) correlatedJoinConditions.get(0)).getRHS()),
          emptyAggSubst[2] == null ? emptyAggSubst[0]
          : ifCall(Token.EOF, emptyAggSubst[2], emptyAggSubst[0], treeBuilder.nul(valueType)),
          subQueryPlaceholder);
    }

    // An uncorrelated shim is joined INNER with no condition; a correlated one is joined LEFT
    // OUTER so unmatched outer rows survive.
    DataOp op = new JoinOp(
        t.pt,
        outerOp,
        false,
        shimOp,
        correlatedJoinConditions == null,
        correlatedJoinConditions == null ? JoinType.INNER : JoinType.LEFT_OUTER,
        correlatedJoinConditions == null ? null : treeBuilder.and(correlatedJoinConditions),
        null);
    t.replaceBy(subQueryPlaceholder);
    ctx.push(op);
  }

  /**
   * When the subquery is not known to return one row, AT_MOST_ONE_ROW aggregates the value per key
   * tuple and keeps the original column name, so the shim has at most one row per key.
   */
  private List<Expression> genScalarSubQuerySelectShim(
      ParseTreeInfo pt,
      ScalarSubQuery t,
      String shimName,
      DataTaskGen.Context ctx) {
    List<Expression> correlatedJoinConditions =
        genSubQuerySelectShim(
            "__scalar_subq_" + curScalarSubQueryId, t.getSubQuery(), shimName, null, ctx);

    DataOp op = ctx.pop();
    if (!TreeExt.singleRow(t)) {
      ColumnInfo valueColInfo = op.columns().get(0);
      FunctionCall agg = treeBuilder.functionCall(
          treeBuilder.qName("AT_MOST_ONE_ROW"),
          new SyntaxTreeNodeList<Expression>(
              colRef(op, 0)),
          FunctionCategory.AGGREGATOR,
          true);
      SyntaxTreeNodeList<ColumnVariableFactor> gbKeys = new SyntaxTreeNodeList<>(op.columns().size() - 1);
      // skip the first column, which is the value, and group on the other columns
      for (int i = 1; i < op.columns().size(); ++i) {
        gbKeys.add(colRef(op, i));
      }
      op = new AggOp(
          Token.EOF,
          op,
          gbKeys,
          new SyntaxTreeNodeList<>(agg),
          Collections.singletonList(valueColInfo.name),
          null);
    }
    ctx.push(new TableAliasOp(pt, op, shimName));

    return correlatedJoinConditions;
  }

  // Exists or scalar subquery can be transformed with an intermediate join
  // with the outer query plan before extraction of other correlated join
  // keys and the query plan can be used for computing group-by operator for
  // the correlation context.

  private void convertScalarSubQueryWithDelayedAggToJoin(ScalarSubQuery t, DataTaskGen.Context ctx) {
    // The popped outer plan is handed to the shared delayed-aggregation rewrite.
    convertSubQueryExprWithAggToJoin(t.getSubQuery(), ctx.pop(), "__subq_" + curScalarSubQueryId, ctx);
  }

  /**
   * Moves a correlated aggregation above the join. The shim returns raw rows plus a constant
   * marker and is left-joined to the row-numbered outer plan. The join result is grouped by outer
   * keys, row number and marker to compute the aggregate for each outer row, and the result is
   * then mapped to the IN, EXISTS or scalar value.
   */
  private void convertSubQueryExprWithAggToJoin(SubQuery subQuery, DataOp outerOp, String keyPrefix, DataTaskGen.Context ctx) {
    CorrelationContext correlation = TreeExt.correlation(subQuery);
    assert correlation != null && correlation.hasCorelatedCols;

    assert subQuery.getQuery() instanceof Select;
    assert DataTaskGen.hasAggFunction((Select)subQuery.getQuery());

    String shimName = keyPrefix + "_shim";
    Expression parent = (Expression) subQuery.getParent();
    Select select = (Select) subQuery.getQuery();
    Filter having = select.getPreSelect() == null ? null : select.getPreSelect().getHaving();

    Type valueType = TreeExt.tableType(subQuery.getQuery()).getFieldType(0);
    // Only IN and EXISTS can be negated; a scalar subquery keeps isNot false.
    boolean isNot =
        correlation.type == CorrelationContext.Type.EXISTS &&
        ((ExistsExpression)parent).isNot() ||
        correlation.type == CorrelationContext.Type.IN &&
        ((InSubQuery)parent).isNot() ;

    boolean hasUdtf = select.getSelect().getColumns().get(0) instanceof TableValuedColumnSpec;
    boolean hasEmptyData =
        select.getPreSelect() == null || select.getPreSelect().getGroupBy() == null;

    Expression[] emptyAggSubst = null;
    // Without GROUP BY an aggregate yields a row for empty input, so the empty-input value must be
    // known for unmatched outer rows.
    if (hasEmptyData) {
      emptyAggSubst =
          generateEmptyInputAggValueJoin(outerOp, subQuery, keyPrefix, ctx);

      DataOp op = ctx.pop();
      assert emptyAggSubst != null;

      // With no instrument join, a simple filter and equality-only keys, a semi join is enough
      // when unmatched outer rows are rejected anyway.
      if (outerOp == op && correlation.isSimpleFilter && correlation.nonJoinKeys.isEmpty()) {

        Expression emptyHavingResult = emptyAggSubst[2];
        Object emptyHavingValue = null;
        if (emptyHavingResult != null) {
          emptyHavingValue = TreeExt.value(emptyHavingResult);
        }

        boolean semijoin = false;
        // A HAVING that is NULL or FALSE on empty input removes the single empty group, so
        // unmatched rows get no value and fail the filter.
        if (emptyHavingValue == NullValue.NUL || emptyHavingValue == Boolean.FALSE) {
          semijoin = true;
        } else if (!hasUdtf) {
          // cardinality for UDTF is uncertain, skip for code simplication
          Expression factor = getSubQueryJoinFactor(subQuery, correlation, emptyAggSubst[0]);

          constantFolding.fold(factor);
          Object value = TreeExt.value(factor);
          if (value == NullValue.NUL || value == Boolean.FALSE) {
            semijoin = true;
          }
        }

        if (semijoin) {
          // TODO eliminate shim op
          List<Expression> joinCondition = genSubQuerySelectShim(keyPrefix, subQuery, shimName, null, ctx);
          constructSubQuerySemiJoin(subQuery, outerOp, new TableAliasOp(Token.EOF, ctx.pop(), shimName), joinCondition, isNot, ctx);
          return;
        }
      }

      outerOp = op;
    }

    // The constant 0 column is selected in the shim under a dummy alias. After the left outer join
    // it is NULL exactly for outer rows with no inner match.
    BigintLiteral exp = treeBuilder.literal(0L);
    ExpressionColumnSpec substCol = treeBuilder.columnSpec(exp, keyPrefix + "__dummy_");
    ColumnVariableFactor notNullCol =
        treeBuilder.colRef(
            treeBuilder.identifier(shimName),
            treeBuilder.identifier(substCol.getAlias().name()),
            TreeExt.type(exp));

    // Passing substCol makes genSubQuerySelectShim move the aggregate, GROUP BY and HAVING into
    // correlation.delayed* and put the marker in the first select column.
    List<Expression> joinCondition = genSubQuerySelectShim(keyPrefix, subQuery, shimName, substCol, ctx);
    DataOp shimOp = new TableAliasOp(Token.EOF, ctx.pop(), shimName);

    // The row number tells apart outer rows with equal keys, so grouping does not merge them.
    ColumnVariableFactor rnColRef = shimRowCountOpForSubQueries(correlation, outerOp, shimName, ctx);
    DataOp outerOpWithRN = ctx.pop();

    ctx.push(
        new JoinOp(
            Token.EOF,
            outerOpWithRN,
            false,
            shimOp,
            false,
            JoinType.LEFT_OUTER,
            treeBuilder.and(joinCondition),
            null));

    SyntaxTreeNodeList<ColumnVariableFactor> outerOpKeys =
        new SyntaxTreeNodeList<>(collectOuterOpKeys(correlation));

    GroupByClause groupByClause;
    // Grouping keys are the subquery's own GROUP BY keys, if any, then the outer keys, the row
    // number and the marker.
    if (correlation.delayedGroupBy != null) {
      groupByClause = correlation.delayedGroupBy;
      groupByClause.getKeys().addAll(TreeExt.clone(outerOpKeys));
      groupByClause.getKeys().add(TreeExt.clone(rnColRef));
      groupByClause.getKeys().add(TreeExt.clone(notNullCol));
    } else {
      SyntaxTreeNodeList<Expression> keys = new SyntaxTreeNodeList<>(outerOpKeys.size() + 1);
      keys.addAll(TreeExt.clone(outerOpKeys));
      keys.add(TreeExt.clone(rnColRef));
      keys.add(TreeExt.clone(notNullCol));
      groupByClause = new GroupByClause(Token.EOF, keys, false);
    }

    Set<ColumnVariableFactor> keys = new HashSet<>(outerOpKeys);
    keys.add(rnColRef);

    // Other outer columns are added as grouping keys so they survive the aggregation; keys.add
    // returns false for columns already present, which are skipped.
    for (ColumnInfo columnInfo : outerOp.columns()) {
      ColumnVariableFactor colRef = treeBuilder.colRef(
              columnInfo.tableName == null ? null : treeBuilder.identifier(columnInfo.tableName),
              treeBuilder.identifier(columnInfo.name),
              columnInfo.type);
      if (keys.add(colRef)) {
        // Indicate to downstream stages that grouping keys that contain
        // all column references from outer plan are functionally depdendent
        // on outer keys and thus can be pruned from group-by keys.
        TreeExt.setPrunable(colRef);
        groupByClause.getKeys().add(TreeExt.clone(colRef));
      }
    }

    // The select list is the outer columns, the marker, the delayed aggregate (or the UDTF
    // arguments) and the delayed HAVING.
    SyntaxTreeNodeList<ColumnSpec> cols = new SyntaxTreeNodeList<>(DataTaskGen.colInfos2Specs(outerOpWithRN.columns()));
    cols.add(treeBuilder.columnSpec(TreeExt.clone(notNullCol)));
    if (hasUdtf) {
      int i = 0;
      // Each UDTF argument becomes its own computed column, and the function's argument is
      // rewritten to reference it, so ApplyOp can later call the UDTF on the grouped values.
      for (Expression arg : ((TableValuedColumnSpec) correlation.delayedAgg).getFunction().getArguments()) {
        String alias = keyPrefix + "_agg" + i++;
        arg.replaceBy(treeBuilder.colRef(treeBuilder.identifier(alias), TreeExt.type(arg)));
        cols.add(treeBuilder.columnSpec(arg, treeBuilder.identifier(alias)));
      }
    } else {
      cols.add(treeBuilder.columnSpec(
          ((ExpressionColumnSpec) correlation.delayedAgg).getExpression(),
          treeBuilder.identifier(keyPrefix + "_result")));
    }
    if (correlation.delayedHaving != null) {
      cols.add(treeBuilder.columnSpec(correlation.delayedHaving.getExpression(), keyPrefix + "_having"));
    }

    gen.computeSelectLot(
        new PreSelectClauses(Token.EOF, null, null, groupByClause, null, null), new SelectClause(Token.EOF, false, null, cols), null, ctx);

    DataOp aggOp = ctx.pop();
    Expression resultColRef =
        treeBuilder.colRef(treeBuilder.identifier(keyPrefix + "_result"), valueType);
    ColumnVariableFactor havingRef =
        treeBuilder.colRef(treeBuilder.identifier(keyPrefix + "_having"), PrimitiveTypes.BOOLEAN);

    // A group whose HAVING is FALSE or NULL produces no subquery row.
    Expression havingNotTrue =
        treeBuilder.or(
            treeBuilder.not(havingRef), isNull(TreeExt.clone(havingRef)));

    // No UDTF indicator: the result comes from one CASE. Unmatched rows take the empty-input
    // value, gated by the empty-input HAVING when that exists. Rows failing HAVING take the no-row
    // substitute, and all others take the aggregate result.
    if (emptyAggSubst != null && emptyAggSubst[1] == null) {
      Expression emptyValue = getSubQuerySubstExpr(subQuery, correlation, emptyAggSubst[0]);
      if (emptyAggSubst[2] != null) {
        emptyValue = treeBuilder.caseWhen(
            emptyAggSubst[2], emptyValue, getSubQuerySubstExpr(subQuery, correlation, null));
      }

      List<Expression> exprs = new ArrayList<>();
      exprs.add(isNull(notNullCol));
      exprs.add(emptyValue);
      if (having != null) {
        exprs.add(havingNotTrue);
        exprs.add(getSubQuerySubstExpr(subQuery, correlation, null));
      }
      exprs.add(getSubQuerySubstExpr(subQuery, correlation, resultColRef));
      CaseWhen substr = treeBuilder.caseWhen(exprs);
      parent.replaceBy(isNot ? treeBuilder.not(substr) : substr);
      ctx.push(aggOp);
      return;
    }

    if (hasUdtf) {
      // Runs the UDTF on each grouped row; a NULL output is treated like a missing row.
      aggOp = new ApplyOp(
          Token.EOF,
          aggOp,
          aggOp.columns().size(),
          true,
          ((TableValuedColumnSpec) correlation.delayedAgg).getFunction(),
          Collections.singletonList(keyPrefix + "_result"),
          shimName + "_udtf");
      resultColRef = colRef(aggOp, 0);
      resultColRef = treeBuilder.caseWhen(
          isNull(TreeExt.clone(resultColRef)),
          getSubQuerySubstExpr(subQuery, correlation, null),
          getSubQuerySubstExpr(subQuery, correlation, resultColRef));
    } else {
      resultColRef = getSubQuerySubstExpr(subQuery, correlation, resultColRef);
    }

    // Scalar: rows are numbered per key set. Where HAVING holds, the row number goes through
    // ONE_OR_ERROR with the not-one-row message; otherwise row 1 is kept.
    if (correlation.type == CorrelationContext.Type.SCALAR) {
      aggOp = new WindowOp(
          Token.EOF,
          aggOp,
          new SyntaxTreeNodeList<>(
              treeBuilder.windowFunctionCall(Token.EOF, "ROW_NUMBER", new SyntaxTreeNodeList<Expression>(), TreeExt.clone(new SyntaxTreeNodeList(keys)), null)),
          Collections.singletonList(keyPrefix + "_rn_rn"));

      ColumnVariableFactor rn = colRef(aggOp, 0);
      FunctionCall oneOrError = oneOrError(rn);

      Expression filtering = treeBuilder.eq(
          treeBuilder.caseWhen(havingRef, oneOrError, TreeExt.clone(rn)),
          treeBuilder.literal(1L));
      aggOp = new FilterOp(subQuery.pt, aggOp, filtering);

      parent.replaceBy(resultColRef);
      ctx.push(aggOp);
      return;
    }

    Expression emptyValue;
    if (emptyAggSubst != null) {
      assert hasUdtf;
      // IN with a UDTF on empty input: a match in the collected set gives TRUE, NULL outputs give
      // NULL, otherwise FALSE.
      if (emptyAggSubst[1] != null && correlation.type == CorrelationContext.Type.IN) {
        emptyValue = treeBuilder.functionCall(
            treeBuilder.qName("ARRAY_CONTAINS"),
            new SyntaxTreeNodeList<Expression>(emptyAggSubst[0], TreeExt.clone(((InSubQuery)parent).getValue())),
            FunctionCategory.SCALAR,
            true);
        emptyValue = treeBuilder.caseWhen(
            emptyValue, treeBuilder.literal(true),
            treeBuilder.gt(emptyAggSubst[1], treeBuilder.literal(0L)), treeBuilder.nul(PrimitiveTypes.BOOLEAN),
            treeBuilder.literal(false));
      } else {
        emptyValue = getSubQuerySubstExpr(subQuery, correlation, emptyAggSubst[0]);
      }
    } else {
      emptyValue = getSubQuerySubstExpr(subQuery, correlation, null);
    }

    List<Expression> cases = new ArrayList<>();
    cases.add(isNull(TreeExt.clone(notNullCol)));
    cases.add(emptyValue);
    if (having != null) {
      cases.add(havingNotTrue);
      cases.add(getSubQuerySubstExpr(subQuery, correlation, null));
    }
    cases.add(resultColRef);
    Expression value = treeBuilder.caseWhen(cases);

    // Encodes TRUE as 2, NULL as 1 and FALSE as 0, so MAX across UDTF rows acts as a three-valued
    // OR. Example: FALSE and NULL give MAX 1, which is NULL.
    value =
        treeBuilder.caseWhen(
            value,
            treeBuilder.literal(2L),
            isNull(TreeExt.clone(value)),
            treeBuilder.literal(1L),
            treeBuilder.literal(0L));

    aggOp = new SelectOp(
        Token.EOF,
        aggOp,
        true,
        new SyntaxTreeNodeList<ExpressionColumnSpec>(treeBuilder.columnSpec(value, keyPrefix + "_one_row_result")));

    FunctionCall max = treeBuilder.functionCall(
        treeBuilder.qName("MAX"),
        new SyntaxTreeNodeList<Expression>(colRef(aggOp, aggOp.columns().size() - 1)),
        FunctionCategory.AGGREGATOR,
        true);

    // Grouping by the outer keys and row number collapses the UDTF rows back to one per outer row.
    aggOp = new AggOp(
        Token.EOF, aggOp, TreeExt.clone(new SyntaxTreeNodeList(keys)), new SyntaxTreeNodeList<>(max), Collections.singletonList(keyPrefix + "_result"), null);

    // Decodes the encoded maximum into TRUE, NULL or FALSE, swapping TRUE and FALSE for NOT.
    Expression inSubRes = treeBuilder.caseWhen(
        treeBuilder.eq(colRef(aggOp, 0), treeBuilder.literal(2L)), treeBuilder.literal(!isNot),
        treeBuilder.eq(colRef(aggOp, 0), treeBuilder.literal(1L)), treeBuilder.nul(Token.EOF, PrimitiveTypes.BOOLEAN),
        treeBuilder.eq(colRef(aggOp, 0), treeBuilder.literal(0L)), treeBuilder.literal(isNot));
    parent.replaceBy(inSubRes);
    ctx.push(aggOp);
  }

  /**
   * Works out what the first select column and HAVING give on empty input. Built-in aggregates
   * other than COLLECT_LIST/COLLECT_SET are replaced in clones: COUNT by 0, the rest by typed
   * NULL. COLLECT_*, non-built-in aggregates and UDTFs need real evaluation over an empty input
   * joined to the outer plan. The outer plan, joined or not, is pushed.
   */
  private Expression[] generateEmptyInputAggValueJoin(DataOp outerOp, SubQuery subQuery, String keyPrefix, DataTaskGen.Context ctx) {
    assert subQuery.getQuery() instanceof Select;

    Select select = (Select) subQuery.getQuery();
    ColumnSpec colSpec = TreeExt.clone(select.getSelect().getColumns().get(0));
    Filter having = TreeExt.clone(
        select.getPreSelect() == null ? null : select.getPreSelect().getHaving());

    // Single-element arrays let the anonymous scanner set flags the method reads afterwards.
    boolean hasAgg[] = new boolean[1];
    boolean requireEmptyInputInstrument[] = new boolean[1];
    TreeScanner<Void, Void> treeScanner = new TreeCurrentQueryExpressionScanner<Void, Void>() {
      @Override
      public Void visit(FunctionCall t, Void v) {
        // Children are visited first, so nested calls are handled before their enclosing call.
        super.visit(t, v);

        ResolvedFunctionSignature sig = TreeExt.sig(t);
        Function fun = sig.getTarget();

        if (fun.getCategory() == FunctionCategory.AGGREGATOR) {
          hasAgg[0] = true;
          if (fun.isBuiltIn()) {
            String funName = fun.getName();
            if (funName.equalsIgnoreCase("COLLECT_LIST") || funName.equalsIgnoreCase("COLLECT_SET")) {
              requireEmptyInputInstrument[0] = true;
            } else {
              Expression subst =
                  funName.equalsIgnoreCase("COUNT")
                      ? treeBuilder.literal(t.pt, 0L) : treeBuilder.nul(t.pt, TreeExt.type(t));
              t.replaceBy(subst);
            }
          } else {
            requireEmptyInputInstrument[0] = true;
          }
        }

        return null;
      }
    };

    treeScanner.scan(colSpec, null);
    treeScanner.scan(having, null);

    // Without an aggregate the subquery returns no rows on empty input, and null tells callers
    // there is no substitute.
    if (!hasAgg[0]) {
      ctx.push(outerOp);
      return null;
    }

    boolean hasUdtf = false;
    if (colSpec instanceof TableValuedColumnSpec) {
      requireEmptyInputInstrument[0] = true;
      hasUdtf = true;
    }

    Object havingValue = null;
    if (having != null && !requireEmptyInputInstrument[0]) {
      constantFolding.fold(having.getExpression());
      havingValue = TreeExt.value(having.getExpression());
      // A HAVING that does not fold to a constant must be evaluated on the empty input itself.
      if (havingValue == NacValue.NAC || havingValue == null) {
        requireEmptyInputInstrument[0] = true;
      } else if (havingValue == Boolean.FALSE || havingValue == NullValue.NUL) {
        Expression[] exprs = new Expression[3];
        exprs[0] = treeBuilder.nul(Token.EOF, TreeExt.tableType(select).getFieldType(0));
        exprs[1] = null;
        exprs[2] = constantFolding.value2Literal(Token.EOF, havingValue);
        TreeExt.setType(exprs[2], PrimitiveTypes.BOOLEAN);

        ctx.push(outerOp);
        return exprs;
      }
    }

    Expression emptyInputHavingPlaceHolder = null;
    Expression emptyInputUdtfNull = null;
    Expression emptyInputValuePlaceHolder;
    if (requireEmptyInputInstrument[0]) {
      Identifier alias = treeBuilder.identifier(colSpec.pt, keyPrefix + "_empty_input_val");
      SyntaxTreeNodeList<ColumnSpec> colSpecs =
          new SyntaxTreeNodeList<>(colSpec);

      DataOp emptyInputAggOp;

      if (!hasUdtf) {
        ((ExpressionColumnSpec) colSpec).setAlias(alias);

        if (having != null) {
          colSpecs.add(treeBuilder.columnSpec(having.getExpression(), "_empty_having"));
        }

        emptyInputAggOp = generateEmptyInputInstrument(colSpecs, having, ctx);
        if (having != null) {
          // The HAVING column was appended second, so index 1 holds its empty-input value.
          emptyInputHavingPlaceHolder = colRef(emptyInputAggOp, 1);
        }
      } else {
        ((TableValuedColumnSpec) colSpec).getAliases().set(0, alias);

        emptyInputAggOp =
            generateEmptyInputInstrument(
                new SyntaxTreeNodeList<>(colSpec), having, ctx);

        CorrelationContext correlation = TreeExt.correlation(subQuery);

        if (correlation.type == CorrelationContext.Type.EXISTS) {
          // EXISTS: grouping a constant over the UDTF output gives a row only if the UDTF emitted
          // any.
          emptyInputAggOp =
              new SelectOp(
                  Token.EOF,
                  emptyInputAggOp,
                  true,
                  new SyntaxTreeNodeList<ExpressionColumnSpec>(
                      treeBuilder.columnSpec(treeBuilder.literal(1L), keyPrefix + "_exists_result")));
          emptyInputAggOp =
              new AggOp(
                  Token.EOF,
                  emptyInputAggOp,
                  new SyntaxTreeNodeList<>(colRef(emptyInputAggOp, emptyInputAggOp.columns().size() - 1)),
                  null,
                  null,
                  null);
          emptyInputUdtfNull = treeBuilder.literal(false);
        } else if (correlation.type == CorrelationContext.Type.IN) {
          FunctionCall collectSet =
              treeBuilder.functionCall(
                  treeBuilder.qName("COLLECT_SET"),
                  new SyntaxTreeNodeList<Expression>(colRef(emptyInputAggOp, 0)),
                  FunctionCategory.AGGREGATOR,
                  true);

          // The CASE gives 1 for a NULL UDTF value and NULL otherwise, so the COUNT below counts
          // NULL outputs.
          emptyInputAggOp =
              new SelectOp(
                  Token.EOF,
                  emptyInputAggOp,
                  true,
                  new SyntaxTreeNodeList<ExpressionColumnSpec>(
                      treeBuilder.columnSpec(
                          treeBuilder.caseWhen(
                              isNull(colRef(emptyInputAggOp, 0)), treeBuilder.literal(1L)),
                          "_empty_is_null")));

          FunctionCall hasNull =
              treeBuilder.count(
                  Token.EOF, colRef(emptyInputAggOp, emptyInputAggOp.columns().size() - 1));

          emptyInputAggOp =
              new AggOp(
                  Token.EOF,
                  emptyInputAggOp,
                  null,
                  new SyntaxTreeNodeList<>(collectSet, hasNull),
                  Arrays.asList(keyPrefix + "collect_set", keyPrefix + "_empty_has_null"), null);

          emptyInputUdtfNull = colRef(emptyInputAggOp, 1);
        } else {
          assert correlation.type == CorrelationContext.Type.SCALAR;
          FunctionCall atMostOneRow =
              treeBuilder.functionCall(
                  treeBuilder.qName("AT_MOST_ONE_ROW"),
                  new SyntaxTreeNodeList<Expression>(colRef(emptyInputAggOp, 0)),
                  FunctionCategory.AGGREGATOR,
                  true);

          emptyInputAggOp =
              new AggOp(
                  Token.EOF,
                  emptyInputAggOp,
                  null,
                  new SyntaxTreeNodeList<>(atMostOneRow),
                  Collections.singletonList(keyPrefix + "_empty_scalar_result"), null);

          emptyInputUdtfNull = treeBuilder.literal(false);
        }
      }

      // A conditionless INNER join attaches the instrument columns to the outer rows.
      DataOp joinOp = new JoinOp(outerOp.pt, outerOp, false, emptyInputAggOp, true, JoinType.INNER, null, null);

      // The first instrument column follows the outer columns.
      emptyInputValuePlaceHolder = colRef(joinOp, outerOp.columns().size());
      outerOp = joinOp;
    } else {
      assert havingValue == null || havingValue == Boolean.TRUE;
      // having must be true if present
      emptyInputValuePlaceHolder = ((ExpressionColumnSpec) colSpec).getExpression();
    }

    ctx.push(outerOp);
    return new Expression[]{emptyInputValuePlaceHolder, emptyInputUdtfNull, emptyInputHavingPlaceHolder};
  }

  /**
   * Grouping on every shim column with no aggregates removes duplicate rows.
   */
  private DataOp genInSubQuerySelectDistinct(DataOp shimOp) {
    SyntaxTreeNodeList<ColumnVariableFactor> distinctGroupByKeys =
        new SyntaxTreeNodeList<>(shimOp.columns().size());

    SyntaxTreeNodeList<ExpressionColumnSpec> colSpecs =
        DataTaskGen.colInfos2Specs(shimOp.columns());

    for (ExpressionColumnSpec colSpec : colSpecs) {
      distinctGroupByKeys.add(TreeExt.clone((ColumnVariableFactor) colSpec.getExpression()));
    }
    return new AggOp(shimOp.pt, shimOp, distinctGroupByKeys, null, null, null);
  }

  /**
   * Counts NULL values and all rows for each key tuple and turns them into has_null and has_data
   * flags, followed by the keys. Example: values {1, NULL, NULL} give null_count 2 and data_count
   * 3, so both flags are TRUE.
   */
  private DataOp genInSubQueryNullCheck(DataOp shimOp) {
    SyntaxTreeNodeList<ExpressionColumnSpec> colSpecs =
        DataTaskGen.colInfos2Specs(shimOp.columns());
    int groupKeyCount = shimOp.columns().size();
    SyntaxTreeNodeList<ColumnVariableFactor> groupByKeys = new SyntaxTreeNodeList<>(groupKeyCount);

    // Appends, after the shim's columns, a flag that is TRUE for a NULL value and NULL otherwise,
    // so COUNT of it counts NULLs.
    shimOp =
        new SelectOp(
            Token.EOF,
            shimOp,
            true,
            new SyntaxTreeNodeList<ExpressionColumnSpec>(
            treeBuilder.columnSpec(
                  ifCall(
                      Token.EOF,
                      isNull(colSpecs.get(0).getExpression()),
                      treeBuilder.literal(true),
                      treeBuilder.nul(PrimitiveTypes.BOOLEAN)),
                  "__in_subq_" + curInSubId + "_is_null")));
    // Column 0 is the value, so the grouping uses only the join key columns (of the select, which
    // drops the shim's table name).
    for (int i = 1; i < groupKeyCount; i++) {
      groupByKeys.add(colRef(shimOp, i));
    }
    FunctionCall countNulls =
        treeBuilder.count(colSpecs.get(0).pt, colRef(shimOp, shimOp.columns().size() - 1));
    FunctionCall countAll = treeBuilder.count(colSpecs.get(0).pt);
    AggOp nullCountOp =
        new AggOp(
            shimOp.pt,
            shimOp,
            groupByKeys,
            new SyntaxTreeNodeList<>(countNulls, countAll),
            Arrays.asList("null_count", "data_count"), null);
    // The two aggregate outputs come first in the aggregation's columns; they are replaced by
    // boolean tests, and the key columns pass through.
    colSpecs = DataTaskGen.colInfos2Specs(nullCountOp.columns());
    Expression hasNullExp =
        treeBuilder.expression(
            colRef(nullCountOp, 0),
            treeBuilder.literal(0L),
            new Operator(shimOp.pt, OperatorType.GT));
    ExpressionColumnSpec hasNullColSpec =
        treeBuilder.columnSpec(hasNullExp, "__in_subq_" + curInSubId + "_has_null");
    colSpecs.set(0, hasNullColSpec);
    Expression hasDataExp =
        treeBuilder.expression(
            colRef(nullCountOp, 1),
            treeBuilder.literal(0L),
            new Operator(shimOp.pt, OperatorType.GT));
    ExpressionColumnSpec hasDataColSpec =
        treeBuilder.columnSpec(hasDataExp, "__in_subq_" + curInSubId + "_has_data");
    colSpecs.set(1, hasDataColSpec);
    return new SelectOp(nullCountOp.pt, nullCountOp, colSpecs);
  }

  /**
   * Renames the subquery value in column 0 to a fixed alias and passes the key columns through
   * unchanged.
   */
  private List<Expression> genInSubQuerySelectShim(
      ParseTreeInfo pt, SubQuery subQuery, String shimName, DataTaskGen.Context ctx) {
    List<Expression> correlatedJoinConditions =
        genSubQuerySelectShim("__in_subq_" + curInSubId, subQuery, shimName, null, ctx);

    DataOp op = ctx.pop();
    SyntaxTreeNodeList<ExpressionColumnSpec> shimCols = new SyntaxTreeNodeList<>(op.columns().size());
    String alias = "__in_subq_" + curInSubId + "_value";
    shimCols.add(treeBuilder.columnSpec(colRef(op, 0), alias));

    shimCols.addAll(DataTaskGen.colInfos2Specs(op.columns()).subList(1, op.columns().size()));

    ctx.push(new TableAliasOp(pt, new SelectOp(pt, op, shimCols), shimName));

    return correlatedJoinConditions;
  }

  /**
   * @param correlation CorrelationContext of a SubQuery
   * @param value   value substituted for the subquery.
   * @return The join condition of the subquery-join that appear in the parent expression.
   */
  private Expression getSubQueryJoinFactor(SubQuery subQuery, CorrelationContext correlation, Expression value) {
    // For IN and EXISTS the substitute expression is already the join factor.
    if (correlation.type != CorrelationContext.Type.SCALAR) {
      return getSubQuerySubstExpr(subQuery, correlation, value);
    }

    Expression parent = (Expression) subQuery.getParent();
    Expression factor = findSubQueryParentFactor(subQuery);

    // Here parent is the ScalarSubQuery node. It is swapped out for value, the enclosing factor is
    // cloned, and it is swapped back. Example: o.x > (subq) with the shim column becomes o.x >
    // shim.col0.
    parent.replaceBy(value);
    factor = TreeExt.clone(factor);
    value.replaceBy(parent);
    return factor;
  }

  /**
   * @param correlation CorrelationContext of a SubQuery
   * @param value   scalar value of the SubQuery
   * @return scalar value of the subquery expression,
   *         based on join result of the the subquery and its value,
   *         see return values of #generateEmptyInputAggValueJoin.
   *
   * The result of join can be a boolean condition expression for ExistsExpression;
   * a comparison of its value with a join value in the case of InSubQuery;
   * or the value of ScalarSubQuery.
   */
  private Expression getSubQuerySubstExpr(SubQuery subQuery, CorrelationContext correlation, Expression value) {
    Expression parent = (Expression) subQuery.getParent();
    if (correlation.type == CorrelationContext.Type.IN) {
      // A null value means no subquery row: IN and EXISTS become FALSE and a scalar becomes a
      // typed NULL.
      if (value == null) {
        return treeBuilder.literal(false);
      } else {
        return treeBuilder.eq(((InSubQuery) parent).getValue(), value);
      }
    } else if (correlation.type == CorrelationContext.Type.EXISTS) {
      if (value == null) {
        return treeBuilder.literal(false);
      } else {
        return isNotNull(value);
      }
    } else if (value == null) {
      return treeBuilder.nul(Token.EOF, TreeExt.tableType(subQuery.getQuery()).getFieldType(0));
    } else {
      return value;
    }
  }

  /**
   * Replaces the filter factor holding the subquery with TRUE and pushes a
   * semi (or anti) join of the outer plan with the shim, using the factor
   * and the correlated conditions as join condition.
   */
  private void constructSubQuerySemiJoin(
      SubQuery t,
      DataOp outerOp,
      DataOp shimOp,
      List<Expression> correlatedJoinCondition,
      boolean isNot,
      DataTaskGen.Context ctx) {
    CorrelationContext correlation = TreeExt.correlation(t);
    ColumnVariableFactor valueRef = colRef(shimOp, 0);
    Expression factor = getSubQueryJoinFactor(t, correlation, valueRef);
    Expression parent = (Expression) t.getParent();

    if (correlation.type == CorrelationContext.Type.SCALAR) {
      // For a scalar subquery the whole enclosing factor is replaced, not just the subquery node.
      parent = findSubQueryParentFactor(t);
    }
    parent.replaceBy(
        treeBuilder.literal(
            Token.EOF, true));

    Expression joinCondition = factor;
    if (correlatedJoinCondition != null) {
      // The factor is appended to the caller's list, which is then combined with AND.
      correlatedJoinCondition.add(factor);
      joinCondition = treeBuilder.and(correlatedJoinCondition);
    }

    if (isNot && correlation.type == CorrelationContext.Type.IN) {
      Expression value = ((InSubQuery) t.getParent()).getValue();

      // NOT IN rows with a NULL probe are removed first, since the anti join would otherwise keep
      // them for lack of a match.
      outerOp =
          new FilterOp(
              Token.EOF, outerOp, isNotNull(TreeExt.clone(value)));
    }

    JoinOp semiJoinOp =
        new JoinOp(
            factor.pt,
            outerOp,
            false,
            shimOp,
            true,
            isNot ? JoinType.LEFT_ANTI : JoinType.LEFT_SEMI,
            joinCondition,
            null);

    ctx.push(semiJoinOp);
  }

  /**
   * Moves the correlated conditions out of the subquery's WHERE clause, exposes
   * the inner join keys as extra select columns (and group-by keys if the query
   * aggregates) and scans the subquery.
   *
   * @return the correlated join conditions against the shim, or null if the
   *         subquery is not correlated.
   */
  private List<Expression> genSubQuerySelectShim(
      String keyPrefix,
      SubQuery subQuery,
      String shimName,
      ColumnSpec delayedColSpec,
      DataTaskGen.Context ctx) {
    TableExpression src = subQuery.getQuery();
    // Non-Select queries are scanned as they are and treated as uncorrelated.
    if (!(src instanceof Select)) {
      gen.scan(src, ctx);
      return null;
    }
    Select select = (Select) src;

    CorrelationContext correlation = TreeExt.correlation(subQuery);

    if (correlation.joinKeys.isEmpty() && correlation.nonJoinKeys.isEmpty()) {
      gen.scan(select, ctx);
      return null;
    }

    // Collect key correlation conditions on the subquery from the subquery.
    // Add columns in select list and refer to the keys by a shim link.
    // Push keys to group by clause

    // The non-equal join case will always come into this path
    List<ColumnVariableFactor> extraKeysFromNonJoinCondition =
        adjustCorrelatedJoinConditions(correlation, select);

    // Key columns become extra grouping keys only when the select aggregates, so every group still
    // carries its keys.
    SyntaxTreeNodeList<Expression> additionalGroupByKeys =
        DataTaskGen.hasAgg(select)
            ? new SyntaxTreeNodeList<Expression>(
                correlation.joinKeys.size() + extraKeysFromNonJoinCondition.size())
            : null;

    int i = 0;

    List<Expression> correlatedJoinConditions =
        new ArrayList<>(correlation.joinKeys.size() + extraKeysFromNonJoinCondition.size());

    // Each equality outer = inner exposes the inner side as column prefix_jk_i and becomes outer
    // op shim.alias. Example: o.k = i.k with prefix __in_subq_0 adds i.k AS __in_subq_0_jk_0.
    for (Expression condition : correlation.joinKeys) {
      String alias = keyPrefix + "_jk_" + i++;

      BinaryExpression be = (BinaryExpression) condition;
      Expression rhsJoinKey = be.getRHS();
      select.getSelect()
          .getColumns()
          .add(treeBuilder.columnSpec(TreeExt.clone(rhsJoinKey), alias));

      correlatedJoinConditions.add(
          treeBuilder.expression(
              TreeExt.clone(be.getLHS()),
              treeBuilder.colRef(
                  treeBuilder.identifier(shimName),
                  treeBuilder.identifier(rhsJoinKey.pt, alias),
                  TreeExt.type(rhsJoinKey)),
              TreeExt.clone(be.getOperator())));

      if (additionalGroupByKeys != null) {
        additionalGroupByKeys.add(TreeExt.clone(rhsJoinKey));
      }
    }

    // Columns used in non-equality conditions are also exposed; the original references are
    // replaced by the alias so the cloned conditions refer to shim columns.
    for (ColumnVariableFactor columnVariableFactor : extraKeysFromNonJoinCondition) {
      String alias = keyPrefix + "_jk_" + i++;

      select.getSelect().getColumns().add(
          treeBuilder.columnSpec((Expression) TreeExt.clone(columnVariableFactor), alias));

      if (additionalGroupByKeys != null) {
        additionalGroupByKeys.add(TreeExt.clone(columnVariableFactor));
      }

      columnVariableFactor.replaceBy(
          treeBuilder.colRef(
              treeBuilder.identifier(columnVariableFactor.pt, alias),
              TreeExt.type(columnVariableFactor)));
    }

    if (additionalGroupByKeys != null) {

      if (delayedColSpec != null) {

        // The original aggregate, GROUP BY and HAVING are detached here and rebuilt above the join
        // by the caller.
        correlation.delayedAgg = select.getSelect().getColumns().get(0);
        if (select.getPreSelect() != null) {
          correlation.delayedGroupBy = select.getPreSelect().getGroupBy();
          select.getPreSelect().setGroupBy(null);
          correlation.delayedHaving = select.getPreSelect().getHaving();
          select.getPreSelect().setHaving(null);
        }

        select.getSelect().getColumns().set(0, delayedColSpec);

        // Each distinct column in the detached clauses is exposed once as prefix_gb_n and
        // referenced through the shim alias; the map deduplicates by column equality.
        TreeCurrentQueryExpressionScanner<Void, Void> v =
            new TreeCurrentQueryExpressionScanner<Void, Void>() {
              int i = 0;
              Map<ColumnVariableFactor, String> columns = new HashMap<>();
              @Override
              public Void visit(ColumnVariableFactor t, Void aVoid) {
                String name = columns.get(t);
                if (name == null) {
                  name = keyPrefix + "_gb_" + i++;
                  columns.put(t, name);
                  select.getSelect().getColumns().add(
                      treeBuilder.columnSpec((Expression) TreeExt.clone(t), name));
                }
                t.replaceBy(
                    treeBuilder.colRef(
                        treeBuilder.identifier(shimName),
                        treeBuilder.identifier(name),
                        TreeExt.type(t)));
                return null;
              }
            };

        v.scan(correlation.delayedAgg, null);
        v.scan(correlation.delayedGroupBy, null);
        v.scan(correlation.delayedHaving, null);
      } else {
        GroupByClause groupBy =
            select.getPreSelect() == null ? null : select.getPreSelect().getGroupBy();
        if (groupBy == null) {
          groupBy = new GroupByClause(select.pt, additionalGroupByKeys, false);

          if (select.getPreSelect() == null) {
            select.setPreSelect(new PreSelectClauses(select.pt, null, null, groupBy, null, null));
          } else {
            select.getPreSelect().setGroupBy(groupBy);
          }
        } else {
          // An existing GROUP BY is extended rather than replaced.
          select.getPreSelect().getGroupBy().getKeys().addAll(additionalGroupByKeys);
        }
      }
    }

    // Scanned after the rewrite so the shim's columns include the added key columns.
    gen.scan(select, ctx);

    // Non-equality conditions are added after the equality ones, and their column references
    // already use the shim aliases.
    for (Expression nonJoinKey : correlation.nonJoinKeys) {
      correlatedJoinConditions.add(TreeExt.clone(nonJoinKey));
    }

    return correlatedJoinConditions;
  }

  private List<ColumnVariableFactor> collectOuterOpKeys(CorrelationContext correlation) {
    // The set removes correlated keys that appear more than once.
    Set<ColumnVariableFactor> columnVariableFactors =
        new HashSet<>(correlation.correlatedKeys.size());

    for (ColumnType correlatedKey : correlation.correlatedKeys) {
      columnVariableFactors.add(
          treeBuilder.colRef(
              treeBuilder.identifier(correlatedKey.getTableName()),
              treeBuilder.identifier(correlatedKey.getName()),
              correlatedKey.type));
    }
    return new SyntaxTreeNodeList<>(columnVariableFactors);
  }

  /**
   * Adds a row number over the outer keys to the outer plan, pushes the result
   * and returns a reference to the row number column.
   */
  private ColumnVariableFactor shimRowCountOpForSubQueries(CorrelationContext correlation, DataOp outerOp, String shimName, DataTaskGen.Context ctx) {
    List<ColumnVariableFactor> outerOpKeys = collectOuterOpKeys(correlation);
    WindowFunctionCall win =
        treeBuilder.windowFunctionCall(
            Token.EOF,
            "ROW_NUMBER",
            SyntaxTreeNodeList.emptyList(),
            new SyntaxTreeNodeList<Expression>(outerOpKeys),
            null);
    outerOp = new WindowOp(Token.EOF, outerOp, new SyntaxTreeNodeList<>(win), Collections.singletonList(shimName + "_key_rn"));
    ctx.push(outerOp);
    // The row number appears as column 0 of the window operator's output.
    return colRef(outerOp, 0);
  }

  /**
   * After joining on non-equality conditions an outer row can repeat once per match; numbering
   * within (outer keys, outer row number) and keeping row 1 leaves one copy.
   */
  private DataOp distinctRowCountForSubQueries(CorrelationContext correlation, DataOp op, ColumnVariableFactor rowNumberRef, String shimName) {
    List<ColumnVariableFactor> outerOpKeys = collectOuterOpKeys(correlation);
    outerOpKeys.add(rowNumberRef);
    WindowFunctionCall win =
        treeBuilder.windowFunctionCall(
            Token.EOF,
            "ROW_NUMBER",
            SyntaxTreeNodeList.emptyList(),
            new SyntaxTreeNodeList<Expression>(outerOpKeys),
            null);
    op = new WindowOp(Token.EOF, op, new SyntaxTreeNodeList<>(win), Collections.singletonList(shimName + "_key_rn_rn"));
    Expression newRnRef = colRef(op, 0);
    return new FilterOp(Token.EOF, op, treeBuilder.eq(newRnRef, treeBuilder.literal(1L)));
  }

  /**
   * Splits each correlated condition: the left side is resolved against the outer plan and the
   * right side is the shim key column.
   */
  private static void collectAndResolveDataTaskCorrelatedJoinKeys(
      DataOp outerOp, List<Expression> correlatedJoinConditions, List<Expression> lhsJoinKeys, List<Expression> rhsJoinKeys) {
    if (correlatedJoinConditions != null) {
      for (Expression condition0 : correlatedJoinConditions) {
        BinaryExpression condition = (BinaryExpression) condition0;
        lhsJoinKeys.add(condition.getLHS());
        DataOp.resolveColumns(outerOp, condition.getLHS());

        rhsJoinKeys.add(condition.getRHS());
      }
    }
  }

  /**
   * Walks up from the subquery expression until it meets a Filter or an AND/OR node and returns
   * the child below it. Example: in WHERE a AND o.x > (subq) it returns o.x > (subq).
   */
  private Expression findSubQueryParentFactor(SubQuery subQuery) {
    assert TreeExt.correlation(subQuery).isSimpleFilter;

    SyntaxTreeNode ast = subQuery.getParent();
    SyntaxTreeNode parent = ast.getParent();

    while (!(parent instanceof Filter)) {
      if (parent instanceof BinaryExpression
          && (((BinaryExpression) parent).getOperator().type() == OperatorType.AND
              || ((BinaryExpression) parent).getOperator().type() == OperatorType.OR)) {
        return (Expression) ast;
      }
      ast = parent;
      parent = ast.getParent();
    }

    return (Expression) ast;
  }

  /**
   * Collects the column references in colSpecs, builds empty VALUES tables with their types, and
   * evaluates the select list and optional HAVING over them, so aggregates give their empty-input
   * results.
   */
  private DataOp generateEmptyInputInstrument(
      SyntaxTreeNodeList<ColumnSpec> colSpecs,
      Filter having,
      DataTaskGen.Context ctx) {
    LinkedHashSet<ColumnVariableFactor> colVars = new LinkedHashSet<>();
    colSpecs.accept(
        new TreeCurrentQueryExpressionScanner<Void, Void>() {
          @Override
          public Void visit(ColumnVariableFactor t, Void v) {
            super.visit(t, v);
            colVars.add(t);
            return null;}}, null);
    List<ColumnType> columnTypes = new ArrayList<>(colVars.size());

    for (ColumnVariableFactor c : colVars) {
      columnTypes.add(
          new ColumnType(c.pt, TreeExt.type(c), c.getName().name(), c.getTableName().name(), true));
    }

    TableType tableType = new TableType(columnTypes);
    DataOp emptyInput = emptyValuesInput(colSpecs.pt, tableType, ctx);
    ctx.push(emptyInput);
    SelectClause selectClause = new SelectClause(colSpecs.pt, false, null, colSpecs);
    gen.computeSelectLot(
        having == null
            ? null : new PreSelectClauses(Token.EOF, null, null, null, having, null),
        selectClause,
        null,
        ctx);
    return ctx.pop();
  }

  /**
   * One empty VALUES table per distinct table name, in first-seen order, joined without a
   * condition. Column types drop the table name because the VALUES identifier carries it.
   */
  private DataOp emptyValuesInput(ParseTreeInfo pt, TableType tableType, DataTaskGen.Context ctx) {
    Map<String, List<ColumnType>> tableTypes = new LinkedHashMap<>(1);
    for (ColumnType colType : tableType) {
      String tableName = colType.getTableName();
      List<ColumnType> colTypes =
          tableTypes.computeIfAbsent(tableName, k -> new ArrayList<>());
      colTypes.add(
          new ColumnType(colType.pt, colType.getType(), colType.getName(), null, colType.isNullable()));
    }
    DataOp result = null;
    for (Map.Entry<String, List<ColumnType>> entry : tableTypes.entrySet()) {
      gen.scan(
          treeBuilder.values(
              pt, treeBuilder.identifier(entry.getKey()), entry.getValue(), new SyntaxTreeNodeList()),
          ctx);
      DataOp emptyValues = ctx.pop();
      if (result == null) {
        result = emptyValues;
      } else {
        result = new JoinOp(result.pt, result, false, emptyValues, true, JoinType.INNER, null, null);
      }
    }
    return result;
  }

  /**
   * Rebuilds the correlation from the WHERE clause. Marked equalities become joinKeys and are
   * replaced by IS NOT NULL of the inner side. Marked non-join predicates become nonJoinKeys and
   * are replaced by TRUE. Outer column references go to correlatedKeys, and other columns found in
   * non-join predicates are returned.
   */
  private List<ColumnVariableFactor> adjustCorrelatedJoinConditions(
      CorrelationContext correlation, Select select) {
    boolean hasNonEuqalKeys = !correlation.nonJoinKeys.isEmpty();

    List<ColumnVariableFactor> keysFromNonEuqals = new ArrayList<>();
    TreeNoSubQueryScanner<Void, Boolean> scanner =
        new TreeNoSubQueryScanner<Void, Boolean>() {
          @Override
          public Void visit(ColumnVariableFactor t, Boolean joinKey) {
            // Equality left sides and outer-table columns are recorded as correlated keys and lose
            // their outer mark.
            if (joinKey || TreeExt.isFromOuterTable(t)) {
              TreeExt.setFromOuterTable(t, false);
              correlation.correlatedKeys.add(
                  new ColumnType(
                      t.pt, TreeExt.type(t), t.getName().name(),
                      t.getTableName() == null ? null : t.getTableName().name(), true));
            } else {
              keysFromNonEuqals.add(t);
            }
            return null;
          }
        };

    // The correlation might be altered from how it is collected,
    // let's refresh it here for more accurate description
    correlation.nonJoinKeys.clear();
    correlation.joinKeys.clear();
    correlation.correlatedKeys.clear();

    assert select.getPreSelect() != null && select.getPreSelect().getWhere() != null;
    new TreeNoSubQueryScanner<Void, Void>() {
      @Override
      public Void visit(BinaryExpression t, Void aVoid) {
        if (t.getOperator().type() == OperatorType.EQUAL) {
          boolean subQueryJoinKey = TreeExt.isSubQueryJoinKey(t.getLHS());
          if (subQueryJoinKey || TreeExt.isSubQueryJoinKey(t.getRHS())) {
            if (!subQueryJoinKey) {
              // swap LHS and RHS so that LHS is from outer
              Expression tmp = t.getRHS();
              t.setRHS(t.getLHS());
              t.setLHS(tmp);
            }

            t.getLHS().accept(scanner, true);
            TreeExt.setSubQueryJoinKey(t.getLHS(), false);

            // Replace the join condition with a NOT NULL check on the inner side.
            t.replaceBy(isNotNull(TreeExt.clone(t.getRHS())));
            correlation.joinKeys.add(t);
          }
        }
        return super.visit(t, null);
      }

      @Override
      protected Void scan(SyntaxTreeNode t, Void aVoid) {
        // The predicate leaves the WHERE clause as TRUE because it is applied later as a join
        // condition.
        if (hasNonEuqalKeys && t instanceof Expression && TreeExt.isSubQueryNonJoinKey((Expression) t)) {
          t.accept(scanner, false);
          t.replaceBy(treeBuilder.literal(Token.EOF, true));
          correlation.nonJoinKeys.add((Expression) t);
          return null;
        }
        return super.scan(t, aVoid);
      }
    }.scan(select.getPreSelect().getWhere().getExpression(), null);

    return keysFromNonEuqals;
  }

  /**
   * Rewrites in place only the column references qualified by oldAlias; a null expression passes
   * through.
   */
  private Expression replaceColRef(Expression expr, String oldAlias, String newAlias) {
    if (expr == null) {
      return null;
    }

    new TreeCurrentQueryExpressionScanner<Void, Void>() {
      @Override
      public Void visit(ColumnVariableFactor t, Void aVoid) {
        if (t.getTableName() != null && t.getTableName().name.equals(oldAlias)) {
          t.getTableName().replaceBy(treeBuilder.identifier(newAlias));
        }
        return null;
      }
    }.scan(expr, null);
    return expr;
  }

  private ColumnVariableFactor colRef(ParseTreeInfo pt, ColumnInfo c) {
    return treeBuilder.colRef(
        c.tableName == null ? null : treeBuilder.identifier(pt, c.tableName),
        treeBuilder.identifier(pt, c.name),
        c.type);
  }

  private ColumnVariableFactor colRef(DataOp op, int offset) {
    return colRef(op.pt, op.columns().get(offset));
  }

  private FunctionCall ifCall(ParseTreeInfo pt, Expression condition, Expression a, Expression b) {
    return treeBuilder.ifCall(pt, condition, a, b);
  }

  private FunctionCall inCall(ParseTreeInfo pt, List<Expression> args) {
    return treeBuilder.functionCall(
        treeBuilder.qName(treeBuilder.identifier(pt, "IN")),
        new SyntaxTreeNodeList<Expression>(args),
        FunctionCategory.SCALAR,
        true);
  }

  private FunctionCall structCall(List<Expression> fields) {
    return treeBuilder.struct(fields);
  }

  private FunctionCall decodeCall(ParseTreeInfo pt, List<Expression> args) {
    return treeBuilder.functionCall(
        treeBuilder.qName(treeBuilder.identifier(pt, "DECODE")),
        new SyntaxTreeNodeList<Expression>(args),
        FunctionCategory.SCALAR,
        true);
  }

  /**
   * Wraps the argument with the scalar-subquery-not-one-row message as the second argument of
   * ONE_OR_ERROR.
   */
  private FunctionCall oneOrError(Expression arg) {
    StringLiteral errMsg =
        treeBuilder.literal(CompilerMessages.formatMessage("TypeError.scalar.subquery.not.one.row"));
    return treeBuilder.functionCall(
        treeBuilder.qName("ONE_OR_ERROR"),
        new SyntaxTreeNodeList<Expression>(arg, errMsg),
        FunctionCategory.SCALAR,
        true);
  }

  private Expression isNull(Expression exp) {
    return isNull(exp, false);
  }
  private Expression isNotNull(Expression exp) {
    return isNull(exp, true);
  }

  /**
   * A non-nullable expression folds to a literal: isNull gives FALSE and isNotNull gives TRUE.
   */
  private Expression isNull(Expression exp, boolean not) {
    if (TreeExt.nullable(exp)) {
      return not ? treeBuilder.isNotNull(exp) : treeBuilder.isNull(exp);
    } else {
      return treeBuilder.literal(not);
    }
  }
}
