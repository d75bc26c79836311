// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.completion.CompletionInitializationContext (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiFile;

/**
 * What a contributor may set before completion runs: the text put at the caret while the file is parsed
 * for completion, and where the chosen item's replacement starts.
 */
public class CompletionInitializationContext {
    public static final String DUMMY_IDENTIFIER = "IntellijIdeaRulezzz ";

    private final PsiFile file;
    private final int startOffset;
    private int replacementOffset;
    private String dummyIdentifier = DUMMY_IDENTIFIER;

    public CompletionInitializationContext(PsiFile file, int startOffset) {
        this.file = file;
        this.startOffset = startOffset;
        // Starts at the caret; the IDE starts it at the identifier's end.
        this.replacementOffset = startOffset;
    }

    public PsiFile getFile() {
        return file;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getReplacementOffset() {
        return replacementOffset;
    }

    public void setReplacementOffset(int replacementOffset) {
        this.replacementOffset = replacementOffset;
    }

    public String getDummyIdentifier() {
        return dummyIdentifier;
    }

    public void setDummyIdentifier(String dummyIdentifier) {
        this.dummyIdentifier = dummyIdentifier;
    }
}
