// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.psi.PyImportStatementBase (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.psi;

import java.util.List;

import com.intellij.psi.PsiElement;

/** An import statement of a Python file. */
public interface PyImportStatementBase extends PsiElement {
    /** The qualified names of what the statement imports (for example odps.udf.annotate). */
    List<String> getFullyQualifiedObjectNames();
}
