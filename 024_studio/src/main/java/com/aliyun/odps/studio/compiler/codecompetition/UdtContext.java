package com.aliyun.odps.studio.compiler.codecompetition;

import com.aliyun.odps.compiler.type.Type;

/**
 * Where the cursor stands inside a user-defined type expression: a package (type) name, a method
 * call, or a field access on a value of a UDT type.
 */
public class UdtContext {
    public enum Kind {
        PACKAGE,
        METHOD,
        FIELD
    }

    private final Kind kind;
    private final Type type;

    public UdtContext(Kind kind) {
        // type stays null here, so getType callers must allow null.
        this(kind, null);
    }

    public UdtContext(Kind kind, Type type) {
        this.kind = kind;
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
