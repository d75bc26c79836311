// Stand-in for the IntelliJ Platform 183 class com.intellij.formatting.CustomFormattingModelBuilder (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.formatting;

import com.intellij.psi.PsiElement;

/**
 * A formatter that says itself which elements it formats.
 */
public interface CustomFormattingModelBuilder extends FormattingModelBuilder {
    boolean isEngagedToFormat(PsiElement context);
}
