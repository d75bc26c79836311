/*
 * Exercises three expression helpers on a RexBuilder over JavaTypeFactoryImpl. MockExecutor's
 * reduce turns calls of literals into their values and passes any other expression back as the
 * same object. JaninoExecutor compiles a predicate, lists the input refs it reads, and evaluates
 * it on an array of those fields' values. OdpsPredicateSelectivityEstimator combines the
 * selectivities of AND, OR and NOT terms as if the terms were independent.
 */
package com.aliyun.odps.lot.cbo.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.lot.cbo.rel.metadata.OdpsPredicateSelectivityEstimator;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.junit.Test;

/** Folding constant calls, compiled partition predicates, and predicate selectivity guesses. */
public class ConstantFoldingTest {

  private final RexBuilder rexBuilder = new RexBuilder(new JavaTypeFactoryImpl());
  private final RelDataType bigint = rexBuilder.getTypeFactory().createSqlType(SqlTypeName.BIGINT);
  /**
   * Nullable, so the Janino test can give a field a null value.
   */
  private final RelDataType varchar = rexBuilder.getTypeFactory().createTypeWithNullability(
      rexBuilder.getTypeFactory().createSqlType(SqlTypeName.VARCHAR, 10), true);

  private RexNode lit(long v) {
    return rexBuilder.makeExactLiteral(BigDecimal.valueOf(v), bigint);
  }

  @Test
  public void mockExecutorFoldsStandardCallsOfLiteralsOnly() {
    MockExecutor executor = new MockExecutor();
    RexNode sum = rexBuilder.makeCall(SqlStdOperatorTable.PLUS, lit(2), lit(3));
    RexNode withRef = rexBuilder.makeCall(SqlStdOperatorTable.PLUS, lit(2),
        new RexInputRef(0, bigint));
    List<RexNode> out = new ArrayList<>();
    executor.reduce(rexBuilder, Arrays.asList(sum, withRef), out);
    // 2 + 3 folds to the exact literal 5.
    assertEquals(BigDecimal.valueOf(5), ((RexLiteral) out.get(0)).getValue());
    // A call that reads an input ref can't be folded, so the same object comes back.
    assertSame(withRef, out.get(1));
  }

  @Test
  public void janinoExecutorEvaluatesAPredicateOverTheFieldsItReads() throws Exception {
    RexCall predicate = (RexCall) rexBuilder.makeCall(SqlStdOperatorTable.AND,
        rexBuilder.makeCall(SqlStdOperatorTable.EQUALS, new RexInputRef(3, varchar),
            rexBuilder.makeLiteral("a")),
        rexBuilder.makeCall(SqlStdOperatorTable.NOT_EQUALS, new RexInputRef(1, varchar),
            new RexInputRef(3, varchar)));
    List<RexInputRef> needed = new ArrayList<>();
    JaninoExecutor executor = JaninoExecutor.of(predicate, needed);
    // The list holds $3 first, from the equality, and then $1. The evaluate arrays give values in
    // this order, not by input index.
    assertEquals(Arrays.asList(3, 1), Arrays.asList(needed.get(0).getIndex(),
        needed.get(1).getIndex()));
    // {"a","b"} means $3='a' and $1='b': the equality holds and 'b'<>'a', so the result is true.
    // The next array fails the inequality, and the one after fails the equality.
    assertEquals(Boolean.TRUE, executor.evaluate(new Object[] {"a", "b"}));
    assertEquals(Boolean.FALSE, executor.evaluate(new Object[] {"a", "a"}));
    assertEquals(Boolean.FALSE, executor.evaluate(new Object[] {"b", "c"}));
    // an unknown (null) outcome keeps no partition
    assertEquals(Boolean.FALSE, executor.evaluate(new Object[] {null, "c"}));
  }

  @Test
  public void selectivityCombinesTheTermsOfAPredicate() {
    RexNode eq = rexBuilder.makeCall(SqlStdOperatorTable.EQUALS, new RexInputRef(0, bigint),
        lit(1));
    RexNode gt = rexBuilder.makeCall(SqlStdOperatorTable.GREATER_THAN,
        new RexInputRef(1, bigint), lit(1));
    double sEq = OdpsPredicateSelectivityEstimator.estimateSelectivity(eq, null, null);
    double sGt = OdpsPredicateSelectivityEstimator.estimateSelectivity(gt, null, null);
    // A null predicate keeps every row, so its selectivity is 1.
    assertEquals(1.0, OdpsPredicateSelectivityEstimator.estimateSelectivity(null, null, null), 0);
    // AND multiplies: both terms must hold.
    assertEquals(sEq * sGt, OdpsPredicateSelectivityEstimator.estimateSelectivity(
        rexBuilder.makeCall(SqlStdOperatorTable.AND, eq, gt), null, null), 1e-9);
    // OR is P(eq) plus the rows eq rejects that gt keeps, (1 − P(eq))·P(gt).
    assertEquals(sEq + (1 - sEq) * sGt, OdpsPredicateSelectivityEstimator.estimateSelectivity(
        rexBuilder.makeCall(SqlStdOperatorTable.OR, eq, gt), null, null), 1e-9);
    assertEquals(1 - sEq, OdpsPredicateSelectivityEstimator.estimateSelectivity(
        rexBuilder.makeCall(SqlStdOperatorTable.NOT, eq), null, null), 1e-9);
    // Equality is estimated to keep fewer rows than greater-than.
    assertTrue(sEq < sGt);
  }
}
