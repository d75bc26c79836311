/*
 * Tokenizes script text with the ODPS lexer. Because fill reads the whole input first, the
 * returned list holds every token, including hidden-channel tokens and the final EOF.
 */
package com.aliyun.odps.studio.compiler;

import com.aliyun.odps.compiler.parser.OdpsLexer;

import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

public class StudioOdpsLexer {
    public static List<Token> getTokensFromText(String scriptText) {
        Lexer lexer = new OdpsLexer(new ANTLRInputStream(scriptText));
        CommonTokenStream tokenStream = new CommonTokenStream(lexer);
        tokenStream.fill();
        return tokenStream.getTokens();
    }
}
