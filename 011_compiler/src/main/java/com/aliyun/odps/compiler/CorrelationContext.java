package com.aliyun.odps.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * State collected while rewriting one correlated subquery of the given kind: IN, EXISTS or a
 * scalar subquery.
 */
public class CorrelationContext {

  public enum Type {
    IN, EXISTS, SCALAR
  }

  Type type;
  // Correlated columns are from this table
  TableType outerTable;

  /**
   * True when the subquery appears in the outer query's HAVING clause.
   */
  boolean outerIsHaving;
  // Filter in a subquery is simple if any of the following conditions is satisfied.
  // 1. NON-Agg subquery with correlated column filter.
  // 2. NON-Agg subquery without correlated filter.
  // 3. Agg subquery without correlate and having predicate filters.
  boolean isSimpleFilter;
  // If the correlated filter is AND(c1 = outerc1, c2 = outerc2)AND... c_n = outer_c_n
  // correlatedKeys contains [outerc1, outerc2, ..., outerc_n]
  List<ColumnType> correlatedKeys = new ArrayList<ColumnType>();
  // Inner colums in joinKeys are from the table of the subquery. They must be simple columns
  List<Expression> joinKeys = new ArrayList<Expression>();
  // Inner columns in nonJoinKeys may come from both the outer table and the inner table and
  // be complex columns.
  List<Expression> nonJoinKeys = new ArrayList<Expression>();

  // Only one of the following three fields is not null of a simple filter
  // Hold the agg of subquery
  ColumnSpec delayedAgg;
  GroupByClause delayedGroupBy;
  Filter delayedHaving;
  // end

  boolean needCountNulls;

  /**
   * Names as they stand. The flags start false and are set later by the rewrite.
   */
  boolean preferDataTask;

  boolean hasCorelatedCols;


  CorrelationContext(Type type, TableType outerTable,
      boolean outerIsHaving, boolean isSimpleFilter) {
    this.type = type;
    this.outerTable = outerTable;
    this.outerIsHaving = outerIsHaving;
    this.isSimpleFilter = isSimpleFilter;
  }

}
