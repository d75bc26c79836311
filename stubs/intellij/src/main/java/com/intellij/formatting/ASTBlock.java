// Stand-in for the IntelliJ Platform 183 class com.intellij.formatting.ASTBlock (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.formatting;

import com.intellij.lang.ASTNode;

/**
 * A block over a syntax tree node.
 */
public interface ASTBlock extends Block {
    ASTNode getNode();
}
