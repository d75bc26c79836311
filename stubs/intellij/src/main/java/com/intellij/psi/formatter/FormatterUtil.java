// Stand-in for the IntelliJ Platform 183 class com.intellij.psi.formatter.FormatterUtil (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.psi.formatter;

import com.intellij.lang.ASTNode;

/**
 * Helpers of the formatter over syntax tree nodes.
 */
public class FormatterUtil {
    public static boolean containsWhiteSpacesOnly(ASTNode node) {
        return node != null && node.getText().trim().isEmpty();
    }
}
