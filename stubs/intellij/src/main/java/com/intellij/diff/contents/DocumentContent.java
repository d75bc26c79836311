// Stand-in for the IntelliJ Platform 183 class com.intellij.diff.contents.DocumentContent (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.diff.contents;

/**
 * A text side of a diff.
 */
public class DocumentContent {
    private final String text;

    public DocumentContent(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }
}
