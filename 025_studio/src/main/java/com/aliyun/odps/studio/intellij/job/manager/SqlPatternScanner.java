/*
 * Walks a parsed SQL statement to classify it for the job detail view, leaving a localized title
 * and message in tabTitle and tabMsg. DDL, SHOW, statistic, ANALYZE and EXPLAIN statements are
 * recognized at once and return without their children being scanned. For expression statements,
 * the visit results inside a select are combined through reduce into selectColumnDirectly, WHERE
 * handling updates hasWhereCondition and whereOnlyPartitionColumn, and isQuickPath combines them
 * after the scan. Boolean fields mark the clause being visited; they are set and cleared around
 * nested super.visit calls, so the scanner's visit order decides the outcome. No method resets
 * these fields, so the results cover everything this instance has scanned.
 */
package com.aliyun.odps.studio.intellij.job.manager;

import com.aliyun.odps.compiler.AnalyzeStatement;
import com.aliyun.odps.compiler.BinaryExpression;
import com.aliyun.odps.compiler.ColumnVariableFactor;
import com.aliyun.odps.compiler.CompoundStatement;
import com.aliyun.odps.compiler.ExplainStatement;
import com.aliyun.odps.compiler.Expression;
import com.aliyun.odps.compiler.ExpressionColumnSpec;
import com.aliyun.odps.compiler.ExpressionStatement;
import com.aliyun.odps.compiler.Filter;
import com.aliyun.odps.compiler.From;
import com.aliyun.odps.compiler.GroupByClause;
import com.aliyun.odps.compiler.Identifier;
import com.aliyun.odps.compiler.LateralView;
import com.aliyun.odps.compiler.Literal;
import com.aliyun.odps.compiler.MapJoinHint;
import com.aliyun.odps.compiler.Operator;
import com.aliyun.odps.compiler.PostSelectClauses;
import com.aliyun.odps.compiler.PreSelectClauses;
import com.aliyun.odps.compiler.QualifiedName;
import com.aliyun.odps.compiler.Select;
import com.aliyun.odps.compiler.SelectClause;
import com.aliyun.odps.compiler.SelectTransformColumnSpec;
import com.aliyun.odps.compiler.ShowStatement;
import com.aliyun.odps.compiler.Statement;
import com.aliyun.odps.compiler.StatisticStatement;
import com.aliyun.odps.compiler.StringLiteral;
import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.compiler.TableFactor;
import com.aliyun.odps.compiler.TableNameRef;
import com.aliyun.odps.compiler.TableValuedColumnSpec;
import com.aliyun.odps.compiler.TreeScanner;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

import java.util.List;

public class SqlPatternScanner extends TreeScanner<Boolean, Void> {

    /**
     * Set once the first pre-select filter is found to be non-null.
     */
    private boolean hasWhereCondition = false;
    private boolean inSelect = false;
    /**
     * Result of the latest finished Select scan, with null counted as false; it starts true, so a
     * scan with no Select still satisfies isQuickPath.
     */
    private boolean selectColumnDirectly = true;
    private boolean inExpressionColumnSpec = false;
    /**
     * Starts true and is only ever lowered, by a WHERE binary expression that contained neither a
     * literal nor an AND/OR operator.
     */
    private boolean whereOnlyPartitionColumn = true;
    private boolean inPreSelectClause = false;
    /**
     * Marks that the first pre-select filter has been handled; nothing clears it, so every later
     * filter takes the other branch.
     */
    private boolean whereProcessd = false;
    private boolean inWhereClause = false;
    private boolean inBinaryExpression = false;
    /**
     * Set when a literal is seen inside a WHERE binary expression; it is cleared, along with
     * hasLogic, after each such expression.
     */
    private boolean hasStringLateral = false;
    private String whereTableRef = null;
    private String whereColumnName = null;
    /**
     * Null unless the latest FROM inside a select is a plain table name without a project
     * qualifier.
     */
    private String fromTableRef = null;
    private boolean hasLogic = false;
    private boolean inSelectClause = false;
    /**
     * Set when a select clause finishes; cleared by the next null child scanned or by a
     * post-select clause node.
     */
    private boolean afterSelectClause = false;

    private String tabMsg;
    private String tabTitle;

    private StudioOdpsProject odpsProject;

    public SqlPatternScanner(StudioOdpsProject odpsProject) {
        this.odpsProject = odpsProject;
    }

    public String getTabMsg() {
        return tabMsg;
    }

    public String getTabTitle() {
        return tabTitle;
    }

    @Override
    public Boolean visit(CompoundStatement t, Void p) {
        // If any statement is DDL, none of the statements are scanned.
        for (Statement item : t.getStatements()
        ) {
            if (item.getCategory() == Statement.Category.DDL) {
                tabMsg = item.getClass().getSimpleName();
                // Strips the suffix from the class name, so a class named XyzStatement gives Xyz;
                // a name starting with Statement (index 0) is kept whole.
                int sIndex = tabMsg.indexOf("Statement");
                if (sIndex > 0) {
                    tabMsg = tabMsg.substring(0, sIndex);
                }
                tabTitle = StudioBundle.msg("job.detail.patternScan.ddl.title");
                return true;
            }
        }
        return super.visit(t, p);
    }


