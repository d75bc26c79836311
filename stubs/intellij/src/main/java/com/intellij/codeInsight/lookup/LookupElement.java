// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.lookup.LookupElement (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.openapi.util.UserDataHolderBase;

import java.util.Collections;
import java.util.Set;

/**
 * An item of a completion list.
 */
public abstract class LookupElement extends UserDataHolderBase {
    public abstract String getLookupString();

    public Set<String> getAllLookupStrings() {
        return Collections.singleton(getLookupString());
    }

    public Object getObject() {
        return this;
    }

    public boolean isCaseSensitive() {
        return true;
    }

    public void handleInsert(InsertionContext context) {
    }
}
