// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.psi.PyDecoratorList (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.psi;

import com.intellij.psi.PsiElement;

/** The decorators of a Python class or function. */
public interface PyDecoratorList extends PsiElement {
    PyDecorator[] getDecorators();

    /** The decorator of the name given, or null. */
    default PyDecorator findDecorator(String name) {
        for (PyDecorator decorator : getDecorators()) {
            if (decorator.getQualifiedName() != null && name.equals(decorator.getQualifiedName().toString())) {
                return decorator;
            }
        }
        return null;
    }
}
