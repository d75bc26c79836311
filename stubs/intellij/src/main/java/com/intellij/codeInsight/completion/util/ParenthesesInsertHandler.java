// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.completion.util.ParenthesesInsertHandler (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.completion.util;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;

/**
 * Puts parentheses after an inserted function name.
 */
public class ParenthesesInsertHandler<T extends LookupElement> implements InsertHandler<T> {
    private final boolean withParameters;

    private ParenthesesInsertHandler(boolean withParameters) {
        this.withParameters = withParameters;
    }

    public static <T extends LookupElement> ParenthesesInsertHandler<T> getInstance(boolean hasParameters) {
        return new ParenthesesInsertHandler<>(hasParameters);
    }

    public boolean isWithParameters() {
        return withParameters;
    }

    @Override
    public void handleInsert(InsertionContext context, T item) {
        context.getDocument().insertString(context.getTailOffset(), "()");
        // The caret stays put here; the IDE's moves it into or past them.
        context.setTailOffset(context.getTailOffset() + (withParameters ? 1 : 2));
    }
}
