// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.completion.InsertHandler (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

/**
 * Finishes the insertion of a chosen item.
 */
public interface InsertHandler<T extends LookupElement> {
    void handleInsert(InsertionContext context, T item);
}
