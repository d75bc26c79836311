// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.psi.PyExpression (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.psi;

import com.intellij.psi.PsiElement;

/** An expression of a Python file. */
public interface PyExpression extends PsiElement {
}
