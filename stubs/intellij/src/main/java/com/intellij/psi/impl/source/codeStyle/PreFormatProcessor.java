// Stand-in for the IntelliJ Platform 183 class com.intellij.psi.impl.source.codeStyle.PreFormatProcessor (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;

/**
 * Changes a range of a file before the formatter runs over it, returning the range as changed.
 */
public interface PreFormatProcessor {
    TextRange process(ASTNode element, TextRange range);
}
