/*
 * Implements Calcite's RelOptCost with five components. Comparisons use the weighted total and
 * then rows, while equality compares each component exactly. Arithmetic accepts costs of other
 * factories through of, which keeps their rows, CPU and I/O and sets memory and network to 0. The
 * nested factory hands out shared constants for huge, infinite, tiny and zero costs, and INFINITY
 * is recognized by identity as well as by any infinite component.
 */
package com.aliyun.odps.lot.cbo.cost;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptCostFactory;
import org.apache.calcite.plan.RelOptUtil;

/**
 * Cost of a plan in this engine: rows, CPU, I/O, memory and network bytes. Plans are ordered by
 * their weighted total, in which network counts {@link #NETWORK_WEIGHT} times, as the physical
 * nodes fold network into I/O for other cost factories, then by rows.
 */
public class OdpsRelOptCostImpl implements RelOptCost {
  /**
   * With cpu 10, io 5, memory 0 and network 2, the total is 10 + 5 + 0 + 4 * 2 = 23.
   */
  public static final double NETWORK_WEIGHT = 4;

  private final double rowCount;
  private final double cpu;
  private final double io;
  private final double memory;
  private final double network;

  public OdpsRelOptCostImpl(double rowCount, double cpu, double io, double memory,
      double network) {
    this.rowCount = rowCount;
    this.cpu = cpu;
    this.io = io;
    this.memory = memory;
    this.network = network;
  }

  /**
   * plus, minus and multiplyBy check for this instance by identity and return it unchanged, so
   * infinite arithmetic never yields NaN, as in infinity minus infinity.
   */
  private static final OdpsRelOptCostImpl INFINITY = new OdpsRelOptCostImpl(
      Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
      Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
  /**
   * Every component is finite, so isInfinite is false, though adding two HUGE costs overflows to
   * infinity.
   */
  private static final OdpsRelOptCostImpl HUGE = new OdpsRelOptCostImpl(
      Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
  private static final OdpsRelOptCostImpl ZERO = new OdpsRelOptCostImpl(0, 0, 0, 0, 0);
  /**
   * One row and one unit of CPU, with no I/O, memory or network.
   */
  private static final OdpsRelOptCostImpl TINY = new OdpsRelOptCostImpl(1, 1, 0, 0, 0);

  public double getRows() {
    return rowCount;
  }

  public double getCpu() {
    return cpu;
  }

  public double getIo() {
    return io;
  }

  public double getMemory() {
    return memory;
  }

  public double getNetwork() {
    return network;
  }

  /** The weighted total plans are compared by; a cost of another factory counts CPU and I/O. */
  private static double total(RelOptCost c) {
    if (c instanceof OdpsRelOptCostImpl) {
      OdpsRelOptCostImpl o = (OdpsRelOptCostImpl) c;
      return o.cpu + o.io + o.memory + NETWORK_WEIGHT * o.network;
    }
    // A cost of another factory contributes only CPU and I/O; its rows never enter the total.
    return c.getCpu() + c.getIo();
  }

  private static OdpsRelOptCostImpl of(RelOptCost c) {
    return c instanceof OdpsRelOptCostImpl ? (OdpsRelOptCostImpl) c
        : new OdpsRelOptCostImpl(c.getRows(), c.getCpu(), c.getIo(), 0, 0);
  }

  public boolean isInfinite() {
    return this == INFINITY || Double.isInfinite(rowCount) || Double.isInfinite(cpu)
        || Double.isInfinite(io) || Double.isInfinite(memory) || Double.isInfinite(network);
  }

  public boolean equals(RelOptCost other) {
    if (this == other) {
      return true;
    }
    OdpsRelOptCostImpl o = of(other);
    // Exact comparison of all five components, so two costs with the same total but a different
    // split of it are unequal.
    return rowCount == o.rowCount && cpu == o.cpu && io == o.io && memory == o.memory
        && network == o.network;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof RelOptCost && equals((RelOptCost) obj);
  }

  @Override
  public int hashCode() {
    // Equal costs have equal components and therefore equal rows and totals, so the hash agrees
    // with equals.
    return Double.hashCode(rowCount) * 31 + Double.hashCode(total(this));
  }

  public boolean isEqWithEpsilon(RelOptCost other) {
    if (this == other) {
      return true;
    }
    OdpsRelOptCostImpl o = of(other);
    // Only rows and the weighted total are compared, so swapping CPU and I/O keeps costs equal
    // within epsilon but not under equals.
    return Math.abs(rowCount - o.rowCount) < RelOptUtil.EPSILON
        && Math.abs(total(this) - total(o)) < RelOptUtil.EPSILON;
  }

  /** Of two costs of the same total, the one of fewer rows is the lower. */
  public boolean isLe(RelOptCost other) {
    // With totals 20 and 20 and rows 5 and 7, the first cost is lower-or-equal; with rows 7 and 5
    // it is not.
    return this == other || total(this) < total(other)
        || total(this) == total(other) && rowCount <= of(other).rowCount;
  }

  public boolean isLt(RelOptCost other) {
    // The strict form of isLe: an equal total with equal rows is not less.
    return total(this) < total(other)
        || total(this) == total(other) && rowCount < of(other).rowCount;
  }

  public RelOptCost plus(RelOptCost other) {
    OdpsRelOptCostImpl o = of(other);
    if (this == INFINITY || o == INFINITY) {
      return INFINITY;
    }
    return new OdpsRelOptCostImpl(rowCount + o.rowCount, cpu + o.cpu, io + o.io,
        memory + o.memory, network + o.network);
  }

  public RelOptCost minus(RelOptCost other) {
    if (this == INFINITY) {
      return this;
    }
    OdpsRelOptCostImpl o = of(other);
    return new OdpsRelOptCostImpl(rowCount - o.rowCount, cpu - o.cpu, io - o.io,
        memory - o.memory, network - o.network);
  }

  public RelOptCost multiplyBy(double factor) {
    if (this == INFINITY) {
      return this;
    }
    return new OdpsRelOptCostImpl(rowCount * factor, cpu * factor, io * factor,
        memory * factor, network * factor);
  }

  public double divideBy(RelOptCost cost) {
    // The ratio of totals: 30 over 10 gives 3, and a zero total in the divisor returns 1 instead
    // of dividing.
    double t = total(cost);
    return t == 0 ? 1 : total(this) / t;
  }

  @Override
  public String toString() {
    if (this == INFINITY) {
      return "{inf}";
    }
    return "{" + rowCount + " rows, " + cpu + " cpu, " + io + " io, " + memory + " memory, "
        + network + " network}";
  }

  /** Makes the costs of this engine's planner. */
  public static class OdpsCostFactory implements RelOptCostFactory {

    public RelOptCost makeCost(double rowCount, double cpu, double io, double memory,
        double network) {
      return new OdpsRelOptCostImpl(rowCount, cpu, io, memory, network);
    }

    public RelOptCost makeCost(double rowCount, double cpu, double io) {
      // The three-component form leaves memory and network at zero, so such a cost weighs only CPU
      // and I/O.
      return new OdpsRelOptCostImpl(rowCount, cpu, io, 0, 0);
    }

    public RelOptCost makeHugeCost() {
      return HUGE;
    }

    public RelOptCost makeInfiniteCost() {
      return INFINITY;
    }

    public RelOptCost makeTinyCost() {
      return TINY;
    }

    public RelOptCost makeZeroCost() {
      return ZERO;
    }
  }
}
