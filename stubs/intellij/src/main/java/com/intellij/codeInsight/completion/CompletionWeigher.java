// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.completion.CompletionWeigher (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

/**
 * Orders completion items: items whose weights compare lower come first.
 */
public abstract class CompletionWeigher {
    private String debugName;

    /** The name the weigher is known by in the logs. */
    public void setDebugName(String debugName) {
        this.debugName = debugName;
    }

    @Override
    public String toString() {
        return debugName == null ? super.toString() : debugName;
    }

    public abstract Comparable weigh(LookupElement element, CompletionLocation location);
}
