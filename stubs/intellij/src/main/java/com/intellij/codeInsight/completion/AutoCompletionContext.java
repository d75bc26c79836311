// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.completion.AutoCompletionContext (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

/**
 * A completion that found items without the user asking.
 */
public class AutoCompletionContext {
    private final CompletionParameters parameters;
    private final LookupElement[] items;

    public AutoCompletionContext(CompletionParameters parameters, LookupElement[] items) {
        this.parameters = parameters;
        this.items = items;
    }

    public CompletionParameters getParameters() {
        return parameters;
    }

    public LookupElement[] getItems() {
        return items;
    }
}
