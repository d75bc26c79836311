// Stand-in for the IntelliJ Platform 183 class com.intellij.lang.BracePair (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

/**
 * An opening and a closing token that match.
 */
public class BracePair {
    private final IElementType leftBrace;
    private final IElementType rightBrace;
    private final boolean structural;

    public BracePair(IElementType leftBrace, IElementType rightBrace, boolean structural) {
        this.leftBrace = leftBrace;
        this.rightBrace = rightBrace;
        this.structural = structural;
    }

    public IElementType getLeftBraceType() {
        return leftBrace;
    }

    public IElementType getRightBraceType() {
        return rightBrace;
    }

    public boolean isStructural() {
        return structural;
    }
}
