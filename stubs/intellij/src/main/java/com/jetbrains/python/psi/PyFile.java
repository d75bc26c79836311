// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.psi.PyFile (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.psi;

import java.util.List;

import com.intellij.psi.PsiFile;

/**
 * A Python file. The host has no Python parser (the Python plug-in is not here), so its Python files are
 * plain text files and never of this type.
 */
public interface PyFile extends PsiFile {
    List<PyClass> getTopLevelClasses();

    /** The import statements at the top of the file. */
    PyImportStatementBase[] getImportBlock();

    List<PyFromImportStatement> getFromImports();
}
