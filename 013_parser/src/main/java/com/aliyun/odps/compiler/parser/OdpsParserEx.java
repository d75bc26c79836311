package com.aliyun.odps.compiler.parser;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.TokenSource;

/**
 * The generated parser over the tokens of a lexer.
 */
public class OdpsParserEx extends OdpsParser {

    public OdpsParserEx(TokenSource lexer) {
        // The lexer is wrapped in a buffered token stream, which the parser needs for lookahead.
        super(new CommonTokenStream(lexer));
    }

    /**
     * Parses a whole script; a script without statements gives an empty script context.
     */
    public ScriptContext scriptOrEmpty() {
        return script();
    }
}
