/*
 * Checks OdpsCostFactory costs. Comparisons weigh network bytes four times against I/O, and the
 * arithmetic keeps every component and infinity.
 */
package com.aliyun.odps.lot.cbo.cost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.calcite.plan.RelOptCost;
import org.junit.Test;

/** Plans are ordered by CPU, I/O, memory and four times the network bytes. */
public class OdpsRelOptCostImplTest {
  private final OdpsRelOptCostImpl.OdpsCostFactory f = new OdpsRelOptCostImpl.OdpsCostFactory();

  @Test
  public void shufflingCostsMoreThanReadingTheSameBytes() {
    RelOptCost shuffle = f.makeCost(100, 10, 0, 0, 1000);
    RelOptCost read = f.makeCost(100, 10, 3000, 0, 0);
    assertTrue(read.isLt(shuffle));
    assertFalse(shuffle.isLe(read));
    RelOptCost same = f.makeCost(100, 10, 0, 0, 1000);
    assertTrue(shuffle.isLe(same));
    assertFalse(shuffle.isLt(same));
    RelOptCost moreRows = f.makeCost(200, 10, 0, 0, 1000);
    assertTrue(shuffle.isLt(moreRows));
    assertFalse(moreRows.isLt(shuffle));
    // 3000 I/O is cheaper than 1000 network bytes, and 4000 I/O ties with them: the factor of
    // four.
    assertTrue(f.makeCost(100, 10, 4000, 0, 0).isEqWithEpsilon(shuffle));
  }

  @Test
  public void arithmeticKeepsComponentsAndInfinity() {
    RelOptCost sum = f.makeCost(1, 2, 3, 4, 5).plus(f.makeCost(10, 20, 30))
        .multiplyBy(2);
    // (1,2,3,4,5) plus the three-part (10,20,30) gives (11,22,33,4,5), so the short form leaves
    // the last two parts zero; doubled, that is (22,44,66,8,10).
    assertEquals(f.makeCost(22, 44, 66, 8, 10), sum);
    // The divisor halves to (0,22,33,4,5), and the quotient comes out 2.0 even with a zero first
    // part.
    assertEquals(2.0, sum.divideBy(f.makeCost(0, 44, 66, 8, 10).multiplyBy(0.5)), 1e-9);
    assertTrue(f.makeInfiniteCost().plus(sum).isInfinite());
    assertTrue(sum.isLt(f.makeInfiniteCost()));
    assertTrue(f.makeZeroCost().isLt(f.makeTinyCost()));
  }
}
