/*
 * Declares the text-attribute keys that give ODPSQL tokens and symbols their editor colors. Each
 * key is registered under an ODPSQL_ external name with a fallback, which is either a platform
 * default or another key here. A color scheme that sets nothing for a key shows it with the
 * fallback's look. Chained fallbacks form families: a Java UDF call looks like any UDF call, which
 * looks like a plain function call, until a scheme overrides one level. The syntax highlighter in
 * this package maps lexer tokens to some of these keys.
 */
package com.aliyun.odps.studio.intellij.compiler.highlighter;

import com.intellij.ide.highlighter.custom.CustomHighlighterColors;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.HighlighterColors;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;

public class OdpsqlHighlightColors {

    /**
     * The string is the key's external name, under which color schemes store user overrides, so
     * renaming it detaches saved customizations; the second argument is used only when the scheme
     * has no entry of its own.
     */
    public static final TextAttributesKey IDENTIFIER = TextAttributesKey.createTextAttributesKey(
            "ODPSQL_IDENTIFIER", DefaultLanguageHighlighterColors.IDENTIFIER);
    public static final TextAttributesKey KEYWORD = TextAttributesKey.createTextAttributesKey("ODPSQL_KEYWORD", DefaultLanguageHighlighterColors.KEYWORD);
    /**
     * Shares KEYWORD's fallback yet is a separate key, so a scheme can color it apart from
     * KEYWORD.
     */
    public static final TextAttributesKey KEYWORD_USED_AS_IDENTIFIER = TextAttributesKey.createTextAttributesKey("ODPSQL_KEYWORD_USED_AS_IDENTIFIER", DefaultLanguageHighlighterColors.KEYWORD);

