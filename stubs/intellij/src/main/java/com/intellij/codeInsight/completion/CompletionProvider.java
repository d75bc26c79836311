// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.completion.CompletionProvider (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.completion;

import com.intellij.util.ProcessingContext;

/**
 * Adds the completions of a place.
 */
public abstract class CompletionProvider<V extends CompletionParameters> {
    protected abstract void addCompletions(V parameters, ProcessingContext context, CompletionResultSet result);

    public final void addCompletionVariants(V parameters, ProcessingContext context, CompletionResultSet result) {
        addCompletions(parameters, context, result);
    }
}
