/*
 * Declares the POSEXPLODE table function, which takes a list and returns rows of an element's
 * position and value. The body only throws UnsupportedOperationException, so the signature and
 * @TableFunctionTraits carry the information.
 */
package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.TableFunctionTraits;

import java.util.List;

public class OdpsBuiltInTableFunctions extends BuiltInTableFunctions {

    /**
     * One output row: pos is the element's position and val its value.
     */
    public static class ExplodedArrayElementWithPos<T> {
        public Long pos;
        public T val;
    }

    @TableFunctionTraits
    public static <T> ExplodedArrayElementWithPos<T> POSEXPLODE(List<T> list) {
        throw new UnsupportedOperationException();
    }
}
