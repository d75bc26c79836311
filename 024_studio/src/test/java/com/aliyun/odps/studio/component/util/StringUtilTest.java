/*
 * Runs formatTunnelData over a one-row grid and checks the cells after the call. NaN of either
 * width becomes "nan", negative infinity becomes "inf", and a finite double becomes a BigDecimal.
 * A float keeps its short decimal text.
 */
package com.aliyun.odps.studio.component.util;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * Cells of a result or table preview as the grid shows them.
 */
public class StringUtilTest {

    @Test
    public void floatingPointCellsShowAsDecimalsOrText() {
        Vector row = new Vector<>(Arrays.asList(Double.NaN, Float.NaN, Double.NEGATIVE_INFINITY, 1.0E-7));
        Vector<Vector> data = new Vector<>(Arrays.asList(row));
        StringUtil.formatTunnelData(data);
        // The row vector is changed in place, so the same vector is compared after the call.
        assertEquals(Arrays.asList("nan", "nan", "inf", new BigDecimal("1.0E-7")), row);
    }

    @Test
    public void floatCellShowsItsShortValue() {
        Vector row = new Vector<>(Arrays.asList(0.1f));
        StringUtil.formatTunnelData(new Vector<>(Arrays.asList(row)));
        // 0.1f widened to double would print as 0.10000000149011612; the cell shows "0.1" instead.
        assertEquals("0.1", row.get(0).toString());
    }
}
