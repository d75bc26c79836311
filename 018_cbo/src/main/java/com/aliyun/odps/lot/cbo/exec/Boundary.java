/*
 * Models an interval of values, open or closed at each end, whose ends are ordered by
 * ClusteredByDesc.compareValue, so GLOBAL_MIN and GLOBAL_MAX act as unbounded ends. Instances come
 * only through of and clone, which both run the private constructor. isEmptyInterval gates
 * isOverlapping, and intersect runs both tests before keeping the tighter end on each side.
 */
package com.aliyun.odps.lot.cbo.exec;

import java.util.Objects;

public class Boundary {
  /**
   * The point interval (0, 0), open at both ends; isEmptyInterval recognises it by identity, and
   * intersect returns it whenever the overlap is empty.
   */
  public final static Boundary EMPTY_BOUNDARY = new Boundary(0, 0, false, false);
  public final static Boundary INFINITY_BOUNDARY =
      new Boundary(ClusteredByDesc.GLOBAL_MIN, ClusteredByDesc.GLOBAL_MAX, false, false);
  private Object lower;
  private Object upper;
  private boolean includeLower;
  private boolean includeUpper;

  public Object getLower() {
    return lower;
  }

  public boolean getIncludeLower() {
    return includeLower;
  }

  public Object getUpper() {
    return upper;
  }


  public boolean getIncludeUpper() {
    return includeUpper;
  }

  private Boundary(Object lower, Object upper, boolean includeLower, boolean includeUpper) {
    // Checked only with assertions enabled; otherwise an interval with lower above upper is kept,
    // and isEmptyInterval reports it as empty.
    assert ClusteredByDesc.compareValue(lower, upper) <= 0;
    this.lower = lower;
    this.upper = upper;
    this.includeLower = includeLower;
    this.includeUpper = includeUpper;
  }

  public static Boundary of(Object lower, Object upper,
                            boolean includeLower, boolean includeUpper) {
    return new Boundary(lower, upper, includeLower, includeUpper);
  }

  public boolean isAll() {
    // Compares by reference, so this holds only when the ends are the sentinel objects themselves;
    // the inclusion flags play no part.
    return lower == ClusteredByDesc.GLOBAL_MIN && upper == ClusteredByDesc.GLOBAL_MAX;
  }

  @Override
  public int hashCode() {
    // Hashes only the two ends, matching equals, which also ignores the inclusion flags.
    return Objects.hash(lower, upper);
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    if (includeLower) {
      stringBuilder.append("[");
    } else {
      stringBuilder.append("(");
    }
    stringBuilder.append(lower);
    stringBuilder.append(", ");
    stringBuilder.append(upper);
    if (includeUpper) {
      stringBuilder.append("]");
    } else {
      stringBuilder.append(")");
    }
    return stringBuilder.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Boundary) {
      // Only the ends are compared, so [1, 5] and (1, 5) are equal here.
      return o == this
          || (((Boundary) o).getLower().equals(lower) && ((Boundary) o).getUpper().equals(
          upper));
    } else {
      return false;
    }
  }

  /**
   * A single point is empty when its lower end is open. For example, (3, 3] gives cmp 0 with
   * includeLower false, so it is empty, while [3, 3] is not.
   */
  public boolean isEmptyInterval() {
    if (this == EMPTY_BOUNDARY) {
      return true;
    }
    int cmp = ClusteredByDesc.compareValue(lower, upper);
    if (cmp > 0) {
      return true;
    } else if (cmp == 0 && !includeLower) {
      return true;
    }
    return false;
  }

  /**
   * Overlap requires this lower <= other upper (cmp1) and other lower <= this upper (cmp2), and
   * touching ends count only when both are closed. For example, [1, 5) against [5, 9] gives cmp2
   * == 0 with includeUpper false, so the result is false. Only this interval is tested for
   * emptiness.
   */
  public boolean isOverlapping(Boundary other) {
    if (isEmptyInterval()) {
      return false;
    }
    int cmp1 = ClusteredByDesc.compareValue(lower, other.upper);
    int cmp2 = ClusteredByDesc.compareValue(other.lower, upper);
    if (cmp1 == 0 && (!includeLower || !other.includeUpper)) {
      return false;
    } else if (cmp2 == 0 && (!other.includeLower || !includeUpper)) {
      return false;
    } else {
      return cmp1 <= 0 && cmp2 <= 0;
    }
  }

  /**
   * Keeps the larger lower and the smaller upper, and a tied end stays closed only if both inputs
   * close it. For example, [1, 5] ∩ (1, 8): l == 0 gives incl = false, and r < 0 keeps 5 with incr
   * = true, so the result is (1, 5].
   */
  public Boundary intersect(Boundary other) {
    if (isEmptyInterval() || other.isEmptyInterval() || !isOverlapping(other)) {
      return EMPTY_BOUNDARY;
    } else {
      Object newl;
      boolean incl;
      int l = ClusteredByDesc.compareValue(lower, other.lower);
      if (l <= 0) {
        newl = other.lower;
      } else {
        newl = lower;
      }
      if (l < 0) {
        incl = other.includeLower;
      } else if (l > 0) {
        incl = includeLower;
      } else {
        incl = includeLower && other.includeLower;
      }

      Object newr;
      boolean incr;
      int r = ClusteredByDesc.compareValue(upper, other.upper);
      if (r <= 0) {
        newr = upper;
      } else {
        newr = other.upper;
      }
      if (r < 0) {
        incr = includeUpper;
      } else if (r > 0) {
        incr = other.includeUpper;
      } else {
        incr = includeUpper && other.includeUpper;
      }

      return of(newl, newr, incl, incr);
    }
  }

  @Override
  protected Object clone() {
    return new Boundary(lower, upper, includeLower, includeUpper);
  }
}
