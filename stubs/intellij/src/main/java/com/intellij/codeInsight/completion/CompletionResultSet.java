// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.completion.CompletionResultSet (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

import java.util.List;

/**
 * Collects the lookup elements of a completion that match its prefix matcher.
 */
public class CompletionResultSet {
    private final PrefixMatcher matcher;
    private final List<LookupElement> elements;

    public CompletionResultSet(PrefixMatcher matcher, List<LookupElement> elements) {
        this.matcher = matcher;
        this.elements = elements;
    }

    public PrefixMatcher getPrefixMatcher() {
        return matcher;
    }

    public void addElement(LookupElement element) {
        if (matcher.prefixMatches(element)) {
            elements.add(element);
        }
    }

    /** The same results, matched with another matcher. */
    public CompletionResultSet withPrefixMatcher(PrefixMatcher matcher) {
        return new CompletionResultSet(matcher, elements);
    }
}
