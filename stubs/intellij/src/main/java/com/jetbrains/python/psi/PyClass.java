// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.psi.PyClass (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.psi;

import com.intellij.psi.PsiNamedElement;

/** A class of a Python file. */
public interface PyClass extends PsiNamedElement {
    PyDecoratorList getDecoratorList();

    /** The expressions naming the base classes. */
    PyExpression[] getSuperClassExpressions();
}
