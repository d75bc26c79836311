/*
 * Walks a parsed SQL script and labels it for a job-detail view by filling tabTitle and tabMsg
 * from StudioBundle messages. DDL, SHOW, statistic, ANALYZE and EXPLAIN statements each get their
 * own label, and an expression statement gets the quick-path label when isQuickPath holds after it
 * is scanned. Each visit returns a Boolean, and reduce ANDs child results, so one false or null
 * child makes the enclosing select false. Mutable flags record the scan position (select,
 * pre-select clauses, select clause, WHERE, binary expression); most are set before a super call
 * and cleared after it. WHERE columns are checked against the partition columns of tables fetched
 * from the project, and some state, such as the processed-filter flag, is never reset.
 */
package com.aliyun.odps.studio.script;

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
     * Set only by the first pre-select filter; true when that filter is present.
     */
    private boolean hasWhereCondition = false;
    private boolean inSelect = false;
    /**
     * Holds the result of the last Select visit, with null read as false; it starts true, so
     * isQuickPath can hold before any select is seen.
     */
    private boolean selectColumnDirectly = true;
    private boolean inExpressionColumnSpec = false;
    /**
     * Starts true and is only ever cleared, by a WHERE binary expression holding neither a literal
     * nor AND/OR, so one such expression disqualifies the quick path.
     */
    private boolean whereOnlyPartitionColumn = true;
    private boolean inPreSelectClause = false;
    /**
     * Set by the first pre-select filter and never reset, so every later filter seen by this
     * instance only reports whether it is absent.
     */
    private boolean whereProcessd = false;

    private boolean inWhereClause = false;
    private boolean inBinaryExpression = false;
    /**
     * Set by any Literal inside the current WHERE binary expression, not only by string literals.
     */
    private boolean hasStringLateral = false;

    private String tableRef = null;   //表名
    private String columnName = null; //列名
    private String fromTableRef = null; // single FROM table of this project, for unqualified columns

    /**
     * Set when an AND or OR operator appears in the current WHERE binary expression.
     */
    private boolean hasLogic = false;


    private boolean inSelectClause = false;
    /**
     * Set when a select clause finishes; cleared by the next null child or by the post-select
     * clauses, which it causes to be skipped.
     */
    private boolean afterSelectClause = false;


    /**
     * Both stay null until a classifying visit sets them, and a later match overwrites an earlier
     * one.
     */
    private String tabMsg;
    private String tabTitle;

    /**
     * Source of table metadata for deciding whether a WHERE column is a partition column.
     */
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
        // Returns at the first DDL statement without scanning the rest; a class named
        // CreateTableStatement yields "CreateTable", while a name lacking "Statement" or starting
        // with it is kept whole.
        for(Statement item:t.getStatements()){
            if(item.getCategory() == Statement.Category.DDL){
                tabMsg = item.getClass().getSimpleName();
                int sIndex = tabMsg.indexOf("Statement");
                if(sIndex > 0){
                    tabMsg = tabMsg.substring(0,sIndex);
                }

                tabTitle = StudioBundle.msg("job.detail.patternScan.ddl.title");
                return true;
            }
        }

        // With no DDL statement, every statement is scanned normally.
        return super.visit(t,p);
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
    public Boolean visit(ExpressionStatement t, Void aVoid) {
        // Scanning first lets the flags reflect this statement; without a quick-path match the
        // earlier title and message are kept.
        Boolean result = super.visit(t,aVoid);
        if(isQuickPath()){
            tabTitle = StudioBundle.msg("job.detail.patternScan.quickPath.title");
            tabMsg = StudioBundle.msg("job.detail.patternScan.quickPath.msg");
        }
        return result;
    }

    @Override
    public Boolean visit(From t, Void a) {
        // Inside a select, the FROM subtree is not scanned and counts as true whenever present; only
        // a single table of this project is kept, as the table of unqualified WHERE columns.
        if(inSelect){ // 不扫描From下面的内容
            // Cleared on each FROM so an earlier table never serves this one's columns; FROM t1
            // gives "t1", while a project-qualified name, a join or a subquery gives null.
            fromTableRef = null;
            if(t != null && t.getOperand() instanceof TableFactor
                    && ((TableFactor) t.getOperand()).getTable() instanceof TableNameRef){
                QualifiedName name = ((TableNameRef) ((TableFactor) t.getOperand()).getTable()).getName();
                fromTableRef = name.getProjectName() == null ? name.getName().name() : null;
            }
            return t!=null;
        }
        // Outside a select the FROM subtree is scanned normally.
        return super.visit(t, a);
    }

    @Override
    public Boolean visit(Select t, Void a) {
        inSelect = true;
        Boolean result = super.visit(t, a);
        //普通select entry 为true
        selectColumnDirectly = result == null? false:result;
        inSelect = false;
        return result;
    }


    @Override
    public Boolean scan(SyntaxTreeNode t, Void p) {
        // Inside a select an absent child counts as true, so missing optional clauses do not turn
        // reduce false; right after the select clause the first null child also ends that phase.
        if(inSelect && (inPreSelectClause || inSelectClause || afterSelectClause ) && null == t){
           if(afterSelectClause){
               afterSelectClause = false;
           }
           return true;
        }
        //无select_clause的话
        if(inSelect && !inSelectClause && !afterSelectClause && !inPreSelectClause && null == t){
            return true;
        }
        return super.scan(t,p);
    }


    @Override
    public Boolean visit(PostSelectClauses t, Void p) {
        // Post-select clauses present right after the select clause are not scanned and return
        // false, which reduce turns into a false select.
        if(afterSelectClause){
            //skip post_select_clauses
            afterSelectClause = false;
            return false;
        }
        return super.visit(t,p);
    }


    @Override
    public Boolean visit(MapJoinHint t, Void p){
        //like this,select /*+ MAPJOIN(store)*/ x from y
        //avoid scan select_clause
        if(inSelectClause){
            return false;
        }
        return super.visit(t,p);
    }

    @Override
    public Boolean visit(Identifier t, Void p) {
        //like this hour_fenzu from (select xxx.hour as  hour_fenzu from xxx) xx
        if(inSelectClause && inExpressionColumnSpec){
           return true;
        }
        return super.visit(t,p);
    }


    //non-entry methods
    @Override
    public Boolean visit(LateralView t, Void a) {
        //尤其注意from xxx LateralView;
        if(inPreSelectClause){
            //非entry 为true
            return t==null;
        }
        // Inside the pre-select clauses a lateral view is not scanned: present gives false, absent
        // gives true.
        return super.visit(t, a);
    }

    @Override
    public Boolean visit(GroupByClause t, Void a) {
        //非entry
        if(inPreSelectClause){
            // A present GROUP BY in the pre-select clauses gives false, absent gives true, without
            // scanning it.
            return t==null;
        }
        return super.visit(t, a);
    }






    //entry methods
    @Override
    public Boolean visit(PreSelectClauses t, Void aVoid) {
        //select from 的前部分
        inPreSelectClause = true;
        // The flag tells the filter, lateral view and group-by visits that they are in the part of
        // the select before the select clause.
        Boolean result = super.visit(t, aVoid);
        inPreSelectClause = false;
        return result;
    }


    @Override
    public Boolean visit(Filter o, Void aVoid) {
        //只处理第一个where条件
        if(inPreSelectClause){
            // Any filter after the first one is not scanned; a present one gives false.
            if(whereProcessd){
                return o==null;
            }
            whereProcessd = true;
            // No WHERE counts as true and leaves the partition check irrelevant to isQuickPath.
            if(o == null){
                hasWhereCondition = false;
                return true;
            }else{
                hasWhereCondition = true;
                // The flag makes column, operator and binary-expression visits judge nodes as
                // WHERE parts during this scan.
                inWhereClause = true;
                Boolean result = super.visit(o, aVoid);
                inWhereClause = false;
                return result;
            }
        }
        // Filters outside the pre-select clauses are scanned without setting any WHERE state.
        return super.visit(o, aVoid);
    }



    @Override
    public Boolean visit(BinaryExpression t, Void v) {
        if(inWhereClause){
            // Saving the outer flags lets nested expressions be judged separately: in a = 'x' AND
            // b = 'y' each comparison has a literal and the outer expression has AND, so the
            // partition flag survives.
            boolean outerStringLateral = hasStringLateral, outerLogic = hasLogic, outerInBinary = inBinaryExpression;
            hasStringLateral = false;
            hasLogic = false;
            inBinaryExpression = true;
            Boolean result = super.visit(t,v);
            // Each binary expression under WHERE must contain a literal or a logical operator,
            // otherwise the partition-only flag is cleared for good; the per-expression flags are
            // restored to the enclosing expression's values so they do not leak between expressions.
            whereOnlyPartitionColumn = whereOnlyPartitionColumn & (hasStringLateral || hasLogic);
            hasStringLateral = outerStringLateral;
            hasLogic = outerLogic;
            inBinaryExpression = outerInBinary;
            return result;
        }
        // A binary expression outside a WHERE returns false without being scanned.
        return false;
    }


    @Override
    public Boolean visit(Literal t, Void v) {
        //原则上Literal只有Binary Expression里的String才能取到
        if(inBinaryExpression){
            // Inside a WHERE binary expression any non-null literal marks the expression and
            // counts as true.
            if(null != t){
               hasStringLateral = true;
               return true;
            }else{
                return false;
            }
        }
        return super.visit(t,v);
    }

    /**
     * Not an override; when called inside a binary expression a column is delegated to the column
     * visit and a string literal marks the expression, while any other expression or null gives
     * false.
     */
    public Boolean visit(Expression t, Void v) {
        if(inBinaryExpression){
            if(null != t){
                if(t instanceof ColumnVariableFactor){
                    return visit((ColumnVariableFactor)t,v);
                }else if(t instanceof StringLiteral){
                    hasStringLateral = true;
                    return true;
                }
                return false;
            }else{
                return false;
            }

        }
        return false;
    }

    @Override
    public Boolean visit(SelectClause t, Void aVoid) {

        if(inSelect){
            // Setting afterSelectClause afterwards hands the next null child or post-select
            // clauses their special handling.
            inSelectClause = true;
            Boolean result = super.visit(t,aVoid);
            inSelectClause = false;
            afterSelectClause = true;
            return result;
        }

        // A select clause outside a select returns false unscanned.
        return false;
    }



    @Override
    public Boolean visit(ExpressionColumnSpec t, Void aVoid) {
        // The flag lets column and identifier visits inside a select column return true directly.
        inExpressionColumnSpec = true;
        Boolean result = super.visit(t,aVoid);
        inExpressionColumnSpec = false;
        return result;
    }

    @Override
    public Boolean visit(SelectTransformColumnSpec t, Void aVoid) {
        // A transform column spec inside a select makes it false without scanning.
        if(inSelect ){
            return false;
        }
        return super.visit(t,aVoid);
    }

    @Override
    public Boolean visit(TableValuedColumnSpec t, Void aVoid) {
        // A table-valued column spec inside a select makes it false without scanning.
        if(inSelect){
            return false;
        }
        return super.visit(t,aVoid);
    }

    @Override
    public Boolean visit(ColumnVariableFactor t, Void aVoid) {
        //select 列中的column直接为true
        if(inSelect & inExpressionColumnSpec ){
            return true;
        }
        //where 条件里只有分区列为true
        if(inPreSelectClause && inWhereClause){
            // A qualified column uses its qualifier; an unqualified one uses fromTableRef, which
            // is null unless the FROM is a single unqualified table.
            tableRef = t.getTableName() == null ? fromTableRef : t.getTableName().name();
            columnName = t.getName().name();
            // The table is looked up by its qualifier, or an unqualified column by the single FROM
            // table; with neither, or if no table matches, the column is treated as non-partition
            // and false is returned.
            Table table = tableRef == null ? null : odpsProject.getTables().get(tableRef);
            if(table!= null){
                List<Column> columnList = table.getSchema().getPartitionColumns();
                if(null != columnList){
                    for(Column item:columnList){
                        // Names are compared case-sensitively; a partition column returns true and
                        // leaves the flag unchanged, while a non-partition column returns false,
                        // which reduce carries up to the select result rather than into the flag.
                        if(item.getName().equals(columnName)){
                            whereOnlyPartitionColumn = whereOnlyPartitionColumn & true;
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public Boolean visit(Operator t, Void v) {
        if(inPreSelectClause && inWhereClause ){

           // Compared ignoring case; only AND and OR set hasLogic, so a comparison such as = does
           // not.
           if(t.toString().equalsIgnoreCase("AND") || t.toString().equalsIgnoreCase("OR")){
               hasLogic = true;
           }

           return t!=null;
        }
        // Operators outside a WHERE return false.
        return false;
    }



    @Override
    public Boolean reduce(Boolean r1, Boolean r2) {
        // A null child result counts as false, so reduce(true, null) gives false.
        return r1 != null && r2 != null && r1&& r2;
    }


    public boolean isQuickPath(){
        // True when the select was judged true and either there was no WHERE or every WHERE binary
        // expression had a literal or logical operator.
        return selectColumnDirectly && (!hasWhereCondition || whereOnlyPartitionColumn);
    }

    public boolean isDdl(){
        // Relies on tabTitle still equalling the DDL title message; a later classifying visit
        // overwrites it.
        return StudioBundle.msg("job.detail.patternScan.ddl.title").equals(tabTitle);
    }

}
