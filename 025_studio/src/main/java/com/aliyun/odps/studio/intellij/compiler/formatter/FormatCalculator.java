/*
 * Serves as the single entry point the formatter asks for spacing, indent, wrap and alignment
 * decisions, delegating each to a builder created once from the code-style settings. The alignment
 * and indent builders read their settings only in their constructors, so new settings take effect
 * only in a new calculator. The class also exposes shared groups of element types: no-spacing,
 * paired brackets, operators, angle brackets and no-wrap. It provides a sample script for
 * demonstrating the formatting options.
 */
package com.aliyun.odps.studio.intellij.compiler.formatter;

import static com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTypes.*;

import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlElementType;
import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;

public class FormatCalculator {
    /**
     * Tokens grouped as taking no surrounding space, e.g. the dot in t1.id.
     */
    public static final OdpsqlElementType[] NONE_SPACING_TYPES = new OdpsqlElementType[] {
            DOT
    };

    /**
     * Kept in the same order as PAIR_RIGHT_TYPES, so the entries at the same index form a bracket
     * pair.
     */
    public static final OdpsqlElementType[] PAIR_LEFT_TYPES = new OdpsqlElementType[]{
            LSQUARE,
            LCURLY
    };

    public static final OdpsqlElementType[] PAIR_RIGHT_TYPES = new OdpsqlElementType[]{
            RSQUARE,
            RCURLY
    };

    /**
     * Comparison, arithmetic and assignment tokens; ASSIGN covers the = in set statements such as
     * "set a = b".
     */
    public static final OdpsqlElementType[] OPERATOR_TYPES = new OdpsqlElementType[] {
            EQUAL,
            EQUAL_NS,
            NOTEQUAL,
            LESSTHANOREQUALTO,
            GREATERTHANOREQUALTO,
            DIVIDE,
            PLUS,
            STAR,
            MOD,
            DIV,
            ASSIGN,
    };

    /**
     * Kept apart from OPERATOR_TYPES because < and > also close generic type arguments.
     */
    public static final OdpsqlElementType[] ANGLE_BRACKET_TYPES = new OdpsqlElementType[] {   // type<string> 中 <>
            LESSTHAN,
            GREATERTHAN
    };

    public static final OdpsqlElementType[] NONE_WRAP_TYPES = new OdpsqlElementType[] {
            DOT,
            COLON,   // :name
            COMMA,
            SEMICOLON,
            ATOM_EXPRESSION
    };

    private MySpacingBuilder mySpacingBuilder;
    private IndentBuilder myIndentBuilder;
    private WrapBuilder myWrapBuilder;
    private AlignmentBuilder myAlignmentBuilder;

    /**
     * All four builders are created eagerly; spacing reads both the common and custom settings,
     * and the other three read only the custom ones.
     */
    public FormatCalculator(CommonCodeStyleSettings commonSettings, OdpsqlCodeStyleSettings customSettings) {
        mySpacingBuilder = new MySpacingBuilder(commonSettings, customSettings);
        myIndentBuilder = new IndentBuilder(customSettings);
        myWrapBuilder = new WrapBuilder(customSettings);
        myAlignmentBuilder = new AlignmentBuilder(customSettings);
    }

    public Spacing getSpacing(Block parent, Block child1, Block child2) {
        return mySpacingBuilder.getSpacing(parent, child1, child2);
    }

    public Indent getIndent(Block block) {
        return myIndentBuilder.getIndent(block);
    }

    public Wrap getWrap(IElementType parent, IElementType child) {
        return myWrapBuilder.getWrap(parent, child);
    }

    /**
     * stmtNoAndDepth selects the alignment group, so only blocks with the same key and matching
     * parent/child types line up.
     */
    public Alignment getAlignment(String stmtNoAndDepth, IElementType parent, IElementType child) {
        return myAlignmentBuilder.getAlignment(stmtNoAndDepth, parent, child);
    }

    public static String getFormatSampleCode() {
        // The sample uses uneven spacing, mixed keyword case, a long back-quoted alias to force
        // wrapping, a join and a nested subquery, so every option group has visible input.
        return "set a = b;\n" +
                "set odps.sql.mapper.merge.limit.size=64;\n" +
                "create table t1 (\n" +
                "id bigint , name      string\n" +
                ") partitioned by ( partition_column    string)\n" +
                ";\n" +
                "create table t2 like t1 ;\n" +
                "\n" +
                "INSERT INTO t1  PARTITION (partition_column   =  'hz') VALUES (1,   '11'), (1,'111'), ( 2, '22');\n" +
                "\n" +
                "SELECT t1.id,    t2.id,t1.name, t2.name\n" +
                "FROM t1 JOIN t2 ON (t1.id = t2.id and t1.name = 'abcdefghijklmn');\n" +
                "\n" +
                "FROM (SELECT id * 100 AS `aVeryLongIdentifierToTestWrap`,\n" +
                "  concat (name, 'a'),\n" +
                "             88 +2000,\n" +
                "          id + 7 i\n" +
                "      FROM t1\n" +
                "      WHERE (id between 1 and 100 or id = 110) and name like '%str%'\n" +
                "     ) tmp\n" +
                "SELECT   aVeryLongIdentifierToTestWrap\n" +
                "GROUP BY    aVeryLongIdentifierToTestWrap\n" +
                "HAVING   COUNT (*)>1 LIMIT   100  ;";
    }
}
