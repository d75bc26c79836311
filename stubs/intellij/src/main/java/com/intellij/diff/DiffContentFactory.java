// Stand-in for the IntelliJ Platform 183 class com.intellij.diff.DiffContentFactory (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.diff;

import com.intellij.diff.contents.DocumentContent;

/**
 * Makes the contents a diff compares.
 */
public class DiffContentFactory {
    private static final DiffContentFactory INSTANCE = new DiffContentFactory();

    public static DiffContentFactory getInstance() {
        return INSTANCE;
    }

    public DocumentContent create(String text) {
        return new DocumentContent(text);
    }
}
