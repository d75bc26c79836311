// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.lookup.LookupElementBuilder (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.Icon;

/**
 * A completion item built by copies: its lookup strings, how it is shown and its insert handler.
 */
public final class LookupElementBuilder extends LookupElement {
    private final Object object;
    private final String lookupString;
    private final Set<String> allLookupStrings;
    private String presentableText;
    private String tailText;
    private boolean tailGrayed;
    private String typeText;
    private Icon icon;
    private boolean bold;
    private boolean caseSensitive = true;
    private InsertHandler<LookupElement> insertHandler;

    private LookupElementBuilder(Object object, String lookupString) {
        this.object = object;
        this.lookupString = lookupString;
        this.allLookupStrings = new LinkedHashSet<>();
        allLookupStrings.add(lookupString);
        this.presentableText = lookupString;
    }

    public static LookupElementBuilder create(String lookupString) {
        return new LookupElementBuilder(lookupString, lookupString);
    }

    public static LookupElementBuilder create(Object object, String lookupString) {
        return new LookupElementBuilder(object, lookupString);
    }

    private LookupElementBuilder copy() {
        LookupElementBuilder copy = new LookupElementBuilder(object, lookupString);
        copy.allLookupStrings.addAll(allLookupStrings);
        copy.presentableText = presentableText;
        copy.tailText = tailText;
        copy.tailGrayed = tailGrayed;
        copy.typeText = typeText;
        copy.icon = icon;
        copy.bold = bold;
        copy.caseSensitive = caseSensitive;
        copy.insertHandler = insertHandler;
        return copy;
    }

    public LookupElementBuilder withTailText(String tailText, boolean grayed) {
        LookupElementBuilder copy = copy();
        copy.tailText = tailText;
        copy.tailGrayed = grayed;
        return copy;
    }

    public LookupElementBuilder withTypeText(String typeText) {
        LookupElementBuilder copy = copy();
        copy.typeText = typeText;
        return copy;
    }

    public LookupElementBuilder withLookupString(String another) {
        LookupElementBuilder copy = copy();
        copy.allLookupStrings.add(another);
        return copy;
    }

    public LookupElementBuilder withPresentableText(String presentableText) {
        LookupElementBuilder copy = copy();
        copy.presentableText = presentableText;
        return copy;
    }

    public LookupElementBuilder withIcon(Icon icon) {
        LookupElementBuilder copy = copy();
        copy.icon = icon;
        return copy;
    }

    public LookupElementBuilder withBoldness(boolean bold) {
        LookupElementBuilder copy = copy();
        copy.bold = bold;
        return copy;
    }

    public LookupElementBuilder withCaseSensitivity(boolean caseSensitive) {
        LookupElementBuilder copy = copy();
        copy.caseSensitive = caseSensitive;
        return copy;
    }

    /**
     * Handlers typed for LookupElementBuilder are accepted here, while the platform method takes
     * only InsertHandler<LookupElement>. The cast holds because handleInsert always passes this
     * builder.
     */
    @SuppressWarnings("unchecked")
    public LookupElementBuilder withInsertHandler(InsertHandler<? super LookupElementBuilder> handler) {
        LookupElementBuilder copy = copy();
        copy.insertHandler = (InsertHandler<LookupElement>) (InsertHandler<?>) handler;
        return copy;
    }

    @Override
    public String getLookupString() {
        return lookupString;
    }

    @Override
    public Set<String> getAllLookupStrings() {
        return allLookupStrings;
    }

    @Override
    public Object getObject() {
        return object;
    }

    @Override
    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public String getPresentableText() {
        return presentableText;
    }

    public String getTailText() {
        return tailText;
    }

    public String getTypeText() {
        return typeText;
    }

    public Icon getIcon() {
        return icon;
    }

    public boolean isBold() {
        return bold;
    }

    public InsertHandler<LookupElement> getInsertHandler() {
        return insertHandler;
    }

    @Override
    public void handleInsert(InsertionContext context) {
        if (insertHandler != null) {
            insertHandler.handleInsert(context, this);
        }
    }
}
