/*
 * Resolves a usage in an OdpsQL file to its declaration, computed once in the constructor from the
 * compiler's syntax tree. TreeExt.decl supplies the declaration node, and its parse-tree offset is
 * turned back into the PSI element at that offset in the same file. resolve, getCanonicalText and
 * isReferenceTo all read that cached result. Renaming and binding leave the element unchanged.
 */
package com.aliyun.odps.studio.intellij.compiler.psi;

import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.compiler.TreeExt;
import com.aliyun.odps.studio.compiler.OdpsqlStnUtil;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiElement;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.IncorrectOperationException;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OdpsqlPsiReference implements PsiReference {
    PsiElement _element = null;
    PsiElement _declElement = null;

    public OdpsqlPsiReference(OdpsqlPsiElement element) {
        this._element = element;
        SyntaxTreeNode usageAst = element.getAst();
        if (usageAst != null) {
            int usageStartPos = getPosition(usageAst);
            SyntaxTreeNode declAst = TreeExt.decl(usageAst);
            // A declaration that is the usage itself, or that starts at the same offset, leaves
            // the reference unresolved, so an element never resolves to itself.
            if (declAst != null && declAst != usageAst) {
                int declStartPos = getPosition(declAst);
                if (declStartPos != usageStartPos) {
                    // findElementAt returns the leaf at that offset, so resolve yields a token
                    // rather than the declaring composite.
                    this._declElement = element.getContainingFile().findElementAt(declStartPos);
                }
            } else if (OdpsqlPsiUtil.isOfType(element, OdpsqlTypes.VARIABLE_NAME)) {
                List<SyntaxTreeNode> parentAsts = OdpsqlStnUtil.getParentAsts(usageAst);
                if (parentAsts != null) {

                    for (SyntaxTreeNode pa : parentAsts) {
                        declAst = TreeExt.decl(pa);
                        if (declAst != null && declAst != usageAst) {
                            int declStartPos = getPosition(declAst);
                            if (declStartPos != usageStartPos) {
                                this._declElement = element.getContainingFile().findElementAt(declStartPos);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    private int getPosition(SyntaxTreeNode ast) {
        return ast.parseTreeInfo().pos().getPos();
    }

    @Override
    public PsiElement getElement() {
        return this._element;
    }

    @Override
    public TextRange getRangeInElement() {
        // The whole element text is the reference range, for example 0 to 5 for a five-character
        // name.
        return this._element != null ? TextRange.from(0, this._element.getTextLength()) : null;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        return this._declElement;
    }

    @NotNull
    @Override
    public String getCanonicalText() {
        // An unresolved reference reports an empty canonical text.
        return this._declElement != null ? this._declElement.getText() : "";
    }

    @Override
    public PsiElement handleElementRename(String s) throws IncorrectOperationException {
        return this._element;
    }

    public PsiElement bindToElement(@NotNull PsiElement psiElement) throws IncorrectOperationException {
        return this._element;
    }

    @Override
    public boolean isReferenceTo(PsiElement psiElement) {
        return psiElement == this._declElement;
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

    @Override
    public String toString() {
        return "OdpsqlPsiReference " + this._declElement;
    }
}
