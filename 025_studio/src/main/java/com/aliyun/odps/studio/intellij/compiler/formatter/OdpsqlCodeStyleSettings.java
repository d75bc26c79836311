/*
 * Holds the OdpsQL-specific formatter options, registered with the CodeStyleSettings container
 * under the "OdpsQL" tag. Case options are ints drawn from the case constants. The ALIGN_,
 * NEW_LINE_ and INDENT_ options are boolean flags that switch individual rules, and the WRAP_
 * options are ints. MySpacingBuilder reads the NEW_LINE_ flags and ALIGN_CASE_WHEN_EXPRESSION when
 * it registers its spacing rules.
 */
package com.aliyun.odps.studio.intellij.compiler.formatter;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import com.intellij.util.ArrayUtil;

public class OdpsqlCodeStyleSettings extends CustomCodeStyleSettings {
    /**
     * Case codes. TO_UPPER, TO_LOWER and DO_NOT_CHANGE equal their position in TOKEN_CASE and
     * TOKEN_CASE_NAMES, so a value also indexes its display name.
     */
    public static final int TO_UPPER = 0;
    public static final int TO_LOWER = 1;
    public static final int DO_NOT_CHANGE = 2;
    public static final int AS_KEYWORDS = 3;

    public static int[] TOKEN_CASE = new int[]{TO_UPPER, TO_LOWER, DO_NOT_CHANGE};
    /**
     * The extended arrays put AS_KEYWORDS first, giving values {3, 0, 1, 2} paired position by
     * position with "As keywords", "To upper", "To lower" and "Do not change".
     */
    public static int[] TOKEN_CASE_EXT = ArrayUtil.mergeArrays(new int[]{AS_KEYWORDS}, TOKEN_CASE);
    public static String[] TOKEN_CASE_NAMES = {"To upper", "To lower", "Do not change"};
    public static String[] TOKEN_CASE_NAMES_EXT = ArrayUtil.mergeArrays(new String[]{"As keywords"}, TOKEN_CASE_NAMES);

    @CharacterCase
    public int KEYWORD_CASE = DO_NOT_CHANGE;
    /**
     * Only TYPE_CASE carries CharacterCaseExt, so it alone may take AS_KEYWORDS, which is also its
     * default.
     */
    @CharacterCaseExt
    public int TYPE_CASE = AS_KEYWORDS;
    @CharacterCase
    public int IDENTIFIER_CASE = DO_NOT_CHANGE;
    @CharacterCase
    public int FUNCTION_CASE = DO_NOT_CHANGE;

    /*
    对齐
     */
    public boolean ALIGN_SELECT_ITEM = true;
    public boolean ALIGN_AS_IN_SELECT_STATEMENT = false;
    public boolean ALIGN_TYPE_IN_CREATE_STATEMENT = true;
    public boolean ALIGN_INSIDE_QUERY_EXPRESSION = true;
    public boolean ALIGN_ASSIGN_INSIDE_ASSIGN_CLAUSE = true;
    /**
     * MySpacingBuilder also reads this flag: when true, WHEN, ELSE and END directly inside a
     * WHEN_EXPRESSION each start a new line.
     */
    public boolean ALIGN_CASE_WHEN_EXPRESSION = true;
    public boolean ALIGN_AS_INSIDE_WITH_CLAUSE = true;

    /*
    换行
     */
    public boolean NEW_LINE_BEFORE_COLUMN_TYPE = true;
    public boolean NEW_LINE_BEFORE_SELECT = true;
    public boolean NEW_LINE_BEFORE_FROM = true; // Select和from之间换行
    public boolean NEW_LINE_BEFORE_JOIN = true;
    public boolean NEW_LINE_BEFORE_JOIN_CONDITION = false;
    public boolean NEW_LINE_BEFORE_WHERE = true;
    public boolean NEW_LINE_BEFORE_LOGIC_EXPRESSION = false;
    public boolean NEW_LINE_BEFORE_GROUP_BY = true;
    public boolean NEW_LINE_BEFORE_HAVING = true;
    public boolean NEW_LINE_BEFORE_VALUES = true;
    public boolean NEW_LINE_BEFORE_POST_SELECT_CLAUSES = true;
    public boolean NEW_LINE_BEFORE_QUERY_INSIDE_PARENTHESIS = true;
    public boolean NEW_LINE_BEFORE_QUERY_INSIDE_DML = true;
    public boolean NEW_LINE_BEFORE_MULTI_INSERT = true;

    /**
     * When false, MySpacingBuilder forces one space after each comma in a select list instead of a
     * line break.
     */
    public boolean NEW_LINE_AFTER_SELECT_ITEM = false;
    /**
     * When false, semicolons get zero spaces on both sides; when true they get line breaks.
     */
    public boolean NEW_LINE_AROUND_SEMICOLON = false;

    /*
    缩进
     */
    public boolean INDENT_JOIN = true;
    public boolean INDENT_JOIN_CONDITION = true;
    public boolean INDENT_INSIDE_CREATE_TABLE = true;
    public boolean INDENT_INSIDE_SUB_QUERY = true;

    /*
    换行
     */
    public int WRAP_INSIDE_CREATE_TABLE = 1;
    public int WRAP_INSIDE_SELECT = 1;
    public int WRAP_INSIDE_FROM = 1;
    public int WRAP_INSIDE_GROUP_BY = 1;
    public int WRAP_INSIDE_WHERE = 1;
    public int WRAP_INSIDE_ORDER_BY = 1;
    public int WRAP_INSIDE_SET = 1;
    public int WRAP_INSIDE_FUNCTION_CALL = 0;
    public int WRAP_INSIDE_VALUES_EXPRESSION = 1;
    public int WRAP_INSIDE_LOGIC_EXPRESSION = 1;

    public OdpsqlCodeStyleSettings(CodeStyleSettings container) {
        super("OdpsQL", container);
    }

    /**
     * Marker annotations with no members, tagging which int case fields use TOKEN_CASE and which
     * use TOKEN_CASE_EXT.
     */
    @interface CharacterCase {
    }

    @interface CharacterCaseExt {
    }
}
