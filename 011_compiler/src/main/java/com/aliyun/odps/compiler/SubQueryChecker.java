package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.operator.OperatorType;

/**
 * The second phase of type checking: with the types known, it looks at each subquery used as an
 * expression (IN, EXISTS, scalar) and records on it how it is correlated with the query around
 * it ({@link CorrelationContext}), which the plan generation reads. A subquery names the columns
 * of the query around it only in its WHERE filter; a correlated column anywhere else is an error
 * reported where it stands.
 */
public class SubQueryChecker extends TreeScanner<Void, SubQueryChecker.Outer> {

  /**
   * The query a subquery is nested in, and whether the subquery stands in its HAVING clause.
   */
  static class Outer {
    final Select select;
    final boolean inHaving;

    Outer(Select select, boolean inHaving) {
      this.select = select;
      this.inHaving = inHaving;
    }
  }

  private final Logger logger;

  public SubQueryChecker(TypeChecker typeChecker) {
    this.logger = typeChecker.getContext().getLogger();
  }

  public void check(Script script) {
    scan(script, null);
  }

  @Override
  public Void visit(Select t, Outer outer) {
    PreSelectClauses pre = t.getPreSelect();
    // Subqueries in FROM are scanned with no outer query, so they get no correlation with t.
    scan(t.getFrom(), null);
    if (pre != null) {
      scan(pre.getWhere(), new Outer(t, false));
      scan(pre.getGroupBy(), new Outer(t, false));
      // Only HAVING is marked, so a subquery's correlation tells whether it stands there.
      scan(pre.getHaving(), new Outer(t, true));
    }
    scan(t.getSelect(), new Outer(t, false));
    scan(t.getPostSelect(), new Outer(t, false));
    return null;
  }

  @Override
  public Void visit(InSubQuery t, Outer outer) {
    // The tested value belongs to the outer query, so it keeps outer; only the subquery body
    // starts fresh.
    scan(t.getValue(), outer);
    correlate(t.getSubQuery(), CorrelationContext.Type.IN, outer);
    return null;
  }

  @Override
  public Void visit(ExistsExpression t, Outer outer) {
    correlate(t.getSubQuery(), CorrelationContext.Type.EXISTS, outer);
    return null;
  }

  @Override
  public Void visit(ScalarSubQuery t, Outer outer) {
    correlate(t.getSubQuery(), CorrelationContext.Type.SCALAR, outer);
    return null;
  }

  private void correlate(SubQuery subQuery, CorrelationContext.Type type, Outer outer) {
    // The body is scanned first so subqueries nested in it get their own correlation. Its own
    // Select supplies their outer query.
    scan(subQuery, null);
    // With no outer query, or one without FROM, the outer table is empty.
    TableType outerTable = outer == null || outer.select.getFrom() == null
        ? TableType.EMPTY : TreeExt.tableType(outer.select.getFrom());
    boolean inHaving = outer != null && outer.inHaving;
    boolean inFilter = inFilter(subQuery, type);
    // A body that is not a Select, such as a set operation, gets a correlation with no keys split
    // out.
    if (!(subQuery.getQuery() instanceof Select)) {
      TreeExt.setCorrelation(subQuery, new CorrelationContext(type, outerTable, inHaving, inFilter));
      return;
    }
    Select select = (Select) subQuery.getQuery();
    PreSelectClauses pre = select.getPreSelect();
    Filter where = pre == null ? null : pre.getWhere();

    // Correlated columns outside the WHERE filter are not supported.
    for (SyntaxTreeNode part : new SyntaxTreeNode[] {select.getFrom(), select.getSelect(),
        pre == null ? null : pre.getGroupBy(), pre == null ? null : pre.getHaving(),
        select.getPostSelect()}) {
      // Only the first offending column of the first offending part is reported, and the subquery
      // then gets no correlation at all.
      if (part != null && hasCorrelatedColumn(part, true)) {
        return;
      }
    }

    // GROUP BY or HAVING makes the subquery aggregated.
    boolean aggregated = pre != null && (pre.getGroupBy() != null || pre.getHaving() != null);
    CorrelationContext correlation = new CorrelationContext(type, outerTable, inHaving, true);
    if (where != null) {
      addConjuncts(where.getExpression(), correlation);
    }
    correlation.hasCorelatedCols =
        !correlation.joinKeys.isEmpty() || !correlation.nonJoinKeys.isEmpty();
    // For example, an uncorrelated IN with GROUP BY in a WHERE conjunct is a simple filter, but a
    // correlated one is not.
    correlation.isSimpleFilter = inFilter && (!aggregated || !correlation.hasCorelatedCols);
    TreeExt.setCorrelation(subQuery, correlation);
  }