    @Override
    public Boolean visit(ShowStatement t, Void p) {
        tabMsg = StudioBundle.msg("job.detail.patternScan.show.msg");
        tabTitle = StudioBundle.msg("job.detail.patternScan.show.title");
        return true;
    }

    @Override
    public Boolean visit(StatisticStatement t, Void p) {
        tabMsg = StudioBundle.msg("job.detail.patternScan.statistic.msg");
        tabTitle = StudioBundle.msg("job.detail.patternScan.statistic.title");
        return true;
    }

    @Override
    public Boolean visit(AnalyzeStatement t, Void p) {
        tabTitle = StudioBundle.msg("job.detail.patternScan.analysis.title");
        tabMsg = StudioBundle.msg("job.detail.patternScan.analyse.msg");
        return true;
    }

    @Override
    public Boolean visit(ExplainStatement t, Void p) {
        tabTitle = StudioBundle.msg("job.detail.patternScan.explain.title");
        tabMsg = StudioBundle.msg("job.detail.patternScan.explain.msg");
        return true;
    }

    @Override
    public Boolean visit(ExpressionStatement t, Void p) {
        // The scan must finish first, since isQuickPath reads the flags it sets.
        Boolean result = super.visit(t, p);

        if (isQuickPath()) {
            tabTitle = StudioBundle.msg("job.detail.patternScan.quickPath.title");
            tabMsg = StudioBundle.msg("job.detail.patternScan.quickPath.msg");
        }

        return result;
    }

    @Override
    public Boolean visit(From t, Void p) {
        // Inside a select the FROM subtree is not scanned; a non-null FROM counts as true. A single
        // table of this project is kept as the table of unqualified WHERE columns.
        if (inSelect) {
            //skip this line
            fromTableRef = null;
            if (t != null && t.getOperand() instanceof TableFactor
                    && ((TableFactor) t.getOperand()).getTable() instanceof TableNameRef) {
                QualifiedName name = ((TableNameRef) ((TableFactor) t.getOperand()).getTable()).getName();
                fromTableRef = name.getProjectName() == null ? name.getName().name() : null;
            }
            return t != null;
        }
        return super.visit(t, p);
    }

    @Override
    public Boolean visit(Select t, Void p) {
        inSelect = true;
        Boolean result = super.visit(t, p);
        // A null result counts as false, and each finished Select overwrites the value, so the
        // last one scanned decides.
        selectColumnDirectly = result == null ? false : result.booleanValue();
        inSelect = false;
        return result;
    }

    @Override
    public Boolean scan(SyntaxTreeNode t, Void p) {
        // Inside a select every null child scans as true, so an absent optional part doesn't fail
        // the AND in reduce; a null child reached right after the select clause also clears
        // afterSelectClause.
        if (inSelect && (inPreSelectClause || inSelectClause || afterSelectClause) && null == t) {
            if (afterSelectClause) {
                afterSelectClause = false;
            }
            return true;
        } else if (inSelect && !inSelectClause && !afterSelectClause && !inPreSelectClause && null == t) {
            return true;
        }
        return super.scan(t, p);
    }

    @Override
    public Boolean visit(PostSelectClauses t, Void p) {
        // A post-select clause node met while afterSelectClause is still set returns false, and
        // reduce yields false whenever either side is false.
        if (afterSelectClause) {
            afterSelectClause = false;
            return false;
        }
        return super.visit(t, p);
    }

    @Override
    public Boolean visit(MapJoinHint t, Void p) {
        if (inSelectClause) {
            return false;
        }
        return super.visit(t, p);
    }

    @Override
    public Boolean visit(Identifier t, Void p) {
        // A bare identifier inside an expression column of the select clause returns true without
        // further scanning.
        if (inSelectClause && inExpressionColumnSpec) {
            return true;
        }
        return super.visit(t, p);
    }

    @Override
    public Boolean visit(LateralView t, Void p) {
        // A present lateral view or group-by clause inside the pre-select clauses returns false,
        // and a null one returns true.
        if (inPreSelectClause) {
            return t == null;
        }
        return super.visit(t, p);
    }

    @Override
    public Boolean visit(GroupByClause t, Void p) {
        if (inPreSelectClause) {
            return t == null;
        }
        return super.visit(t, p);
    }

    @Override
    public Boolean visit(PreSelectClauses t, Void p) {
        inPreSelectClause = true;
        Boolean result = super.visit(t, p);
        inPreSelectClause = false;
        return result;
    }

