/*
 * Changes the letter case of a single PSI element by replacing its text range in the bound
 * document. Case code 3 defers to the keyword case code supplied at construction.
 */
package com.aliyun.odps.studio.intellij.compiler.formatter;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class FormatProcessor {
    private Document document;
    private int keywordCaseSetting;

    public FormatProcessor(Document document, @OdpsqlCodeStyleSettings.CharacterCase int keywordCaseSetting) {
        this.document = document;
        this.keywordCaseSetting = keywordCaseSetting;
    }

    /**
     * Codes: 0 upper-cases the text, 1 lower-cases it and 3 reapplies the keyword case setting;
     * any other value leaves the text untouched.
     */
    public void processWordCase(@NotNull PsiElement psi, @OdpsqlCodeStyleSettings.CharacterCaseExt int caseSetting) {
        switch (caseSetting) {
            case 0:
                updateElementText(psi, psi.getText().toUpperCase());
                break;
            case 1:
                updateElementText(psi, psi.getText().toLowerCase());
                break;
            case 3:
                processWordCase(psi, keywordCaseSetting);
                break;
            default:
                break;
        }
    }

    private void updateElementText(@NotNull PsiElement psi, String newText) {
        TextRange textRange = psi.getTextRange();
        // Writes through the document rather than the PSI tree, so the tree shows the new text
        // only after the document is committed.
        document.replaceString(textRange.getStartOffset(), textRange.getEndOffset(), newText);
    }
}
