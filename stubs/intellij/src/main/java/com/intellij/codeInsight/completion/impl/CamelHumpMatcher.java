// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.completion.impl.CamelHumpMatcher (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.completion.impl;

import com.intellij.codeInsight.completion.PrefixMatcher;

/**
 * Matches a name that starts with the prefix, or whose word starts (after an upper-case letter, a digit
 * run or an underscore) spell the prefix's characters in order.
 */
public class CamelHumpMatcher extends PrefixMatcher {
    private final boolean caseSensitive;

    public CamelHumpMatcher(String prefix, boolean caseSensitive) {
        super(prefix);
        this.caseSensitive = caseSensitive;
    }

    public CamelHumpMatcher(String prefix) {
        this(prefix, true);
    }

    private boolean same(char a, char b) {
        return caseSensitive ? a == b : Character.toLowerCase(a) == Character.toLowerCase(b);
    }

    @Override
    public boolean prefixMatches(String name) {
        if (myPrefix.length() <= name.length() && name.regionMatches(!caseSensitive, 0, myPrefix, 0, myPrefix.length())) {
            return true;
        }
        if (myPrefix.isEmpty() || name.isEmpty() || !same(myPrefix.charAt(0), name.charAt(0))) {
            return false;
        }
        int p = 1;
        for (int i = 1; i < name.length() && p < myPrefix.length(); i++) {
            char c = name.charAt(i);
            boolean wordStart = Character.isUpperCase(c) || name.charAt(i - 1) == '_'
                    || (Character.isDigit(c) && !Character.isDigit(name.charAt(i - 1)));
            if (wordStart && same(myPrefix.charAt(p), c)) {
                p++;
            } else if (same(myPrefix.charAt(p), c) && same(myPrefix.charAt(p - 1), name.charAt(i - 1))) {
                p++;
            }
        }
        return p == myPrefix.length();
    }
}
