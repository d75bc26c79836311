// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.completion.PrefixMatcher (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

/**
 * Decides which lookup strings match what was typed.
 */
public abstract class PrefixMatcher {
    protected final String myPrefix;

    protected PrefixMatcher(String prefix) {
        myPrefix = prefix;
    }

    public String getPrefix() {
        return myPrefix;
    }

    public abstract boolean prefixMatches(String name);

    /** Whether any lookup string of the element matches. */
    public boolean prefixMatches(LookupElement element) {
        for (String name : element.getAllLookupStrings()) {
            if (prefixMatches(name)) {
                return true;
            }
        }
        return false;
    }
}
