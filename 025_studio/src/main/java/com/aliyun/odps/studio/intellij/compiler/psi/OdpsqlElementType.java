/*
 * Element type for OdpsQL nodes that keeps its debug name and compares by it, so two separate
 * instances with the same name are equal.
 */
package com.aliyun.odps.studio.intellij.compiler.psi;

import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQL;
import com.intellij.psi.tree.IElementType;

public class OdpsqlElementType extends IElementType {
    private String _name;

    /**
     * Subclasses may pass register as false; the public one-argument constructor always registers.
     */
    protected OdpsqlElementType(String debugName, boolean register) {
        super(debugName, OdpsQL.LANGUAGE, register);
        this._name = debugName;
    }

    public OdpsqlElementType(String debugName) {
        this(debugName, true);
    }

    public String getName() {
        return this._name;
    }

    public boolean equals(Object obj) {
        if ((obj instanceof OdpsqlElementType)) {
            return ((OdpsqlElementType) obj).getName().equals(this._name);
        } else {
            return false;
        }
    }

    public OdpsqlElementType elementType() {
        return this;
    }
}
