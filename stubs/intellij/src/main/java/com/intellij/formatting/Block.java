// Stand-in for the IntelliJ Platform 183 class com.intellij.formatting.Block (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.formatting;

import com.intellij.openapi.util.TextRange;

import java.util.List;

/**
 * A range of a file the formatter places as a whole, with its sub-blocks and layout.
 */
public interface Block {
    TextRange getTextRange();

    List<Block> getSubBlocks();

    Wrap getWrap();

    Indent getIndent();

    Alignment getAlignment();

    Spacing getSpacing(Block child1, Block child2);

    boolean isLeaf();
}
