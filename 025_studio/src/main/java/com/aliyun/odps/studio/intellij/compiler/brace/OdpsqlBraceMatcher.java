/*
 * Registers brace matching for the OdpsQL language by wrapping a private PairedBraceMatcher in the
 * platform adapter.
 */
package com.aliyun.odps.studio.intellij.compiler.brace;

import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQL;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTypes;
import com.intellij.codeInsight.highlighting.PairedBraceMatcherAdapter;
import com.intellij.lang.BracePair;
import com.intellij.lang.PairedBraceMatcher;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class OdpsqlBraceMatcher extends PairedBraceMatcherAdapter {

    public OdpsqlBraceMatcher() {
        super(new MyPairedBraceMatcher(), OdpsQL.LANGUAGE);
    }

    private static class MyPairedBraceMatcher implements PairedBraceMatcher {

        @NotNull
        @Override
        public BracePair[] getPairs() {
            // Round, square and curly brackets match, and so do BEGIN/END and CASE/END; END closes
            // either keyword. None of these pairs is marked structural.
            return new BracePair[]{
                    new BracePair(OdpsqlTypes.LPAREN, OdpsqlTypes.RPAREN, false),
                    new BracePair(OdpsqlTypes.LSQUARE, OdpsqlTypes.RSQUARE, false),
                    new BracePair(OdpsqlTypes.LCURLY, OdpsqlTypes.RCURLY, false),
                    new BracePair(OdpsqlTypes.KW_BEGIN, OdpsqlTypes.KW_END, false),
                    new BracePair(OdpsqlTypes.KW_CASE, OdpsqlTypes.KW_END, false),
            };
        }

        @Override
        public boolean isPairedBracesAllowedBeforeType(@NotNull IElementType lbraceType, IElementType contextType) {
            // Paired-brace handling is allowed before any token type.
            return true;
        }

        @Override
        public int getCodeConstructStart(PsiFile file, int openingBraceOffset) {
            // The brace's own offset is used as the start of the code construct, so nothing before
            // the opening brace counts as part of it.
            return openingBraceOffset;
        }
    }
}
