// Stand-in for the IntelliJ Platform 183 class com.intellij.lang.documentation.DocumentationProvider (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.lang.documentation;

import com.intellij.psi.PsiElement;

/**
 * A language's documentation of an element (extension lang.documentationProvider).
 */
public interface DocumentationProvider {
    String getQuickNavigateInfo(PsiElement element, PsiElement originalElement);

    String generateDoc(PsiElement element, PsiElement originalElement);
}
