/*
 * Colors ODPSQL editor text: the platform runs the lexer returned here and asks for attribute keys
 * per token type. Keys come from two layers, a fixed token-to-key table and a keyword/operator
 * classification by the language's token inspector. The studio's syntax-coloring setting turns off
 * both layers together.
 */
package com.aliyun.odps.studio.intellij.compiler.highlighter;

import com.aliyun.odps.studio.compiler.OdpsLanguage;
import com.aliyun.odps.studio.compiler.TokenTypeInspector;
import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQLLexer;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTokenType;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTypes;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.google.common.collect.Maps;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.psi.tree.IElementType;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class OdpsqlSyntaxHighlighter extends SyntaxHighlighterBase {
    /**
     * Filled once in the static block and only read afterwards; token types absent from it get no
     * base color.
     */
    private static final Map<IElementType, TextAttributesKey> attrMap = Maps.newHashMap();

    static {
        attrMap.put(OdpsqlTypes.COMMA, OdpsqlHighlightColors.COMMA);
        attrMap.put(OdpsqlTypes.SEMICOLON, OdpsqlHighlightColors.SEMICOLON);

        attrMap.put(OdpsqlTypes.COMMENT, OdpsqlHighlightColors.LINE_COMMENT);
        attrMap.put(OdpsqlTypes.Variable, OdpsqlHighlightColors.VARIABLE);
        attrMap.put(OdpsqlTypes.Identifier, OdpsqlHighlightColors.IDENTIFIER);
        attrMap.put(OdpsqlTypes.Number, OdpsqlHighlightColors.NUMBER_LITERAL);
        attrMap.put(OdpsqlTypes.KW_TRUE, OdpsqlHighlightColors.BOOLEAN_LITERAL);
        attrMap.put(OdpsqlTypes.KW_FALSE, OdpsqlHighlightColors.BOOLEAN_LITERAL);
        attrMap.put(OdpsqlTypes.StringLiteral, OdpsqlHighlightColors.STRING_LITERAL);
    }

    @NotNull
    @Override
    public Lexer getHighlightingLexer() {
        // Returns a new lexer on each call instead of sharing one, since a lexer keeps its own
        // position state.
        return new OdpsQLLexer();
    }

    @NotNull
    @Override
    public TextAttributesKey[] getTokenHighlights(IElementType tokenType) {
        // The setting is read on every call, and an empty array leaves the token in default text
        // style.
        if (!StudioSettingsManager.getInstance()
                .getStudioSettings().syntaxColorSettings.enableSyntaxColoring) {
            return new TextAttributesKey[]{};
        }
        TextAttributesKey tokenTextAttributeKey = null;
        if (tokenType instanceof OdpsqlTokenType) {
            OdpsqlTokenType odpsqlTokenType = (OdpsqlTokenType) tokenType;
            TokenTypeInspector theToken = OdpsLanguage.inspectTokenType(odpsqlTokenType.getAntlrTokenType());
            if (theToken.isKeyword()) {
                tokenTextAttributeKey = OdpsqlHighlightColors.KEYWORD;
            } else if (theToken.isOperator()) {
                tokenTextAttributeKey = OdpsqlHighlightColors.OPERATOR;
            }
        }

        // pack drops nulls and puts the table key before the classification key, so the latter is
        // layered on top; if KW_TRUE were classified as a keyword, the result would be
        // BOOLEAN_LITERAL then KEYWORD.
        return pack(attrMap.get(tokenType), tokenTextAttributeKey);
    }
}
