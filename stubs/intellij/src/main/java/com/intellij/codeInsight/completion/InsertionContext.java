// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.completion.InsertionContext (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Document;

/**
 * Where a chosen item was inserted: the document and the item's range.
 */
public class InsertionContext {
    private final Document document;
    private final int startOffset;
    private int tailOffset;

    public InsertionContext(Document document, int startOffset, int tailOffset) {
        this.document = document;
        this.startOffset = startOffset;
        this.tailOffset = tailOffset;
    }

    public Document getDocument() {
        return document;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getTailOffset() {
        return tailOffset;
    }

    public void setTailOffset(int tailOffset) {
        this.tailOffset = tailOffset;
    }
}
