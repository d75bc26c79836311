/*
 * Interleaves the low bits of two longs into a Morton code with the first argument highest, or
 * returns null if either is null.
 */
package com.aliyun.odps.zorder;

import com.aliyun.odps.udf.UDF;

public final class evaluateZValue extends UDF {

    public Long evaluate(Long a, Long b) {
        if (a == null || b == null) {
            return null;
        } else {
            int zOrderColCount = 2;
            long[] zOrderColValues = new long[zOrderColCount];
            zOrderColValues[0]=a;
            zOrderColValues[1]=b;
            int[] maxBits = new int[zOrderColCount];
            // The widths are 24 and 19 bits, and only those low bits of each argument are read.
            maxBits[0]=BitsCalculator.calculate(0, 12000000);
            maxBits[1]=BitsCalculator.calculate(0,300000);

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

                // The first argument ends on odd bits 63 to 17, the second on even bits 62 to 26.
                zValue >>>= 1;
                zValue |= shiftedValue;
            }
            return zValue;
        }
    }
}