    @Override
    public Boolean visit(Filter t, Void p) {
        if (inPreSelectClause) {
            // Only the first filter seen in pre-select clauses is scanned as the WHERE; any later
            // non-null filter returns false.
            if (whereProcessd) {
                return t == null;
            } else {
                whereProcessd = true;
                // An absent WHERE returns true and leaves hasWhereCondition false, so isQuickPath
                // then ignores whereOnlyPartitionColumn.
                if (t == null) {
                    hasWhereCondition = false;
                    return true;
                }
                hasWhereCondition = true;
                inWhereClause = true;
                Boolean result = super.visit(t, p);
                inWhereClause = false;
                return result;
            }
        }
        return super.visit(t, p);
    }

    @Override
    public Boolean visit(BinaryExpression t, Void p) {
        if (inWhereClause) {
            inBinaryExpression = true;
            Boolean result = super.visit(t, p);
            // Example: pt = 'a' sees a literal and keeps the flag, while a = b, with no literal
            // and no AND/OR, lowers it for good. hasStringLateral and hasLogic are reset at the
            // end of every binary expression, nested ones included.
            whereOnlyPartitionColumn &= hasStringLateral || hasLogic;
            hasStringLateral = false;
            hasLogic = false;
            inBinaryExpression = false;
            return result;
        }
        return false;
    }

    @Override
    public Boolean visit(Literal t, Void p) {
        if (inBinaryExpression) {
            if (null != t) {
                hasStringLateral = true;
                return true;
            }
            return false;
        }
        return super.visit(t, p);
    }

    public Boolean visit(Expression t, Void p) {
        if (inBinaryExpression) {
            if (null != t) {
                if (t instanceof ColumnVariableFactor) {
                    return visit((ColumnVariableFactor) t, p);
                } else if (t instanceof StringLiteral) {
                    hasStringLateral = true;
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    @Override
    public Boolean visit(SelectClause t, Void p) {
        if (inSelect) {
            inSelectClause = true;
            Boolean result = super.visit(t, p);
            inSelectClause = false;
            afterSelectClause = true;
            return result;
        }
        return false;
    }

    @Override
    public Boolean visit(ExpressionColumnSpec t, Void p) {
        inExpressionColumnSpec = true;
        Boolean result = super.visit(t, p);
        inExpressionColumnSpec = false;
        return result;
    }

    @Override
    public Boolean visit(SelectTransformColumnSpec t, Void p) {
        // Transform and table-valued column specs return false anywhere inside a select.
        if (inSelect) {
            return false;
        }
        return super.visit(t, p);
    }

    @Override
    public Boolean visit(TableValuedColumnSpec t, Void p) {
        if (inSelect) {
            return false;
        }
        return super.visit(t, p);
    }

    @Override
    public Boolean visit(ColumnVariableFactor t, Void p) {
        // A plain column reference inside a select expression column returns true.
        if (inSelect & inExpressionColumnSpec) {
            return true;
        } else if (inPreSelectClause & inWhereClause) {
            // With no qualifier and no recorded FROM table, whereTableRef stays null and the
            // column returns false, for example when the FROM is not a plain local table name.
            whereTableRef = t.getTableName() == null ? fromTableRef : t.getTableName().name();
            whereColumnName = t.getName().name();
            // Looks up the table by its qualifier name, or an unqualified column by the single
            // FROM table; the column name is then matched case-sensitively against that table's
            // partition columns.
            Table table = whereTableRef == null ? null : odpsProject.getTables().get(whereTableRef);
            if (table != null) {
                List<Column> columnList = table.getSchema().getPartitionColumns();
                if (null != columnList) {
                    for (Column item : columnList
                    ) {
                        if (item.getName().equals(whereColumnName)) {
                            whereOnlyPartitionColumn &= true;
                            return true;
                        }
                    }
                }
            }

            // A column of an unknown table, or one that isn't a partition column, returns false;
            // whereOnlyPartitionColumn itself is left unchanged.
            return false;
        }
        return false;
    }

    @Override
    public Boolean visit(Operator t, Void p) {
        if (inPreSelectClause && inWhereClause) {
            // The operator text is compared ignoring case; AND or OR marks the enclosing binary
            // expression as logical, which keeps whereOnlyPartitionColumn.
            if (t.toString().equalsIgnoreCase("AND") || t.toString().equalsIgnoreCase("OR")) {
                hasLogic = true;
            }
            return t != null;
        }
        return false;
    }

    @Override
    public Boolean reduce(Boolean t1, Boolean t2) {
        // Null counts as false: reduce(true, null) and reduce(true, false) both give false, and
        // only two trues give true.
        return t1 != null && t2 != null && t1 && t2;
    }

    public boolean isQuickPath() {
        // Example: selectColumnDirectly true, hasWhereCondition true and whereOnlyPartitionColumn
        // false give false; with no WHERE the partition flag is ignored and the result is true.
        return selectColumnDirectly && (!hasWhereCondition || whereOnlyPartitionColumn);
    }

    public boolean isDdl() {
        // True only when tabTitle holds the DDL title text, which visit(CompoundStatement) sets on
        // finding a DDL statement.
        return StudioBundle.msg("job.detail.patternScan.ddl.title").equals(tabTitle);
    }
}
