// Stand-in for the IntelliJ Platform 183 class com.intellij.psi.formatter.common.AbstractBlock (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.psi.formatter.common;

import com.intellij.formatting.ASTBlock;
import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;

import java.util.List;

/**
 * A block over a node whose sub-blocks are built once, on first request.
 */
public abstract class AbstractBlock implements ASTBlock {
    protected final ASTNode myNode;
    protected final Wrap myWrap;
    protected final Alignment myAlignment;
    private List<Block> subBlocks;

    protected AbstractBlock(ASTNode node, Wrap wrap, Alignment alignment) {
        myNode = node;
        myWrap = wrap;
        myAlignment = alignment;
    }

    protected abstract List<Block> buildChildren();

    @Override
    public List<Block> getSubBlocks() {
        if (subBlocks == null) {
            subBlocks = buildChildren();
        }
        return subBlocks;
    }

    @Override
    public ASTNode getNode() {
        return myNode;
    }

    @Override
    public TextRange getTextRange() {
        return myNode.getTextRange();
    }

    @Override
    public Wrap getWrap() {
        return myWrap;
    }

    @Override
    public Alignment getAlignment() {
        return myAlignment;
    }

    @Override
    public Indent getIndent() {
        return null;
    }
}
