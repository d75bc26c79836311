package com.aliyun.odps.zorder;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.aliyun.odps.udf.ExecutionContext;
import com.aliyun.odps.udf.UDTF;
import com.aliyun.odps.udf.annotation.Resolve;
import com.aliyun.odps.udf.local.FunctionHost;

/**
 * The Z-order table functions through the local host, and ZSort.zorder itself. Two z columns take
 * ranks 0..3 (3 bits each, the third z column is constant), so the Z-value is
 * 2^55 * (r1 bit1 * 16 + r2 bit1 * 8 + r1 bit0 * 2 + r2 bit0).
 */
public class ZOrderUDTFTest {

  // (r1, r2) ranks per row; Z-order is (0,1) (1,0) (0,2) (1,2) (2,0) (3,3), not the lexicographic one.
  private static final int[][] RANKS = {{1, 2}, {2, 0}, {0, 2}, {3, 3}, {1, 0}, {0, 1}};
  /**
   * Z_ORDER[i] is the input row sent out i-th, and Z[i] its Z-value before the 55-bit shift. For
   * example, row 0 with ranks (1,2) gives 2 + 8 = 10.
   */
  private static final int[] Z_ORDER = {5, 4, 2, 0, 1, 3};
  private static final long[] Z = {1, 2, 8, 10, 16, 27};

  /** Bounds on both sides of zero: the order-preserving bit patterns span the whole width. */
  @Test(timeout = 10000)
  public void usefulBitsOfBoundsAroundZero() {
    // The sign bits of -5 and 5 differ, so no leading bit is shared and the full width stays
    // useful.
    Statistics d = new Statistics("double");
    d.update(-5.0);
    d.update(5.0);
    assertEquals(64, d.calculateUsefulBits(64));
    Statistics f = new Statistics("float");
    f.update(-5.0f);
    f.update(5.0f);
    assertEquals(32, f.calculateUsefulBits(32));
  }

  @Test
  public void computeZValueForwardsRowsInZOrder() throws Exception {
    // z columns 10 (string, constant), 4 and 6 (double); the row id sits in column 0.
    check(ComputeZValue.class, 0, 10, 4, 6, r -> (double) r);
  }

  @Test
  public void logviewZOrderForwardsRowsInZOrder() throws Exception {
    // z columns 11 (constant), 0 and 4, all string; the row id sits in column 6 (bigint).
    check(logview2_odps_instance_dd_zorder.class, 6, 11, 0, 4, r -> "v" + r);
  }

  private void check(Class<? extends UDTF> udtf, int idCol, int constCol, int col1, int col2,
                     java.util.function.IntFunction<Object> value) throws Exception {
    // Argument types come from the first @Resolve signature, the part before "->".
    String[] types = udtf.getAnnotation(Resolve.class).value()[0].split("->")[0].split(",");
    List<Object[]> rows = new ArrayList<>();
    for (int i = 0; i < RANKS.length; i++) {
      Object[] row = new Object[types.length];
      for (int c = 0; c < types.length; c++) {
        // Other columns get equal defaults, so only the rank columns separate the rows.
        row[c] = types[c].equals("bigint") ? (Object) 0L : types[c].equals("double") ? (Object) 0.0 : "s";
      }
      row[idCol] = types[idCol].equals("bigint") ? (Object) (long) i : (Object) ("" + i);
      row[constCol] = "same";
      row[col1] = value.apply(RANKS[i][0]);
      row[col2] = value.apply(RANKS[i][1]);
      rows.add(row);
    }
    List<Object[]> out = FunctionHost.runUDTF(udtf, new ExecutionContext("demo"), rows);
    assertEquals(RANKS.length, out.size());
    for (int i = 0; i < out.size(); i++) {
      Object[] row = out.get(i);
      // Each output row is the input row with the Z-value appended as its last column.
      assertEquals(types.length + 1, row.length);
      assertEquals(rows.get(Z_ORDER[i])[idCol], row[idCol]);
      assertEquals(Z[i] << 55, row[types.length]);
    }
  }

  @Test
  public void zorderSortsUnsignedAndRanksNullFirst() {
    // ranks: null 0, 10 1, 20 2 (2 bits); "a" 0, "b" 1 (2 bits). Z = c0b1 c1b1 c0b0 c1b0 from bit 63 down,
    // so (20, "a") has the sign bit set and still sorts last.
    List<Object[]> rows = new ArrayList<>(Arrays.asList(new Object[] {20L, "a", 0L},
        new Object[] {null, "b", 0L}, new Object[] {10L, "b", 0L}, new Object[] {10L, "a", 0L},
        new Object[] {null, "a", 0L}));
    // Rows are sorted in place, and the last column of each is overwritten with its Z-value.
    ZSort.zorder(new String[] {"bigint", "string"}, new int[] {0, 1}, rows);
    List<List<Object>> got = new ArrayList<>();
    rows.forEach(r -> got.add(Arrays.asList(r)));
    // Long.MIN_VALUE sorts last because Z-values are compared unsigned.
    assertEquals(Arrays.asList(Arrays.asList(null, "a", 0L), Arrays.asList(null, "b", 1L << 60),
        Arrays.asList(10L, "a", 1L << 61), Arrays.asList(10L, "b", 3L << 60),
        Arrays.asList(20L, "a", Long.MIN_VALUE)), got);
  }
}
