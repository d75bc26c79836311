package com.aliyun.odps.lot.cbo.converter.rex;

import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexWindowBound;

/**
 * Window frame bounds as row offsets from the current row: preceding rows are negative, following
 * rows positive, and unbounded ends the extreme long values.
 */
public class OdpsRexWindowBound {

  public static long extractBound(RexWindowBound bound) {
    if (bound.isCurrentRow()) {
      return 0L;
    }
    if (bound.isUnbounded()) {
      return bound.isPreceding() ? Long.MIN_VALUE : Long.MAX_VALUE;
    }
    // Unbounded bounds are handled above because they carry no offset. "3 PRECEDING" gives -3 and
    // "3 FOLLOWING" gives 3.
    long offset = ((Number) ((RexLiteral) bound.getOffset()).getValue2()).longValue();
    return bound.isPreceding() ? -offset : offset;
  }
}
