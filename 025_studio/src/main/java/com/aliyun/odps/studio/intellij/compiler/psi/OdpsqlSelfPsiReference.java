/*
 * A reference that resolves to its own element, so a name counts as its own target. isReferenceTo
 * widens the match to other elements with the same text whose identifiers sit on the same table,
 * or on the same function call, in the syntax tree.
 */
package com.aliyun.odps.studio.intellij.compiler.psi;

import com.aliyun.odps.compiler.FunctionCall;
import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.studio.compiler.OdpsqlStnUtil;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiIdentifier;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OdpsqlSelfPsiReference implements PsiReference {
    private PsiElement _self;

    public OdpsqlSelfPsiReference(@NotNull PsiElement psiElement) {
        _self = psiElement;
    }

    @Override
    public PsiElement getElement() {
        return _self;
    }

    @Override
    public TextRange getRangeInElement() {
        return TextRange.from(0, _self.getTextLength());
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        return _self;
    }

    @NotNull
    @Override
    public String getCanonicalText() {
        return _self.getText();
    }

    @Override
    public PsiElement handleElementRename(String s) throws IncorrectOperationException {
        return _self;
    }

    @Override
    public PsiElement bindToElement(@NotNull PsiElement psiElement) throws IncorrectOperationException {
        return _self;
    }

    @Override
    public boolean isReferenceTo(PsiElement psiElement) {
        if (psiElement == _self) {
            return true;
        }
        // 函数和表名能通过SyntaxTreeNode判断引用
        if (psiElement.getText().equals(_self.getText())) {
            OdpsqlPsiIdentifier elementId = OdpsqlPsiUtil.getIdentifierWithSyntaxNode(_self);
            OdpsqlPsiIdentifier psiId = OdpsqlPsiUtil.getIdentifierWithSyntaxNode(psiElement);
            if (elementId != null && psiId != null) {
                SyntaxTreeNode tableApply = OdpsqlStnUtil.getTable(elementId.getAst());
                // The table check decides alone: once a table is found, the function-call
                // comparison is never tried.
                if (tableApply != null) {
                    return tableApply.equals(OdpsqlStnUtil.getTable(psiId.getAst()));
                }
                FunctionCall fc = OdpsqlStnUtil.getFunctionCall(elementId.getAst());
                if (fc != null) {
                    return fc.equals(OdpsqlStnUtil.getFunctionCall(psiId.getAst()));
                }
            }
        }
        return false;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        return new Object[0];
    }

    @Override
    public boolean isSoft() {
        return false;
    }
}
