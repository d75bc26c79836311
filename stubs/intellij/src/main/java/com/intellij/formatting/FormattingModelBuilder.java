// Stand-in for the IntelliJ Platform 183 class com.intellij.formatting.FormattingModelBuilder (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.formatting;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;

/**
 * A language's formatter (extension lang.formatter).
 */
public interface FormattingModelBuilder {
    FormattingModel createModel(PsiElement element, CodeStyleSettings settings);

    TextRange getRangeAffectingIndent(PsiFile file, int offset, ASTNode elementAtOffset);
}
