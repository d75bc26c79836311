/*
 * A keyword leaf token; toString prints "PsiKeyword: " followed by the element type's string with
 * its first three characters removed.
 */
package com.aliyun.odps.studio.intellij.compiler.psi.tree;

import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class OdpsqlPsiKeyword extends OdpsqlPsiToken {

    public OdpsqlPsiKeyword(@NotNull IElementType type, CharSequence text) {
        super(type, text);
    }

    @Override
    public String toString() {
        return "PsiKeyword: "+getElementType().toString().substring(3);
    }
}
