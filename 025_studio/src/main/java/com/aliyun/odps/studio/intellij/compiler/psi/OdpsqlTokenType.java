/*
 * Token element types that remember the ANTLR token type they came from. The constants are fetched
 * from OdpsqlTypeCreator's cache by ANTLR token number, so any other caller asking for the same
 * number gets the same instance.
 */
package com.aliyun.odps.studio.intellij.compiler.psi;

import com.intellij.psi.tree.IElementType;

public class OdpsqlTokenType
        extends OdpsqlElementType {

    public static final OdpsqlTokenType WS = OdpsqlTypeCreator.getOrCreateTokenType(399);
    public static final OdpsqlTokenType COMMENT = OdpsqlTypeCreator.getOrCreateTokenType(400);
    public static final OdpsqlTokenType STRING_LITERAL = OdpsqlTypeCreator
            .getOrCreateTokenType(388);
    public static final OdpsqlTokenType IDENTIFIER = OdpsqlTypeCreator.getOrCreateTokenType(396);
    public static final OdpsqlTokenType SEMICOLON = OdpsqlTypeCreator.getOrCreateTokenType(359);
    public static final OdpsqlTokenType VARIABLE = OdpsqlTypeCreator.getOrCreateTokenType(395);

    // 一些虽然是Identifier，但是Lexer把他们解析成token
    public static final OdpsqlTokenType NEW = OdpsqlTypeCreator.getOrCreateTokenType(284); // new
    public static final OdpsqlTokenType DATE = OdpsqlTypeCreator.getOrCreateTokenType(85); // date
    public static final OdpsqlTokenType LIST = OdpsqlTypeCreator.getOrCreateTokenType(290); // list
    public static final OdpsqlTokenType MAP = OdpsqlTypeCreator.getOrCreateTokenType(95); // map
    public static final OdpsqlTokenType STRUCT = OdpsqlTypeCreator.getOrCreateTokenType(94); // struct

    /**
     * True only for the new, date, list, map and struct types above; the comparison goes through
     * OdpsqlElementType's name-based equals.
     */
    public static boolean isCaseSensitive(IElementType elementType) {
        return NEW.equals(elementType) || DATE.equals(elementType) || LIST.equals(elementType)
                || MAP.equals(elementType) || STRUCT.equals(elementType);
    }

    private int antlrTokenType;

    /**
     * A type made through this constructor alone keeps antlrTokenType at 0.
     */
    OdpsqlTokenType(String debugName) {
        super(debugName, true);
    }

    OdpsqlTokenType(String debugName, int antlrTokenType) {
        this(debugName);
        this.antlrTokenType = antlrTokenType;
    }

    public int getAntlrTokenType() {
        return antlrTokenType;
    }
}
