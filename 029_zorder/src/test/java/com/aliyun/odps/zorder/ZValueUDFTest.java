package com.aliyun.odps.zorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.aliyun.odps.udf.ExecutionContext;
import com.aliyun.odps.udf.local.FunctionHost;

/** The scalar functions, run through the local function host as the SQL runtime would. */
public class ZValueUDFTest {

  private static final ExecutionContext CTX = new ExecutionContext("demo");

  @Test
  public void zValue2InterleavesFixedWidths() throws Exception {
    // a has 24 bits, b 19: a's bit k lands at 17 + 2k, b's bit k at 26 + 2k.
    List<Object> out = FunctionHost.runUDF(evaluateZValue.class, CTX, Arrays.asList(
        new Object[] {3L, 5L}, new Object[] {1L, 0L}, new Object[] {0L, 1L}, new Object[] {7L, null}));
    // For 3 and 5, a's bits 0 and 1 go to 17 and 19, and b's bits 0 and 2 to 26 and 30. A null
    // argument gives null.
    assertEquals(Arrays.asList((1L << 30) + (1L << 26) + (1L << 19) + (1L << 17), 1L << 17, 1L << 26, null), out);
  }

  @Test
  public void zValue3InterleavesFixedWidths() throws Exception {
    // widths 13/13/20: a's bit k at 27 + 3k, b's at 28 + 3k, c's at 4 + 3k.
    List<Object> out = FunctionHost.runUDF(evaluateZValue3.class, CTX, Arrays.asList(
        new Object[] {1L, 2L, 3L}, new Object[] {0L, 0L, 2L}, new Object[] {null, 1L, 1L}));
    // c = 3 sets bits 4 and 7, and c = 2 bit 7 only. A null argument gives null.
    assertEquals(Arrays.asList((1L << 29) + (1L << 27) + (1L << 7) + (1L << 4), 1L << 7, null), out);
  }

  @Test
  public void hilbertWalksTheUnitCubeInSteps() throws Exception {
    List<Object[]> corners = new java.util.ArrayList<>();
    for (long i = 0; i < 8; i++) {
      // Corner i has coordinates (bit 2, bit 1, bit 0) of i.
      corners.add(new Object[] {i >> 2, (i >> 1) & 1, i & 1});
    }
    corners.add(new Object[] {1L, null, 0L});
    List<Object> out = FunctionHost.runUDF(evaluateHilbertCurve.class, CTX, corners);
    assertNull(out.get(8));
    // The 8 corners take indexes 0..7, and each next index is one unit step away.
    Map<Long, Object[]> byIndex = new HashMap<>();
    for (int i = 0; i < 8; i++) {
      byIndex.put((Long) out.get(i), corners.get(i));
    }
    for (long h = 1; h < 8; h++) {
      Object[] p = byIndex.get(h - 1);
      Object[] q = byIndex.get(h);
      long dist = 0;
      for (int d = 0; d < 3; d++) {
        dist += Math.abs((Long) p[d] - (Long) q[d]);
      }
      assertEquals("step to " + h, 1, dist);
    }
    // If two corners shared an index, the map would hold fewer than 8 entries.
    assertTrue(byIndex.containsKey(0L) && byIndex.size() == 8);
  }
}
