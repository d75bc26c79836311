/*
 * Warns about select-list columns that supply values for dynamic partitions of an insert, unless
 * the column's node text starts with "coalesce". Two shapes are handled: a single insert statement
 * and each branch of a multi-insert. checkInsert and checkMultiInsert each confirm their own node
 * type, pull the partition list and the select clause out of the syntax tree, and pass both to
 * getPtNullColumns. That method returns source offsets. Each offset is mapped back to the PSI leaf
 * at that position in the containing file, and the problem is reported there.
 */
package com.aliyun.odps.studio.intellij.compiler.inspect;

import com.aliyun.odps.compiler.InsertTable;
import com.aliyun.odps.compiler.InsertTableClause;
import com.aliyun.odps.compiler.InsertTableStatement;
import com.aliyun.odps.compiler.Literal;
import com.aliyun.odps.compiler.PartitionExpression;
import com.aliyun.odps.compiler.Select;
import com.aliyun.odps.compiler.SelectClause;
import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.compiler.SyntaxTreeNodeList;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiElement;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OdpsQlDynamicNullPtInspection extends LocalInspectionTool {
    public static final String DESCRIPTION_TEMPLATE = IntelliJStudioBundle.get("inspect.tip.dynamicNullPt");

    @NotNull
    @Override
    public String getGroupDisplayName() {
        return IntelliJStudioBundle.get("inspect.group");
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return IntelliJStudioBundle.get("inspect.name.dynamicNullPt");
    }

    @NotNull
    @Override
    public String getShortName() {
        return "OdpsQlDynamicNullPtInspection";
    }

    @NotNull
    @Override
    public HighlightDisplayLevel getDefaultLevel() {
        return HighlightDisplayLevel.WARNING;
    }

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new PsiElementVisitor() {
            @Override
            public void visitElement(PsiElement psiElement) {
                // Both checks run on each element, and each returns early unless the element has
                // the node type that check handles.
                checkInsert(holder, psiElement);
                checkMultiInsert(holder, psiElement);
            }
        };
    }

    private void checkInsert(ProblemsHolder holder, PsiElement psiElement) {

        if (!OdpsqlPsiUtil.isOfOdpsqlType(psiElement, OdpsParser.InsertStatementContext.class)) {
            return;
        }

        SyntaxTreeNode stn = ((OdpsqlPsiElement) psiElement).getAst();
        if (stn == null || !(stn instanceof InsertTableStatement)) {
            return;
        }
        InsertTableStatement its = (InsertTableStatement) stn;
        InsertTable it = its.getInsert();
        // Nothing is checked unless the insert has an insert clause and takes its rows from a
        // Select; any other data source leaves no select list to map.
        if (it == null ||
            !(it.getDataSource() instanceof Select) ||
            it.getInsert() == null) {
            return;
        }

        Select select = (Select) it.getDataSource();
        SyntaxTreeNodeList partitions = it.getInsert().getPartitions();
        // With no partitions there is nothing to map to the select list, so nothing is reported.
        if (partitions == null || partitions.size() <= 0) {
            return;
        }

        List<Integer> positions = getPtNullColumns(partitions, select.getSelect());

        positions.forEach(pos -> {
            // findElementAt gives the single leaf token at the offset, so the highlight covers
            // that token, not the whole column expression.
            PsiElement columnEle = psiElement.getContainingFile().findElementAt(pos);
            holder.registerProblem(columnEle, DESCRIPTION_TEMPLATE, null);
        });
    }

    private void checkMultiInsert(ProblemsHolder holder, PsiElement psiElement) {

        if (!OdpsqlPsiUtil.isOfOdpsqlType(psiElement, OdpsParser.MultiInsertBranchContext.class)) {
            return;
        }

        // A branch is handled only when it has exactly two OdpsqlPsiElement children, the insert
        // clause first and the select second; any other shape is ignored.
        PsiElement[] children = psiElement.getChildren();
        if (children == null || children.length != 2 || !(children[0] instanceof OdpsqlPsiElement) ||
            !(children[1] instanceof OdpsqlPsiElement)) {
            return;
        }
        SyntaxTreeNode stn1 = ((OdpsqlPsiElement) children[0]).getAst();
        SyntaxTreeNode stn2 = ((OdpsqlPsiElement) children[1]).getAst();
        // Both ASTs must have the expected types, so a branch whose children were parsed into
        // other nodes is skipped.
        if (!(stn1 instanceof InsertTableClause) || !(stn2 instanceof Select)) {
            return;
        }

        SyntaxTreeNodeList partitions = ((InsertTableClause) stn1).getPartitions();
        if (partitions == null || partitions.size() <= 0) {
            return;
        }

        SelectClause selectClause = ((Select) stn2).getSelect();
        // A select without a select clause has no column list to check.
        if (selectClause == null) {
            return;
        }

        List<Integer> positions = getPtNullColumns(partitions, selectClause);
        positions.forEach(pos -> {
            PsiElement columnEle = psiElement.getContainingFile().findElementAt(pos);
            holder.registerProblem(columnEle, DESCRIPTION_TEMPLATE, null);
        });
    }

    private List<Integer> getPtNullColumns(SyntaxTreeNodeList partitions, SelectClause selectClause) {
        // Holds one source offset per flagged column, in partition order; it stays empty when no
        // column qualifies.
        List<Integer> positions = new ArrayList<>();
        SyntaxTreeNodeList columns = selectClause.getColumns();
        if (columns == null || columns.size() <= 0) {
            return positions;
        }

        int columnSize = columns.size();

        // Dynamic partitions take their values, in order, from the trailing columns of the select
        // list. With 5 columns and dynamic partitions (ds, hr), ds maps to the column at index 3
        // and hr to the column at index 4.
        int dynamicCount = 0;
        // All dynamic partitions are counted first, because the column index of each one depends
        // on the total count.
        for (int i = 0; i < partitions.size(); i++) {
            SyntaxTreeNode p = partitions.get(i);
            // A partition whose value is a Literal, such as ds='x', is static and takes no select
            // column; any other value, including none, counts as dynamic.
            if (p instanceof PartitionExpression && !(((PartitionExpression) p).getValue() instanceof Literal)) {
                dynamicCount++;
            }
        }
        // dynamicIndex advances only on dynamic partitions, so static ones placed among them do
        // not shift the mapping. With partitions (ds='x', hr) and 4 columns, hr gets index 4 - 1 +
        // 0 = 3.
        int dynamicIndex = 0;
        for (int i = 0; i < partitions.size(); i++) {
            SyntaxTreeNode stn = partitions.get(i);
            if (!(stn instanceof PartitionExpression)) {
                continue;
            }
            PartitionExpression pe = (PartitionExpression) stn;
            if (!(pe.getValue() instanceof Literal)) {
                // A partition with no matching column, because there are fewer columns than
                // dynamic partitions, is skipped instead of indexing below zero.
                int colIndex = columnSize - dynamicCount + dynamicIndex++;
                if (colIndex < 0) {
                    continue;
                }
                SyntaxTreeNode column = columns.get(colIndex);
                // A case-sensitive prefix test on the column node's toString() result; only a
                // column whose text starts with lower-case "coalesce" is left unreported.
                if (column.toString().startsWith("coalesce")) {
                    continue;
                }
                // Records the column's source offset from pos(); the callers turn it back into a
                // PSI element to highlight.
                positions.add(column.pos().getPos());
            }
        }

        return positions;
    }
}
