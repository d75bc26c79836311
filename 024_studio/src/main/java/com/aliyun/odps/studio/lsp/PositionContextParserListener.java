/*
 * ANTLR listener that keeps the first rule, in exit order, whose stop token ends at the character
 * just before the cursor; since rules exit innermost first, the kept context is the deepest match.
 */
package com.aliyun.odps.studio.lsp;

import com.aliyun.odps.compiler.parser.OdpsParserBaseListener;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

public class PositionContextParserListener extends OdpsParserBaseListener {
    private Integer line;
    private Integer positionInLine;
    private ParserRuleContext context;

    public PositionContextParserListener(Integer line, Integer positionInline) {
        this.line = line;
        this.positionInLine = positionInline;
    }

    @Override
    public void exitEveryRule(ParserRuleContext ctx) {
        setContextIfMatchCursor(ctx);
    }

    private void setContextIfMatchCursor(ParserRuleContext ctx) {
        if (context == null && isCursorContext(ctx)) {
            context = ctx;
        }
    }

    private boolean isCursorContext(ParserRuleContext ctx) {
        Token token = ctx.getStop();
        if (token != null) {
            // The token's last column is charPositionInLine plus its length minus 1; for example,
            // a token at column 4 spanning indexes 10 to 12 ends at 6, matching positionInLine 7.
            // Line and positionInLine are unboxed here, so neither may be null.
            return token.getLine() == line
                    && (token.getCharPositionInLine() + token.getStopIndex() - token.getStartIndex()
                    == positionInLine - 1);
        } else {
            return false;
        }
    }

    public ParserRuleContext getContext()
    {
        return context;
    }
}
