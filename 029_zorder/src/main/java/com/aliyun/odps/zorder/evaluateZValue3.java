/*
 * Interleaves the low bits of three longs into a Morton code with the first argument highest, or
 * returns null if any is null.
 */
package com.aliyun.odps.zorder;

import com.aliyun.odps.udf.UDF;

public final class evaluateZValue3 extends UDF {

    public Long evaluate(Long a, Long b, Long c) {
        if (a == null || b == null || c==null) {
            return null;
        } else {
            int zOrderColCount = 3;
            long[] zOrderColValues = new long[zOrderColCount];
            zOrderColValues[0]=a;
            zOrderColValues[1]=b;
            zOrderColValues[2]=c;
            int[] maxBits = new int[zOrderColCount];
            // Ranges 4848 and 919218 give widths of 13, 13 and 20 bits.
            maxBits[0]=BitsCalculator.calculate(0, 4847);
            maxBits[1]=BitsCalculator.calculate(0,4847);
            maxBits[2]=BitsCalculator.calculate(0,919217);
            long zValue = 0;
            for (int j = zOrderColCount - 1; j >= 0; j--) {
                long zColValue = zOrderColValues[j];
                long shiftedValue = 0;
                int bits=maxBits[j];
                for (int k = 0; k < bits; k++) {
                    // Shift one more column at a time.
                    // Here >>> for unsigned shift.
                    shiftedValue >>>= zOrderColCount;
                    shiftedValue |= ((zColValue >>> k) & 1) << 63;
                }

                // After three passes the first argument fills bits 63 to 27 in steps of 3, the
                // second 62 to 26, and the third 61 to 4, leaving bits 3 to 0 zero.
                zValue >>>= 1;
                zValue |= shiftedValue;
            }
            return zValue;
        }
    }
}
