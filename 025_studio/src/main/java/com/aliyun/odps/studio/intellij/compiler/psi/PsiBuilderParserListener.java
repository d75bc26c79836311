/*
 * Walks an ANTLR parse tree and mirrors its rule nesting as PsiBuilder markers. Each rule entry
 * pushes a new marker paired with its context onto the shared Markers stack, and each rule exit
 * closes that marker with an element type built from the context. Every terminal or error node
 * advances the builder by one token, which keeps the walk and the token stream in step. A pending
 * error marker is completed at error nodes and before each rule's own marker is closed.
 */
package com.aliyun.odps.studio.intellij.compiler.psi;

import com.aliyun.odps.compiler.parser.OdpsParserBaseListener;
import com.intellij.lang.PsiBuilder;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

public class PsiBuilderParserListener extends OdpsParserBaseListener {
    Markers _markers;
    PsiBuilder _builder;

    public PsiBuilderParserListener(PsiBuilder builder, Markers markers) {
        _builder = builder;
        _markers = markers;
    }

    private void markStart(ParserRuleContext ctx) {
        _markers.push(new MarkerContextPair(_builder.mark(), ctx));
    }

    /**
     * The marker is closed only when the top pair belongs to this exact context; otherwise nothing
     * is done and the stack is left as it is.
     */
    private void markEnd(ParserRuleContext ctx) {
        if(!_markers.isEmpty()) {
            MarkerContextPair topMark = _markers.peek();
            if (topMark != null && topMark.ctx().equals(ctx)) {
                AntlrNodeHolder holder = OdpsqlTypeCreator.createTypeForHoldingAntlrNode(ctx, _markers._compiler);
                topMark.marker().done(holder);
                _markers.pop();
            }
        }
    }

    @Override
    public void visitTerminal(TerminalNode node) {
        _builder.advanceLexer();
    }

    @Override
    public void visitErrorNode(ErrorNode node) {
        _builder.advanceLexer();
        if(_markers.isErrorPending()) {
            _markers.markErrorDone();
        }
    }

    @Override
    public void enterEveryRule(ParserRuleContext ctx) {
        markStart(ctx);
    }

    @Override
    public void exitEveryRule(ParserRuleContext ctx) {
        if(_markers.isErrorPending()) {
            _markers.markErrorDone();
        }
        markEnd(ctx);
    }
}
