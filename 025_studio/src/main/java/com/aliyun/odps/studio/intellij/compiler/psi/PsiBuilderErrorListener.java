/*
 * Receives ANTLR syntax errors and turns them into error markers on the shared Markers object.
 * Errors whose offending token is one of four fixed texts are dropped. When the recognizer
 * supplies an exception, the error marker starts at that exception's rule context; otherwise a
 * plain error is recorded.
 */
package com.aliyun.odps.studio.intellij.compiler.psi;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

public class PsiBuilderErrorListener extends BaseErrorListener {
    Markers _markers;

    public PsiBuilderErrorListener(Markers markers) {
        _markers = markers;
    }

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
                            String msg, RecognitionException e) {
        super.syntaxError(recognizer, offendingSymbol, line, charPositionInLine, msg, e);
        CommonToken ct = (CommonToken)offendingSymbol;
        // These tokens produce no marker at all, though the superclass call above has already run.
        if (isMacroError(ct)) return;
        if (e != null) {
            _markers.markErrorStart(e.getCtx(), msg);
        }else {
            _markers.markError(msg);
        }
    }

    /**
     * A null token gives false; otherwise the result is true only when the token text exactly
     * equals one of the four literals.
     */
    private boolean isMacroError(CommonToken ct) {
        if (ct != null) {
            String txt = ct.getText();
            return "$".equals(txt) || "{".equals(txt) || "}".equals(txt) || "_OdpsStudioZZZ".equals(txt);
        }
        return false;
    }
}
