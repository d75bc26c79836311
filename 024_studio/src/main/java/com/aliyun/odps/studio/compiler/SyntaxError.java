package com.aliyun.odps.studio.compiler;

/**
 * An error the compiler reported at a line and column of a script, by kind.
 */
public class SyntaxError {
    public enum Type {
        ParsingError,
        TypeCheckingError,
        ConstantFoldingError,
        Unknown
    }

    private final Type type;
    private final int line;
    private final int col;
    /**
     * Public as well as final. getMsg returns the same value.
     */
    public final String msg;

    public SyntaxError(Type type, int line, int col, String msg) {
        this.type = type;
        this.line = line;
        this.col = col;
        this.msg = msg;
    }

    public Type getType() {
        return type;
    }

    public int getLine() {
        return line;
    }

    public int getCol() {
        return col;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * A script that parses may still be submitted when asked to: its other errors can come from
     * local metadata that is missing or out of date, and the service checks them again.
     */
    public boolean isIgnoreError() {
        // Every kind but ParsingError counts, including ConstantFoldingError and Unknown.
        return type != Type.ParsingError;
    }

    /**
     * A session query may be submitted past type errors only, such as names the local metadata
     * cannot resolve.
     */
    public boolean isSessionIgnoreError() {
        // Narrower than isIgnoreError: constant folding and Unknown errors still stop a session
        // query.
        return type == Type.TypeCheckingError;
    }

    @Override
    public String toString() {
        // Prints in the form "ParsingError at 3:5: message".
        return type + " at " + line + ":" + col + ": " + msg;
    }
}
