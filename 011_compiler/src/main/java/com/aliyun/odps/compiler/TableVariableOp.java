/*
 * Wraps a TableVariableStatement as a DDL task op and carries a map from variables to their Cache
 * entries, returned unchanged by getVarSignature.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.meta.model.Cache;

import java.util.Map;

public class TableVariableOp extends DdlTaskOp {
    private final Map<Variable, Cache> varSignature;
    public TableVariableOp(TableVariableStatement tableVariableStatement, Map<Variable, Cache> varSignature) {
        super(tableVariableStatement, null);
        this.varSignature = varSignature;
    }

    public Map<Variable, Cache> getVarSignature() {
        return varSignature;
    }
}
