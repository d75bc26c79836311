/*
 * A function hint that carries one flag: whether all columns are forwarded. parse builds it from
 * the appliesToAllColumns flag, and getName and getValue expose it as a fixed hint key with the
 * string "true" or "false".
 */
package com.aliyun.odps.compiler.function.udf.odps;

import com.aliyun.odps.compiler.function.FunctionHint;

import java.util.Map;

public class ColumnForwardingFunctionHint implements FunctionHint {
    private boolean allColumnsPassedThrough;
    private Map<String, Integer> mapping;

    public static ColumnForwardingFunctionHint parse(String annotationString, boolean appliesToAllColumns) {
        return new ColumnForwardingFunctionHint(appliesToAllColumns, null);
    }

    private ColumnForwardingFunctionHint(boolean appliesToAllColumns, Map<String, Integer> mapping) {
        this.allColumnsPassedThrough = appliesToAllColumns;
    }

    public Map<String, Integer> getMapping() {
        // When every column is passed through, no per-column mapping applies, so null is returned.
        if(allColumnsPassedThrough) {
            return null;
        }
        return mapping;
    }

    public String getName() {
        return "odps.udf.hint.ColumnForwarding";
    }

    @Override
    public String getValue() {
        if(allColumnsPassedThrough) {
            return "true";
        } else {
            return "false";
        }
    }
}
