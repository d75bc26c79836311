// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.completion.CompletionLocation (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.completion;

/**
 * Where the items being weighed were completed.
 */
public class CompletionLocation {
    private final CompletionParameters parameters;

    public CompletionLocation(CompletionParameters parameters) {
        this.parameters = parameters;
    }

    public CompletionParameters getCompletionParameters() {
        return parameters;
    }
}
