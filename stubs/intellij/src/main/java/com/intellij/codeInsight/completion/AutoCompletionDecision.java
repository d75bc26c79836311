// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.completion.AutoCompletionDecision (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.completion;

/**
 * What to do with the items of an automatic completion.
 */
public class AutoCompletionDecision {
    public static final AutoCompletionDecision SHOW_LOOKUP = new AutoCompletionDecision();
    public static final AutoCompletionDecision CLOSE_LOOKUP = new AutoCompletionDecision();
}
