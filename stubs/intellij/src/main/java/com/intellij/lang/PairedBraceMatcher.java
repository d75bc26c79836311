// Stand-in for the IntelliJ Platform 183 class com.intellij.lang.PairedBraceMatcher (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.lang;

import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

/**
 * The brace pairs of a language.
 */
public interface PairedBraceMatcher {
    BracePair[] getPairs();

    boolean isPairedBracesAllowedBeforeType(IElementType lbraceType, IElementType contextType);

    int getCodeConstructStart(PsiFile file, int openingBraceOffset);
}
