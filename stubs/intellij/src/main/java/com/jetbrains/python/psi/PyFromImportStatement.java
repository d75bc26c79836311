// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.psi.PyFromImportStatement (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.psi;

/** A from ... import ... statement. */
public interface PyFromImportStatement extends PyImportStatementBase {
}
