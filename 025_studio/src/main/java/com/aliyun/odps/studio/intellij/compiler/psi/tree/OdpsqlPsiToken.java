/*
 * A leaf token that acts as a reference only when its parent PSI element carries a syntax-tree
 * node that the helper classifies as a table or function. The check runs lazily on the first
 * getReference call. Its result is cached for later calls, together with an identifier element
 * built over the parent's node.
 */
package com.aliyun.odps.studio.intellij.compiler.psi.tree;

import com.aliyun.odps.compiler.Identifier;
import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.studio.compiler.OdpsqlStnUtil;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlSelfPsiReference;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class OdpsqlPsiToken extends LeafPsiElement {
    private OdpsqlPsiElement psi;
    /**
     * Null until the first check, then fixed at true or false for the life of this token.
     */
    private Boolean referable;

    public OdpsqlPsiToken(@NotNull IElementType type, CharSequence text) {
        super(type, text);
    }

    @Override
    public String toString() {
        return "PsiToken: " + getElementType();
    }

    @Override
    public PsiReference getReference() {
        initReferable();
        if (referable) {
            return new OdpsqlSelfPsiReference(psi);
        }
        // Tokens that cannot be referenced report no reference.
        return null;
    }

    private void initReferable() {
        if (referable == null) {
            referable = false;
            PsiElement parent = getParent();
            if (parent instanceof OdpsqlPsiElement) {
                SyntaxTreeNode stn = ((OdpsqlPsiElement) parent).getAst();
                if (OdpsqlStnUtil.isTableOrFunction(stn)) {
                    // A node classified as a table or function is cast to Identifier here.
                    psi = new OdpsqlPsiIdentifier(parent.getNode(), ((OdpsqlPsiElement) parent).getCtx(), (Identifier) stn);
                    referable = true;
                }
            }
        }
    }
}
