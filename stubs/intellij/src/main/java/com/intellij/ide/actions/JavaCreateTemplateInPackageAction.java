// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.actions.JavaCreateTemplateInPackageAction (Java plug-in, absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.actions;

import javax.swing.Icon;

import com.intellij.psi.PsiElement;

/**
 * Creates a Java element (a class) from a template in a package.
 */
public abstract class JavaCreateTemplateInPackageAction<T extends PsiElement> extends CreateTemplateInPackageAction<T> {
    protected JavaCreateTemplateInPackageAction(String text, String description, Icon icon, boolean inSourceOnly) {
        super(text, description, icon, inSourceOnly);
    }
}
