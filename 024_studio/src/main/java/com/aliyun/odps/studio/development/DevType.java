/*
 * Kinds of development target, with predicates that group them: UDF and PYTHON_UDF count as UDF,
 * and those two plus UDJ count as functions. getNodeType maps PYTHON_UDF to PYTHON and every other
 * value to JAR.
 */
package com.aliyun.odps.studio.development;

import com.aliyun.odps.studio.integration.base.entity.NodeType;

public enum DevType {
    UDF, MR, PYTHON_UDF, UNSTRUCTURED, GRAPH, UDJ;

    public boolean isUDF() {
        return UDF == this || PYTHON_UDF == this;
    }

    public boolean isMR() {
        return MR == this;
    }

    public boolean isUnstructured() {
        return UNSTRUCTURED == this;
    }

    public boolean isGraph() {
        return GRAPH == this;
    }

    public boolean isUDJ() {
        return UDJ == this;
    }

    public boolean isFunction() {
        return isUDF() || isUDJ();
    }

    public boolean isPython() {
        return PYTHON_UDF == this;
    }

    public NodeType getNodeType() {
        if (PYTHON_UDF == this) {
            return NodeType.PYTHON;
        } else {
            return NodeType.JAR;
        }
    }

}
