// Stand-in for the IntelliJ Platform 183 class com.intellij.formatting.FormattingModel (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.formatting;

import com.intellij.psi.PsiFile;

/**
 * A file with the block tree its formatter builds over it.
 */
public interface FormattingModel {
    Block getRootBlock();

    PsiFile getFile();
}
