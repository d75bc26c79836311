package com.aliyun.odps.compiler.function.builtin.hive;

import com.aliyun.odps.compiler.function.TableFunctionTraits;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInTableFunctions;

import java.util.List;

/**
 * The table-valued built-ins that follow Hive in Hive-compatible mode: POSEXPLODE numbers the
 * elements with an INT.
 */
public class HiveBuiltInTableFunctions extends BuiltInTableFunctions {

    /**
     * One output row per element: pos is its index, val the element.
     */
    public static class ExplodedArrayElementWithPos<T> {
        /**
         * Index of the element in the list, as an INT.
         */
        public Integer pos;
        public T val;
    }

    /**
     * Only the signature is used to type calls. The body is not meant to run, and calling it
     * throws.
     */
    @TableFunctionTraits
    public static <T> ExplodedArrayElementWithPos<T> POSEXPLODE(List<T> list) {
        throw new UnsupportedOperationException();
    }
}