  /**
   * Whether the subquery stands in a conjunct of the WHERE or HAVING filter of the query around
   * it (not, e.g., in its select list or under an OR), as the semi join that takes its place
   * needs: the IN or EXISTS, or the factor holding a scalar subquery (up to its nearest AND), is
   * ANDed up to the filter.
   */
  private static boolean inFilter(SubQuery subQuery, CorrelationContext.Type type) {
    // An IN or EXISTS must itself be a conjunct. A scalar subquery may first sit under other
    // operators, e.g. x > (SELECT ...), until the nearest AND.
    boolean conjunct = type != CorrelationContext.Type.SCALAR;
    // The walk starts above the IN, EXISTS or scalar node. Reaching the enclosing Select, e.g.
    // from the select list, means the subquery is outside any filter.
    for (SyntaxTreeNode p = subQuery.getParent().getParent(); p != null && !(p instanceof Select);
        p = p.getParent()) {
      if (p instanceof Filter) {
        return true;
      }
      OperatorType op =
          p instanceof BinaryExpression ? ((BinaryExpression) p).getOperator().type() : null;
      // An OR always disqualifies; once a conjunct is required, any operator other than AND does
      // too.
      if ((conjunct || op == OperatorType.OR) && op != OperatorType.AND) {
        return false;
      }
      conjunct |= op == OperatorType.AND;
    }
    return false;
  }

  /**
   * Splits the filter at its ANDs: a correlated "inner = outer" is a join key (its inner side;
   * its outer side is marked as one), any other correlated condition a non-join key (marked so).
   */
  private void addConjuncts(Expression e, CorrelationContext correlation) {
    if (e instanceof BinaryExpression) {
      BinaryExpression b = (BinaryExpression) e;
      OperatorType op = b.getOperator().type();
      if (op == OperatorType.AND) {
        addConjuncts(b.getLHS(), correlation);
        addConjuncts(b.getRHS(), correlation);
        return;
      }
      if (op == OperatorType.EQUAL) {
        boolean lhsOuter = hasCorrelatedColumn(b.getLHS(), false);
        boolean rhsOuter = hasCorrelatedColumn(b.getRHS(), false);
        // Outer columns must be on exactly one side and an inner column on the other. So inner.a =
        // outer.b is a join key on inner.a, while outer.b = 1 becomes a non-join key.
        if (lhsOuter != rhsOuter && hasInnerColumn(lhsOuter ? b.getRHS() : b.getLHS())) {
          TreeExt.setSubQueryJoinKey(lhsOuter ? b.getLHS() : b.getRHS(), true);
          correlation.joinKeys.add(lhsOuter ? b.getRHS() : b.getLHS());
          return;
        }
      }
    }
    // A conjunct without outer columns is not recorded.
    if (hasCorrelatedColumn(e, false)) {
      TreeExt.setSubQueryNonJoinKey(e);
      correlation.nonJoinKeys.add(e);
    }
  }

  /**
   * Whether the tree names a column of the enclosing query, nested subqueries left aside; when
   * report is set, the first such column is reported as an error.
   */
  private boolean hasCorrelatedColumn(SyntaxTreeNode tree, boolean report) {
    boolean[] found = {false};
    tree.accept(new TreeNoSubQueryScanner<Void, Void>() {
      @Override
      public Void visit(ColumnVariableFactor t, Void v) {
        // found stops later columns of the same tree from being reported again.
        if (!found[0] && TreeExt.isFromOuterTable(t)) {
          found[0] = true;
          if (report) {
            logger.log(new TypeError(t.pt, "subquery.correlation.not.in.where", t));
          }
        }
        return null;
      }
    }, null);
    return found[0];
  }

  private static boolean hasInnerColumn(SyntaxTreeNode tree) {
    boolean[] found = {false};
    tree.accept(new TreeNoSubQueryScanner<Void, Void>() {
      @Override
      public Void visit(ColumnVariableFactor t, Void v) {
        // A column counts as inner when it does not come from an outer table; a tree of constants
        // has none.
        found[0] |= !TreeExt.isFromOuterTable(t);
        return null;
      }
    }, null);
    return found[0];
  }
}
