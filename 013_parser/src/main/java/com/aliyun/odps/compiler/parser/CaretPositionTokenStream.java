/*
 * Runs code-completion analysis when the parser looks ahead at the first token that reaches the
 * caret offset, storing the results in a CodeCompletionContext. It also listens for the error
 * strategy's recovery events and stops analysing once any occur. setParser must be called before
 * parsing reaches the caret.
 */
package com.aliyun.odps.compiler.parser;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

class CaretPositionTokenStream extends CommonTokenStream implements OdpsErrorStrategy.OdpsErrorListener {

    /**
     * A negative caret turns completion off.
     */
    private int caret = -1;
    private OdpsParser parser;
    private CodeCompletionContext ccContext = new CodeCompletionContext();

    public CaretPositionTokenStream(Lexer lexer, int caret) {
        super(lexer);
        this.caret = caret;
    }

    private Token lastToken = null;
    private boolean seeked = false;

    void setParser(OdpsParser parser) {
        this.parser = parser;
    }

    CodeCompletionContext getCodeCompletionContext() {
        return ccContext;
    }

    @Override
    public Token LT(int k) {
        Token result = super.LT(k);

        // Only the first token whose stop index reaches the caret is analysed, and every later
        // LT(1) on that same token adds to the current context.
        if (caret >= 0 && k == 1 && result.getStopIndex() >= caret && !errorOccurred && (lastToken == null || lastToken == result)) {
            lastToken = result;
            if (seeked) {
                ccContext = new CodeCompletionContext();
                seeked = false;
            }
            ccContext.computeCodeCompletionSet(parser);
        }

        return result;
    }

    private boolean errorOccurred = false;
    @Override
    public void seek(int index) {
        super.seek(index);
        // A rewind that puts the caret token ahead again means it will be looked at afresh, so the
        // next analysis starts a new context.
        seeked |= lastToken != null && !errorOccurred && lastToken.getStartIndex() >= super.LT(1).getStartIndex();
    }

    @Override
    public void onTokenInserted(boolean success) {
        errorOccurred = true;
    }

    @Override
    public void onTokenDeleted(Token deleted) {
        errorOccurred = true;
    }

    @Override
    public void onErrorCondition() {
        errorOccurred = true;
    }
}
