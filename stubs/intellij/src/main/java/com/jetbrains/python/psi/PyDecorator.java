// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.psi.PyDecorator (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.psi;

import com.intellij.psi.util.QualifiedName;

/** A decorator (@name(arguments)) of a Python class or function. */
public interface PyDecorator extends PyExpression {
    QualifiedName getQualifiedName();

    PyExpression[] getArguments();
}
