/*
 * Classifies a lexer token type by looking up its symbolic name in the OdpsLexer vocabulary and
 * comparing it to fixed names. Keywords match the KW_ prefix, operators match a list of names, and
 * literals, comments and identifiers match single names. A type with no symbolic name answers
 * false to every name check; only isEof compares the type number itself.
 */
package com.aliyun.odps.studio.compiler;

import com.aliyun.odps.compiler.parser.OdpsLexer;

import java.util.Arrays;

import org.antlr.v4.runtime.Token;

public class TokenTypeInspector {
    /**
     * Tokens are grouped by the symbolic names of the OdpsLexer vocabulary. Any renamed token must
     * be renamed here too.
     */
    private static final String[] operatorNames = new String[]{"DOT", "COLON", "COMMA", "SEMICOLON", "LPAREN",
            "RPAREN", "LSQUARE", "RSQUARE", "LCURLY", "RCURLY", "EQUAL", "EQUAL_NS", "NOTEQUAL",
            "LESSTHANOREQUALTO", "LESSTHAN", "GREATERTHANOREQUALTO", "GREATERTHAN", "DIVIDE", "PLUS", "MINUS",
            "STAR", "MOD", "DIV", "AMPERSAND", "TILDE", "BITWISEOR", "BITWISEXOR", "QUESTION", "DOLLAR", "ASSIGN"};
    private int _tokenType;
    private String _tokenDisplayName;

    TokenTypeInspector(int tokenType) {
        _tokenType = tokenType;
        // Null when the type has no symbolic name, which the checks below treat as no match.
        _tokenDisplayName = OdpsLexer.VOCABULARY.getSymbolicName(tokenType);
    }

    /**
     * Any KW_ name counts, so KW_TRUE and KW_FALSE are both keywords and booleans.
     */
    public boolean isKeyword() {
        return _tokenDisplayName != null && _tokenDisplayName.startsWith("KW_");
    }

    public boolean isOperator() {
        return isOneOfNames(operatorNames);
    }

    public boolean isVariable() {
        return isNamed("Variable");
    }

    public boolean isSemicolon() {
        return isNamed("SEMICOLON");
    }

    public boolean isStringLiteral() {
        return isNamed("StringLiteral");
    }

    public boolean isNumber() {
        return isNamed("Number");
    }

    public boolean isBoolean() {
        return isNamed("KW_TRUE") || isNamed("KW_FALSE");
    }

    /**
     * Either of the two comment rule names matches.
     */
    public boolean isComment() {
        return isNamed("COMMENT") || isNamed("BlockComment");
    }

    public boolean isIdentifier() {
        return isNamed("Identifier");
    }

    private boolean isNamed(String tokenRuleName) {
        return _tokenDisplayName != null && _tokenDisplayName.equals(tokenRuleName);
    }

    private boolean isOneOfNames(String[] tokenRuleNames) {
        // Wraps the array in a list on each call and scans it in order.
        return _tokenDisplayName != null && Arrays.asList(tokenRuleNames).contains(_tokenDisplayName);
    }

    /**
     * Compares the raw type, so it does not depend on the vocabulary name.
     */
    public boolean isEof() {
        return _tokenType == Token.EOF;
    }
}