    public static final TextAttributesKey LINE_COMMENT = TextAttributesKey.createTextAttributesKey("ODPSQL_LINE_COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT);
    public static final TextAttributesKey BLOCK_COMMENT = TextAttributesKey.createTextAttributesKey("ODPSQL_BLOCK_COMMENT", DefaultLanguageHighlighterColors.DOC_COMMENT);
    /**
     * Static finals initialize in textual order, so a key used as a fallback must be declared
     * above its user, or it would still be null when read; here that gives the chain MAPJOIN_HINT,
     * CUSTOM_COMMENT, BLOCK_COMMENT, then the platform doc-comment color.
     */
    public static final TextAttributesKey CUSTOM_COMMENT = TextAttributesKey.createTextAttributesKey("ODPSQL_CUSTOM_COMMENT", BLOCK_COMMENT);
    public static final TextAttributesKey MAPJOIN_HINT = TextAttributesKey.createTextAttributesKey("ODPSQL_MAPJOIN_HINT", CUSTOM_COMMENT);

    public static final TextAttributesKey NUMBER_LITERAL = TextAttributesKey.createTextAttributesKey("ODPSQL_NUMBER_LITERAL", DefaultLanguageHighlighterColors.NUMBER);
    /**
     * Date-time and boolean literals fall back to the number color while staying separately
     * overridable.
     */
    public static final TextAttributesKey DATETIME_LITERAL = TextAttributesKey.createTextAttributesKey("ODPSQL_DATETIME_LITERAL", DefaultLanguageHighlighterColors.NUMBER);
    public static final TextAttributesKey BOOLEAN_LITERAL = TextAttributesKey.createTextAttributesKey("ODPSQL_BOOLEAN_LITERAL", DefaultLanguageHighlighterColors.NUMBER);
    public static final TextAttributesKey STRING_LITERAL = TextAttributesKey.createTextAttributesKey("ODPSQL_STRING_LITERAL", DefaultLanguageHighlighterColors.STRING);
    /**
     * Both escape keys start from the string color, so escapes look like the surrounding string
     * until a scheme sets them apart.
     */
    public static final TextAttributesKey STRING_VALID_ESCAPE = TextAttributesKey.createTextAttributesKey("ODPSQL_STRING_VALID_ESCAPE", DefaultLanguageHighlighterColors.STRING);
    public static final TextAttributesKey STRING_INVALID_ESCAPE = TextAttributesKey.createTextAttributesKey("ODPSQL_STRING_INVALID_ESCAPE", DefaultLanguageHighlighterColors.STRING);

    /**
     * Table and project names fall back to the custom-file-type keyword colors of the second and
     * third keyword groups rather than a language default.
     */
    public static final TextAttributesKey TABLE = TextAttributesKey.createTextAttributesKey("ODPSQL_TABLE", CustomHighlighterColors.CUSTOM_KEYWORD2_ATTRIBUTES);
    public static final TextAttributesKey ALIAS = TextAttributesKey.createTextAttributesKey("ODPSQL_ALIAS", DefaultLanguageHighlighterColors.IDENTIFIER);
    public static final TextAttributesKey COLUMN = TextAttributesKey.createTextAttributesKey("ODPSQL_COLUMN", DefaultLanguageHighlighterColors.IDENTIFIER);
    public static final TextAttributesKey PARTITION_COLUMN = TextAttributesKey.createTextAttributesKey("ODPSQL_PARTITION_COLUMN", COLUMN);
    public static final TextAttributesKey PROJECT = TextAttributesKey.createTextAttributesKey("ODPSQL_PROJECT", CustomHighlighterColors.CUSTOM_KEYWORD3_ATTRIBUTES);

    public static final TextAttributesKey FUNCTION_DECLARATION = TextAttributesKey.createTextAttributesKey("ODPSQL_FUNCTION_DECLARATION", DefaultLanguageHighlighterColors.FUNCTION_DECLARATION);
    /**
     * The external name is ODPSQL_FUNCTION, not ODPSQL_FUNCTION_CALL; this key is the root of the
     * builtin and UDF keys below, so changing it recolors every one of them that has no entry of
     * its own.
     */
    public static final TextAttributesKey FUNCTION_CALL = TextAttributesKey.createTextAttributesKey("ODPSQL_FUNCTION", DefaultLanguageHighlighterColors.FUNCTION_CALL);
    public static final TextAttributesKey FUNCTION_BUILTIN = TextAttributesKey.createTextAttributesKey("ODPSQL_FUNCTION_BUILTIN", FUNCTION_CALL);
    public static final TextAttributesKey FUNCTION_UDF = TextAttributesKey.createTextAttributesKey("ODPSQL_FUNCTION_UDF", FUNCTION_CALL);
    public static final TextAttributesKey FUNCTION_UDF_JAVA = TextAttributesKey.createTextAttributesKey("ODPSQL_FUNCTION_UDF_JAVA", FUNCTION_UDF);
    public static final TextAttributesKey FUNCTION_UDF_PYTHON = TextAttributesKey.createTextAttributesKey("ODPSQL_FUNCTION_UDF_PYTHON", FUNCTION_UDF);

    public static final TextAttributesKey VARIABLE = TextAttributesKey.createTextAttributesKey("ODPSQL_VARIABLE", DefaultLanguageHighlighterColors.LOCAL_VARIABLE);
    /**
     * Table and function variables inherit from VARIABLE, which falls back to the local-variable
     * color.
     */
    public static final TextAttributesKey TABLE_VARIABLE = TextAttributesKey.createTextAttributesKey("ODPSQL_TABLE_VARIABLE", VARIABLE);
    public static final TextAttributesKey FUNCTION_VARIABLE = TextAttributesKey.createTextAttributesKey("ODPSQL_FUNCTION_VARIABLE", VARIABLE);

    public static final TextAttributesKey OPERATOR = TextAttributesKey.createTextAttributesKey("ODPSQL_OPERATOR", DefaultLanguageHighlighterColors.OPERATION_SIGN);

    public static final TextAttributesKey BRACES = TextAttributesKey.createTextAttributesKey("ODPSQL_BRACES", DefaultLanguageHighlighterColors.BRACES);
    public static final TextAttributesKey BRACKETS = TextAttributesKey.createTextAttributesKey("ODPSQL_BRACKETS", DefaultLanguageHighlighterColors.BRACKETS);
    public static final TextAttributesKey PARENTHESES = TextAttributesKey.createTextAttributesKey("ODPSQL_PARENTHESES", DefaultLanguageHighlighterColors.PARENTHESES);
    public static final TextAttributesKey COMMA = TextAttributesKey.createTextAttributesKey("ODPSQL_COMMA", DefaultLanguageHighlighterColors.COMMA);
    public static final TextAttributesKey SEMICOLON = TextAttributesKey.createTextAttributesKey("ODPSQL_SEMICOLON", DefaultLanguageHighlighterColors.SEMICOLON);
    public static final TextAttributesKey BEGIN_END_PAIR = TextAttributesKey.createTextAttributesKey("ODPSQL_BEGIN_END_PAIR", BRACES);

    public static final TextAttributesKey UDT = TextAttributesKey.createTextAttributesKey("ODPSQL_UDT", IDENTIFIER);

    /**
     * Both warning fields are the platform's own warnings key, not new keys, so they carry no
     * ODPSQL_ name and follow the scheme's general warning style.
     */
    public static final TextAttributesKey WARNING = CodeInsightColors.WARNINGS_ATTRIBUTES;
    public static final TextAttributesKey WEAK_WARNING = CodeInsightColors.WARNINGS_ATTRIBUTES;
    /**
     * Errors get a dedicated ODPSQL_BAD_TOKEN key that falls back to the platform's bad-character
     * look.
     */
    public static final TextAttributesKey ERROR = TextAttributesKey.createTextAttributesKey("ODPSQL_BAD_TOKEN", HighlighterColors.BAD_CHARACTER);
}
