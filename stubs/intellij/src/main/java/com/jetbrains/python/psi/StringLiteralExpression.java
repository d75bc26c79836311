// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.psi.StringLiteralExpression (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.psi;

/** A string literal of a Python file. */
public interface StringLiteralExpression extends PyExpression {
    /** The string's value, without quotes and escapes. */
    String getStringValue();
}
