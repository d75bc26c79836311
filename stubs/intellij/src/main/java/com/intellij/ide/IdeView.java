// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.IdeView (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

/**
 * The view (such as the project view) a new file is created in.
 */
public interface IdeView {
    PsiDirectory[] getDirectories();

    PsiDirectory getOrChooseDirectory();

    void selectElement(PsiElement element);
}
