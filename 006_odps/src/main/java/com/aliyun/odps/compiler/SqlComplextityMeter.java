/*
 * Walks a compiled script tree once and tallies what drives a query's complexity score:
 * non-built-in function calls, joins, grouping, distinct operations, window calls, sort clauses
 * and inserts. Each visit method calls the superclass visit first, so a node's children are
 * counted before the node itself. Set operations are the one exception: they are counted and
 * tagged before descending. getTotalComplexity only reflects the script after
 * computeCompexityAndUdfCnt has run the scan.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.logging.Logger;

import java.util.Objects;

public class SqlComplextityMeter extends TreeScanner<Void, Void> {

  Script script;

  long udfCount;

  long joinCount;

  long groupByCount;

  long distinctCount;

  long orderByCount;

  long windowFunctionCount;
  
  int insertCount;

  int analyzeCount;

  boolean hasDml;

  boolean hasDdl;

  Logger logger;


  public SqlComplextityMeter(Script script, boolean hasDml, boolean hasDdl) {
    this.script = script;
    this.hasDml = hasDml;
    this.hasDdl = hasDdl;
    logger = DependencyProvider.getDependencyFactory().getLogger();
  }

  /**
   * Counters are fields that are never reset, so a second call adds the same tallies again.
   */
  public void computeCompexityAndUdfCnt() {
    script.accept(this, null);
  }

  @Override
  public Void visit(FunctionCall functionCall, Void context) {
    super.visit(functionCall, context);
    ResolvedFunctionSignature sig = TreeExt.sig(functionCall);
    // A call counts as a UDF only when it has a resolved signature whose target is not built in; a
    // call with no resolved signature adds nothing here.
    if (sig != null && !sig.getTarget().isBuiltIn()) {
      udfCount++;
    }

    if (functionCall.distinct) {
      distinctCount++;
    }
    return null;
  }

  @Override
  public Void visit(WindowFunctionCall windowFunctionCall, Void context) {
    super.visit(windowFunctionCall, context);
    windowFunctionCount++;
    if (windowFunctionCall.distinct) {
      distinctCount++;
    }
    return null;
  }
  @Override
  public Void visit(Join join, Void context) {
    super.visit(join, context);
    joinCount++;
    return null;
  }

  @Override
  public Void visit(GroupByClause groupByClause, Void context) {
    super.visit(groupByClause, context);
    // Source text starting with "distinct" in any letter case counts as a distinct operation
    // instead of a group-by, so each clause adds to exactly one of the two counters.
    if (groupByClause.parseTreeInfo().text().toLowerCase().startsWith("distinct")) {
      distinctCount++;
    } else {
      groupByCount++;
    }
    return null;
  }

  @Override
  public Void visit(InsertTable insertTable, Void context) {
    super.visit(insertTable, context);
    insertCount++;
    return null;
  }

  @Override
  public Void visit(OrderByClause orderByClause, Void context) {
    super.visit(orderByClause, context);
    windowFunctionCount++;
    return null;
  }

  @Override
  public Void visit(SetOperation setOperation, Void context) {
    // Any operator other than UNION counts as distinct. A UNION counts only when it is not ALL and
    // no enclosing distinct UNION has already tagged it distinct_clear.
    if (setOperation.operator != SetOperation.Operator.UNION) {
      distinctCount++;
    }else if (!setOperation.all && !Objects.equals(setOperation.getTag("distinct_clear"), "true")) {
      distinctCount++;
    }

    // Tagging happens before super.visit descends, so nested set operations are already marked
    // when they are visited. Example: (a UNION b) UNION c, both distinct, adds 1 rather than 2.
    if (!setOperation.all && setOperation.operator == SetOperation.Operator.UNION) {
      clearDistinctSetOperation(setOperation);
    }
    
    super.visit(setOperation, context);
    return null;
  }

  /**
   * Recurses into both sides, marking this operation and every set operation below it with
   * distinct_clear = "true".
   */
  private void clearDistinctSetOperation(SetOperation s) {
    if (s.getLHS() instanceof SetOperation) {
      clearDistinctSetOperation((SetOperation) s.getLHS());
    }
    if (s.getRHS() instanceof SetOperation) {
      clearDistinctSetOperation((SetOperation) s.getRHS());
    }
    s.setTag("distinct_clear", "true");
  }


  public long getTotalComplexity() {
    return getDdlComplexity() + getDmlComplexity();
  }

  /**
   * Returns 0 when the task tree has no sinks. Example: one join, one group-by and one insert give
   * 1 + 1 + 1 = 3; with three inserts the insert term is 2, and with zero or one it is 1.
   */
  private long getDmlComplexity() {
    if (!hasDml) {
      return 0;
    }
    return joinCount + groupByCount + orderByCount + distinctCount + windowFunctionCount +
           analyzeCount + (insertCount > 1 ? insertCount - 1 : 1);
  }

  private long getDdlComplexity() {
    return 0;
  }

}
