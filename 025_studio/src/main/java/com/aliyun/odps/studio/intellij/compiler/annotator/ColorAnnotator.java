/*
 * Adds informational, colored annotations to SQL PSI elements based on the syntax tree node behind
 * each element. annotate first checks the global syntax-coloring switch. It then runs independent
 * checks for keywords used as identifiers or cast names, hints, project, table, alias, column,
 * partition column, function call and definition, and the leading keyword of new-expressions.
 * Because none of the checks ends the method, one element can collect several annotations. Tooltip
 * text comes from bundle messages or from types and signatures resolved on the tree.
 */
package com.aliyun.odps.studio.intellij.compiler.annotator;

import com.aliyun.odps.compiler.FunctionCall;
import com.aliyun.odps.compiler.FunctionDefinition;
import com.aliyun.odps.compiler.Identifier;
import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.compiler.TableFactor;
import com.aliyun.odps.compiler.TableType;
import com.aliyun.odps.compiler.TreeExt;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.studio.compiler.OdpsqlStnUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.compiler.highlighter.OdpsqlHighlightColors;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTypes;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiElement;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiKeyword;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class ColorAnnotator implements Annotator {

    public static final Logger LOG = Logger.getInstance(ColorAnnotator.class);

    /**
     * Holds no per-call state, so OdpsQLAnnotator reuses this single instance for every element.
     */
    public static final ColorAnnotator INSTANCE = new ColorAnnotator();
    /**
     * Fallback tooltip for tables when neither a table type nor a type has been resolved.
     */
    public static final String TABLE_NAME = StudioBundle.msg("annotation.tableName");

    @Override
    public void annotate(@NotNull PsiElement element,
                         @NotNull AnnotationHolder holder) {
        // enable or not
        if (!StudioSettingsManager.getInstance().getStudioSettings().syntaxColorSettings.enableSyntaxColoring) {
            return;
        }

        // The cast relies on the caller passing only SQL PSI elements; OdpsQLAnnotator filters
        // with isOdpsElement before calling.
        OdpsqlPsiElement psi = (OdpsqlPsiElement) element;

        // A keyword used as an identifier gets a weak warning only when its parent is a SQL PSI
        // element whose tree is not a function call, so a keyword that serves as a function name
        // stays unmarked.
        if (OdpsqlPsiUtil.isOfAnyType(psi,
                OdpsqlTypes.SQL11_RESERVED_KEYWORDS_USED_AS_IDENTIFIER,
                OdpsqlTypes.ODPSQL_NON_RESERVED) &&
                psi.getParent() instanceof OdpsqlPsiElement) {
            OdpsqlPsiElement parentPsi = (OdpsqlPsiElement) psi.getParent();
            // exclude function names
            if (OdpsqlStnUtil.getFunctionCall(parentPsi.getAst()) == null) {
                holder.createInfoAnnotation(element, StudioBundle.msg("annotation.keywordAsIdentifier"))
                        .setTextAttributes(OdpsqlHighlightColors.WEAK_WARNING);
            }
        }
        if (OdpsqlPsiUtil.isOfType(psi, OdpsqlTypes.SQL11_RESERVED_KEYWORDS_USED_AS_CAST_FUNCTION_NAME)) {
            holder.createInfoAnnotation(element, StudioBundle.msg("annotation.keywordAsCastFunctionName"))
                    .setTextAttributes(OdpsqlHighlightColors.WEAK_WARNING);
        }
        if (OdpsqlPsiUtil.isOfType(psi, OdpsqlTypes.HINT_CLAUSE)) {
            holder.createInfoAnnotation(element, StudioBundle.msg("annotation.mapJoinHint"))
                    .setTextAttributes(OdpsqlHighlightColors.MAPJOIN_HINT);
        }

        // From here on, each check reads the same tree node and annotates independently; an
        // earlier match does not prevent a later one.
        SyntaxTreeNode stn = psi.getAst();
        Identifier projectStn = OdpsqlStnUtil.getProject(stn);
        if (projectStn != null) {
            holder.createInfoAnnotation(element, StudioBundle.msg("annotation.projectName"))
                    .setTextAttributes(OdpsqlHighlightColors.PROJECT);
        }

        SyntaxTreeNode tableStn = OdpsqlStnUtil.getTable(stn);
        if (tableStn != null) {
            // Tooltip precedence is the table type, then the resolved type, then the generic
            // TABLE_NAME message.
            String tableInfo = TABLE_NAME;
            TableType tableType = TreeExt.tableType(tableStn);

            if (tableType != null) {
                tableInfo = tableType.toString();
            } else {
                Type type = TreeExt.type(tableStn);
                if (type != null) {
                    tableInfo = type.toString();
                }
            }
            holder.createInfoAnnotation(element, tableInfo)
                    .setTextAttributes(OdpsqlHighlightColors.TABLE);
        }
        TableFactor tableAlias = OdpsqlStnUtil.getTableAlias(stn);
        if (tableAlias != null) {
            holder.createInfoAnnotation(element, StudioBundle.msg("annotation.tableAlias"))
                    .setTextAttributes(OdpsqlHighlightColors.ALIAS);
        }

        SyntaxTreeNode columnStn = OdpsqlStnUtil.getColumn(stn);
        if (columnStn != null) {
            // The column tooltip formats the resolved type when one is known; otherwise the node
            // itself is formatted into the message.
            Type type = TreeExt.type(columnStn);
            String columnInfo;
            if (type != null) {
                columnInfo = StudioBundle.msg("annotation.columnName", type);
            } else {
                columnInfo = StudioBundle.msg("annotation.columnName", columnStn);
            }
            holder.createInfoAnnotation(element, columnInfo)
                    .setTextAttributes(OdpsqlHighlightColors.COLUMN);
        }
        SyntaxTreeNode columnAlias = OdpsqlStnUtil.getColumnAlias(stn);
        if (columnAlias != null) {
            holder.createInfoAnnotation(element, StudioBundle.msg("annotation.columnAlias"))
                    .setTextAttributes(OdpsqlHighlightColors.ALIAS);
        }
        SyntaxTreeNode partitionColumnStn = OdpsqlStnUtil.getPartitionColumn(stn);
        if (partitionColumnStn != null) {
            holder.createInfoAnnotation(element, StudioBundle.msg("annotation.partitionColumnName"))
                    .setTextAttributes(OdpsqlHighlightColors.PARTITION_COLUMN);
        }
        FunctionCall functionCall = OdpsqlStnUtil.getFunctionCall(stn);
        if (functionCall != null) {
            // Calls that resolve to a table or view are colored as tables and show the bare
            // signature; other calls get a Function: prefix. An unresolved signature produces an
            // empty tooltip, but the color is still applied.
            boolean isTableView = TreeExt.isTable(functionCall) || TreeExt.isView(functionCall);
            ResolvedFunctionSignature sig = TreeExt.sig(functionCall);
            String fc = sig == null ? "" : isTableView ? sig.toString() : "Function: " + sig.toString();
            holder.createInfoAnnotation(element, fc)
                    .setTextAttributes(isTableView ?
                            OdpsqlHighlightColors.TABLE : OdpsqlHighlightColors.FUNCTION_CALL);
        }
        FunctionDefinition functionDefinition = OdpsqlStnUtil.getFunctionDefinition(stn);
        if (functionDefinition != null) {
            holder.createInfoAnnotation(element, StudioBundle.msg("annotation.functionDeclaration"))
                    .setTextAttributes(OdpsqlHighlightColors.FUNCTION_DECLARATION);
        }

        // For a new-expression, only a keyword first child is recolored, and it gets no tooltip
        // message.
        if (OdpsqlPsiUtil.isOfType(element, OdpsqlTypes.NEW_EXPRESSION)) {
            final PsiElement firstChild = element.getFirstChild();
            if (firstChild instanceof OdpsqlPsiKeyword) {
                holder.createInfoAnnotation(firstChild, null).setTextAttributes(OdpsqlHighlightColors.KEYWORD);
            }
        }
    }
}
