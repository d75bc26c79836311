// Stand-in for the IntelliJ Platform 183 class com.intellij.lang.documentation.AbstractDocumentationProvider (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.lang.documentation;

import com.intellij.psi.PsiElement;

/**
 * A documentation provider that gives nothing unless overridden.
 */
public abstract class AbstractDocumentationProvider implements DocumentationProvider {
    @Override
    public String getQuickNavigateInfo(PsiElement element, PsiElement originalElement) {
        return null;
    }

    @Override
    public String generateDoc(PsiElement element, PsiElement originalElement) {
        return null;
    }
}
