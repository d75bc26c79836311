/*
 * Exposes a three-dimensional Hilbert index as a UDF, returning null when any argument is null.
 */
package com.aliyun.odps.zorder;

import com.aliyun.odps.udf.UDF;

import org.davidmoten.hilbert.HilbertCurve;
import org.davidmoten.hilbert.SmallHilbertCurve;

public final class evaluateHilbertCurve extends UDF {

    private SmallHilbertCurve hilbertCurve=null;

    public evaluateHilbertCurve(){
        // 21 bits per dimension over three dimensions gives 63 bits, which fits a long index.
        hilbertCurve=HilbertCurve.small().bits(21).dimensions(3);
    }


    public Long evaluate(Long a, Long b, Long c) {
        if (a == null || b == null || c == null) {
            return null;
        } else {
            return hilbertCurve.index(a,b,c);
        }
    }


}
