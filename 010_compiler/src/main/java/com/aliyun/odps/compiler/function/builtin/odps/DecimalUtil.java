/*
 * Fits BigDecimal values to decimal precision and scale limits. trim puts a value in canonical
 * form by collapsing zero and dropping trailing zeros without leaving a negative scale. normalize
 * and enforcePrecisionScale both build on trim. On overflow, normalize throws a
 * DecimalOverflowException that records which part failed and its limit, while
 * enforcePrecisionScale throws a plain ArithmeticException. A nested resolver passes a single
 * argument's type through.
 */
package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.type.Type;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Function;

public class DecimalUtil {
    public static int precision(BigDecimal bd) {
        int precision = bd.precision();
        int scale = bd.scale();
        // BigDecimal.precision counts only significant digits, so 0.005 has precision 1 and scale
        // 3; taking the larger of the two keeps precision at least equal to scale, here 3.
        return precision < scale ? scale : precision;
    }

    public static int scale(BigDecimal bd) {
        return bd.scale();
    }

    /**
     * round decimal, eg. for target result: 0.000, get 0
     */
    public static BigDecimal trim(BigDecimal d) {
        // compareTo ignores scale, so 0.000 matches here and becomes plain ZERO with scale 0.
        if (d.compareTo(BigDecimal.ZERO) == 0) {
            d = BigDecimal.ZERO;
        } else {
            d = d.stripTrailingZeros();
            // decimal scale should not be negative
            if (d.scale() < 0) {
                // For example, 1200 strips to 1.2E+3 with scale -2, and setScale(0) restores 1200
                // exactly without rounding.
                d = d.setScale(0);
            }
        }
        return d;
    }

    /**
     * Trims the decimal and checks it against the precision and scale limits,
     * rounding the scale down when allowed.
     */
    public static BigDecimal normalize(
        BigDecimal bd, boolean allowRounding, int precisionLimit,
        int scaleLimit, int minScale) {
        if (bd == null) {
            return null;
        }

        bd = trim(bd);

        int intDigits = bd.precision() - bd.scale();

        // minScale fractional digits are reserved, so precisionLimit 10 with minScale 2 allows at
        // most 8 integer digits.
        int maxIntDigits = precisionLimit - minScale;
        if (intDigits > maxIntDigits) {
            throw new DecimalOverflowException(
                DecimalOverflowException.Part.PRECISION, bd.precision(), maxIntDigits);
        }
        // calculate max scale
        // 1. not exceed original scale
        // 2. not exceed scaleLimit
        // 3. not exceed precisionLimit
        int maxScale = Math.min(
            scaleLimit, Math.min(precisionLimit - intDigits, bd.scale()));

        // For 123.4567 with precisionLimit 6 and scaleLimit 10, intDigits is 3, so maxScale is
        // min(10, min(3, 4)) = 3 and rounding gives 123.457.
        if (bd.scale() > maxScale) {
            if (allowRounding) {
                bd = bd.setScale(maxScale, RoundingMode.HALF_UP);
                // Rounding can leave trailing zeros: 1.2995 at scale 3 becomes 1.300, which trim
                // turns into 1.3.
                bd = trim(bd);
            } else {
                throw new DecimalOverflowException(
                    DecimalOverflowException.Part.SCALE, bd.scale(), maxScale);
            }
        }
        return bd;
    }

    /**
     * 根据最大Precision和最大Scale调整BigDecimal精度
     *
     * @param bd           调整前的BigDecimal
     * @param maxPrecision 设定的Precision
     * @param maxScale     设定的Scale
     * @return 调整后的BigDecimal
     * @throws ArithmeticException 精度溢出
     */
    public static BigDecimal enforcePrecisionScale(BigDecimal bd, int maxPrecision, int maxScale) {
        if (bd == null) {
            return null;
        }

        int precision = precision(bd);
        int scale = scale(bd);

        // 先算出小数点前需要的 precision
        int maxIntDigits = maxPrecision - maxScale;
        // Because this uses the precision helper, a fraction like 0.005 counts 0 integer digits
        // rather than a negative number.
        int intDigits = precision - scale;
        if (intDigits <= maxIntDigits) {
            if (scale == maxScale) {
                return bd;
            } else if (maxPrecision == maxScale && scale == 0 && bd.compareTo(BigDecimal.ZERO) == 0) {
                return bd.setScale(maxScale);
            } else {
                if (scale > maxScale) {
                    bd = trim(bd);
                }
                // Lower scales are padded and higher ones rounded HALF_UP: with maxScale 2, 1.2350
                // trims to 1.235 and becomes 1.24, while 1.5 becomes 1.50.
                return bd.setScale(maxScale, RoundingMode.HALF_UP);
            }
        }

        // Reached when the integer digits exceed maxPrecision - maxScale; the message reports the
        // precision from the helper.
        throw new ArithmeticException("Data overflow - result decimal require precision " + precision + " while max precision is " + maxPrecision);

    }

    /**
     * Just choose the correct argument type for overloading resolution
     */
    public static class PassThoughArgumentTypeResolver implements Function<FunctionArgumentsInfo, Type> {

        @Override
        public Type apply(FunctionArgumentsInfo argsInfo) {
            // The assert runs only when assertions are enabled; otherwise the first argument's
            // type is returned whatever the argument count.
            assert argsInfo.getArguments().size() == 1;
            return argsInfo.getArguments().get(0).getType();
        }
    }

    public static class DecimalOverflowException extends RuntimeException {
        public enum Part {
            PRECISION,
            SCALE,
        }

        private Part part;

        private int actual;

        private int limit;

        DecimalOverflowException(Part part, int actual, int limit) {
            this.part = part;
            this.actual = actual;
            this.limit = limit;
        }

        public Part getPart() {
            return this.part;
        }

        public int getActual() {
            return this.actual;
        }

        public int getLimit() {
            return this.limit;
        }

        /**
         * Maps the failing part to a message key, one for PRECISION and one for SCALE.
         */
        public String getMessageKey() {
            return this.part == Part.PRECISION ? "decimal.precision.invalid" : "decimal.scale.invalid";
        }
    }
}
