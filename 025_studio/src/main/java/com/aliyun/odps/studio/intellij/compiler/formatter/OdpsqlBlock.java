/*
 * Wraps each ODPS SQL AST node as a formatter block and builds the block tree one level at a time.
 * buildChildren skips whitespace and empty nodes and takes wraps and alignments from the shared
 * FormatCalculator. It passes that calculator down to each child with a statement number and a
 * depth. Indent and spacing are also delegated to the calculator. The statement number and the
 * parent's depth together key the alignment groups, so only siblings in the same statement at the
 * same depth align.
 */
package com.aliyun.odps.studio.intellij.compiler.formatter;

import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTokenType;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTypes;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.psi.formatter.common.AbstractBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OdpsqlBlock extends AbstractBlock {

    /**
     * When this block is a SCRIPT, the counter is incremented once per child. Each child copies
     * the current value, so every statement subtree keeps its own number.
     */
    private int statementNo;
    private int treeDepth;
    private FormatCalculator formatCalculator;

    protected OdpsqlBlock(@NotNull ASTNode node, @Nullable Wrap wrap, @Nullable Alignment alignment,
                          @NotNull int statementNo, @NotNull int treeDepth, @NotNull FormatCalculator formatCalculator) {
        super(node, wrap, alignment);
        this.statementNo = statementNo;
        this.treeDepth = treeDepth;
        this.formatCalculator = formatCalculator;
    }

    @Override
    @NotNull
    protected List<Block> buildChildren() {
        PsiElement element = myNode.getPsi();
        // A node whose PSI has errors yields no sub-blocks, so its children are not formatted.
        if (OdpsqlPsiUtil.hasError(element)) {
            return Collections.emptyList();
        }

        List<Block> blocks = new ArrayList<>();
        int childDepth = treeDepth + 1;
        Wrap parentWrap = getWrap();

        for (ASTNode child = myNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
            // 跳过空白节点
            if (child.getElementType() == OdpsqlTokenType.WS || FormatterUtil.containsWhiteSpacesOnly(child)) {
                continue;
            }

            // Zero-length nodes are skipped because they have no text to place.
            if (child.getTextRange().isEmpty()) {
                continue;
            }

            Wrap wrap = formatCalculator.getWrap(myNode.getElementType(), child.getElementType());
            // A wrap specific to this parent/child type pair wins. Otherwise the child inherits
            // this block's wrap, so one wrap can span a whole subtree.
            if (wrap == null) {
                wrap = parentWrap;
            }

            // SCRIPT下的每条语句分配新的序号，使不同语句分开对齐
            if (OdpsqlTypes.SCRIPT.equals(myNode.getElementType())) {
                this.statementNo++;
            }
            // 对齐集合ID，用序号+树深来区分，只有相同序号和相同深度的节点才会对齐
            String stmtAndDepth = this.statementNo + "_" + this.treeDepth;
            // For example, a SCRIPT block at depth 0 whose counter starts at 0 gives its first
            // statement the key "1_0" and its second "2_0", so their items never share an
            // alignment. The key uses this block's depth, not childDepth.
            Alignment alignment = formatCalculator.getAlignment(stmtAndDepth, myNode.getElementType(),
                    child.getElementType());

            blocks.add(new OdpsqlBlock(child, wrap, alignment, this.statementNo, childDepth, formatCalculator));
        }

        return blocks;
    }

    @Override
    public Indent getIndent() {
        return formatCalculator.getIndent(this);
    }

    @Nullable
    @Override
    public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
        return formatCalculator.getSpacing(this, child1, child2);
    }

    @Override
    public boolean isLeaf() {
        // Decided from the AST alone, independent of the empty list that buildChildren returns for
        // erroneous nodes.
        return myNode.getFirstChildNode() == null;
    }
}
