// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.highlighting.PairedBraceMatcherAdapter (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.highlighting;

import com.intellij.lang.BracePair;
import com.intellij.lang.Language;
import com.intellij.lang.PairedBraceMatcher;
import com.intellij.psi.tree.IElementType;

/**
 * Answers the editor's brace questions from a language's brace pairs.
 */
public class PairedBraceMatcherAdapter {
    private final PairedBraceMatcher matcher;
    private final Language language;

    public PairedBraceMatcherAdapter(PairedBraceMatcher matcher, Language language) {
        this.matcher = matcher;
        this.language = language;
    }

    public Language getLanguage() {
        return language;
    }

    public boolean isLBraceToken(IElementType type) {
        for (BracePair pair : matcher.getPairs()) {
            if (pair.getLeftBraceType() == type) {
                return true;
            }
        }
        return false;
    }

    public boolean isRBraceToken(IElementType type) {
        for (BracePair pair : matcher.getPairs()) {
            if (pair.getRightBraceType() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * A pair counts here only when the left brace is given first, whereas the platform class also
     * accepts it when the right brace comes first.
     */
    public boolean isPairBraces(IElementType left, IElementType right) {
        for (BracePair pair : matcher.getPairs()) {
            if (pair.getLeftBraceType() == left && pair.getRightBraceType() == right) {
                return true;
            }
        }
        return false;
    }

    public IElementType getOppositeBraceTokenType(IElementType type) {
        for (BracePair pair : matcher.getPairs()) {
            if (pair.getLeftBraceType() == type) {
                return pair.getRightBraceType();
            }
            if (pair.getRightBraceType() == type) {
                return pair.getLeftBraceType();
            }
        }
        return null;
    }
}
