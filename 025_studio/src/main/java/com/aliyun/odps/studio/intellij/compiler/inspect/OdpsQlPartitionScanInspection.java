/*
 * Warns when a SELECT reads a partitioned table directly and its WHERE text never names one of
 * that table's partition columns. The visitor keeps table sources whose tree is a TableFactor
 * directly under the From of a Select. getPartitionColumns builds "alias.column" names from
 * partition metadata tagged on the table reference. getWhereCondition renders that Select's WHERE
 * expression as text. mentionsColumn then tests each name against it, and one problem is
 * registered per missing column, with the column name formatted into the message.
 */
package com.aliyun.odps.studio.intellij.compiler.inspect;

import com.aliyun.odps.compiler.ColumnType;
import com.aliyun.odps.compiler.Filter;
import com.aliyun.odps.compiler.From;
import com.aliyun.odps.compiler.Select;
import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.compiler.TableFactor;
import com.aliyun.odps.compiler.TableNameRef;
import com.aliyun.odps.compiler.TableTypeInfo;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiElement;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("ALL")
public class OdpsQlPartitionScanInspection extends LocalInspectionTool {

    /**
     * Used as a String.format pattern with the partition column name as its only argument.
     */
    public static final String DESCRIPTION_TEMPLATE = IntelliJStudioBundle.get("inspect.tip.partitionScan");

    @NotNull
    @Override
    public String getGroupDisplayName() {
        return IntelliJStudioBundle.get("inspect.group");
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return IntelliJStudioBundle.get("inspect.name.partitionScan");
    }

    @NotNull
    @Override
    public String getShortName() {
        return "OdpsQlPartitionScanInspection";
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
                if (OdpsqlPsiUtil.isOfOdpsqlType(psiElement, OdpsParser.TableSourceContext.class)) {
                    SyntaxTreeNode stn = ((OdpsqlPsiElement) psiElement).getAst();
                    // The parent-chain test keeps only tables named directly in a Select's FROM.
                    // Any other placement of a table factor is skipped.
                    if (stn != null && stn instanceof TableFactor
                            && stn.getParent() instanceof From
                            && stn.getParent().getParent() instanceof Select) {
                        // Make sure it's directly query from this table.
                        Set<String> partitionColumns = getPartitionColumns((TableFactor) stn);
                        if (!partitionColumns.isEmpty()) {
                            // A null result means there is no WHERE, so every partition column of
                            // the table is reported.
                            String whereCondition = getWhereCondition((Select) stn.getParent().getParent());
                            for (String partitionColumn : partitionColumns) {
                                // This is a whole-identifier test on the WHERE text, so "t.ds"
                                // does not match "t.ds2", but a comparison that does not restrict
                                // the partition still matches. Either "t.ds" or an unqualified
                                // "ds" in WHERE satisfies it.
                                if (whereCondition == null || !mentionsColumn(whereCondition, partitionColumn)) {
                                    holder.registerProblem(psiElement,
                                            String.format(DESCRIPTION_TEMPLATE, partitionColumn),
                                            null);
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Whole-identifier search with an optional qualifier. Example: for "t.ds", dot is 1, qualifier
     * is "t." and column is "ds", giving (?<![\w.])(?:t\.)?ds(?!\w). This matches "t.ds='1'" and
     * "ds='1'" but not "t.ds2" or "x.ds". With no dot, dot is -1, the qualifier is empty and the
     * whole name is the column. The pattern is compiled on every call.
     */
    private static boolean mentionsColumn(String text, String qualifiedColumn) {
        int dot = qualifiedColumn.lastIndexOf('.');
        String qualifier = qualifiedColumn.substring(0, dot + 1);
        String column = qualifiedColumn.substring(dot + 1);
        Pattern pattern = Pattern.compile("(?<![\\w.])(?:" + Pattern.quote(qualifier) + ")?"
                + Pattern.quote(column) + "(?!\\w)");
        return pattern.matcher(text).find();
    }

    /**
     * Get [aliasName.]partitionName collections
     */
    private Set<String> getPartitionColumns(TableFactor tableFactor) {
        // The set stays empty when the table is not a named reference, when it has no
        // "tableTypeInfo" tag, or when it has no partitions, and the caller then reports nothing.
        Set<String> partitionColumns = new HashSet<>();
        if (tableFactor.getTable() instanceof TableNameRef) {
            TableNameRef tableNameRef = (TableNameRef) tableFactor.getTable();
            // Partition metadata is read from a tag on the table reference rather than looked up
            // here, so an untagged table is never reported.
            TableTypeInfo tableTypeInfo = (TableTypeInfo) tableNameRef.getTag("tableTypeInfo");
            if (tableTypeInfo != null) {
                List<ColumnType> columnTypes = tableTypeInfo.getPartitionsType();
                if (columnTypes != null && !columnTypes.isEmpty()) {
                    String name;
                    // The alias takes precedence, so "from sales s" with partition ds yields
                    // "s.ds". Without an alias it yields "sales.ds".
                    if (tableFactor.getAlias() != null) {
                        name = tableFactor.getAlias().name();
                    }
                    else {
                        name = tableNameRef.getName().getName().name();
                    }
                    for (ColumnType columnType : columnTypes) {
                        // Quotes are stripped after joining so the names compare against the WHERE
                        // text, which is stripped the same way.
                        partitionColumns.add(StringUtil.removeQuoteIfExists(name + "." + columnType.getName()));
                    }
                }
            }
        }
        return partitionColumns;
    }

    private String getWhereCondition(Select select) {
        // Only the WHERE of the pre-select part is read. Any missing piece returns null, which the
        // caller treats as no filter.
        if (select.getPreSelect() != null && select.getPreSelect().getWhere() != null) {
            Filter filter = select.getPreSelect().getWhere();
            if (filter.getExpression() != null) {
                return StringUtil.removeQuoteIfExists(filter.getExpression().toString());
            }
        }
        return null;
    }
}
