// Stand-in for the IntelliJ Platform 183 class com.intellij.formatting.FormattingModelProvider (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.formatting;

import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;

/**
 * Creates the formatting model of a file from its root block.
 */
public class FormattingModelProvider {
    public static FormattingModel createFormattingModelForPsiFile(PsiFile file, Block rootBlock,
                                                                  CodeStyleSettings settings) {
        return new FormattingModel() {
            @Override
            public Block getRootBlock() {
                return rootBlock;
            }

            @Override
            public PsiFile getFile() {
                return file;
            }
        };
    }
}
