/*
 * ANTLR listener that records, during a walk of an OdpsParser tree, which kinds of statements a
 * script contains and, optionally, their source text. Exit callbacks set flags for table or view
 * DDL, console-style commands, and user, role and package changes. A set statement for the
 * session-resources compiler flag adds its value to sessionResources. When recordSql is true, the
 * full script text and each statement and assignment are copied from the input stream. Read the
 * getters after the walk ends, since the callbacks fill every field and nothing is ever reset.
 */
package com.aliyun.odps.studio.compiler;

import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.compiler.parser.OdpsParserBaseListener;
import com.aliyun.odps.studio.common.OdpsFlags;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;

public class LocalCompileParserListener extends OdpsParserBaseListener {

    /**
     * Flags only go from false to true, so one instance describes one parse tree; reusing it for
     * another script would carry earlier results over.
     */
    private boolean hasTableDdl;
    private boolean hasConsoleCommand;
    private boolean userChanged;
    private boolean roleChanged;
    private boolean packageChanged;

    private String script;
    private List<String> assignSqls = new ArrayList<>();
    private List<String> userSqls = new ArrayList<>();
    /**
     * Fixed at construction; when false, script stays null and both SQL lists stay empty.
     */
    private boolean recordSql;
    private List<String> sessionResources = new ArrayList<>();


    public LocalCompileParserListener(boolean recordSql) {
        this.recordSql = recordSql;
    }

    @Override
    public void exitScript(OdpsParser.ScriptContext ctx) {
        if (recordSql) {
            // The cast requires the lexer to have read from an ANTLRInputStream; any other
            // CharStream type would throw ClassCastException.
            ANTLRInputStream inputStream = (ANTLRInputStream) ctx.getStart().getTokenSource().getInputStream();
            // The stop index is size() rather than size()-1, but getText clamps it to the last
            // character, so the whole input is returned.
            script = inputStream.getText(new Interval(0, inputStream.size()));
        }
    }

    @Override
    public void exitStatement(OdpsParser.StatementContext ctx) {
        if (recordSql) {
            // Called as the walker leaves each statement, so userSqls holds statements in that
            // exit order.
            recordSql(userSqls, ctx);
        }
    }

    @Override
    public void exitSetStatement(OdpsParser.SetStatementContext ctx) {
        // The key is compared with the flag's name case-insensitively; a set statement with no key
        // is ignored.
        if (ctx.key != null && OdpsFlags.Compiler.ODPS_COMPILER_SESSION_RESOURCES.getName().equalsIgnoreCase(ctx.key.getText())) {
            StringBuilder sb = new StringBuilder();
            // The value is rebuilt by joining the getText of each val element with no separator;
            // an empty result adds nothing.
            for (OdpsParser.AnythingButSemiContext c : ctx.val) {
                sb.append(c.getText());
            }
            if (sb.length() > 0) {
                sessionResources.add(sb.toString());
            }
        }
    }

    @Override
    public void exitAssignStatement(OdpsParser.AssignStatementContext ctx) {
        if (recordSql) {
            recordSql(assignSqls, ctx);
        }
    }

    @Override
    public void exitCreateTableStatement(OdpsParser.CreateTableStatementContext ctx) {
        // DDL callbacks only set the flag and do not record which object was affected.
        hasTableDdl = true;
    }

    @Override
    public void exitDropTableStatement(OdpsParser.DropTableStatementContext ctx) {
        hasTableDdl = true;
    }

    @Override
    public void exitAlterStatement(OdpsParser.AlterStatementContext ctx) {
        hasTableDdl = true;
    }

    @Override
    public void exitTruncateTableStatement(OdpsParser.TruncateTableStatementContext ctx) {
        hasTableDdl = true;
    }

    @Override
    public void exitCreateViewStatement(OdpsParser.CreateViewStatementContext ctx) {
        hasTableDdl = true;
    }

    @Override
    public void exitDropViewStatement(OdpsParser.DropViewStatementContext ctx) {
        hasTableDdl = true;
    }

    @Override
    public void exitReadStatement(OdpsParser.ReadStatementContext ctx) {
        // All these console-style statements share one flag, so a caller cannot tell which of them
        // occurred.
        hasConsoleCommand = true;
    }

    @Override
    public void exitAuthorizationStatement(OdpsParser.AuthorizationStatementContext ctx) {
        hasConsoleCommand = true;
    }

    @Override
    public void exitStatisticStatement(OdpsParser.StatisticStatementContext ctx) {
        hasConsoleCommand = true;
    }

    @Override
    public void exitResourceManagement(OdpsParser.ResourceManagementContext ctx) {
        hasConsoleCommand = true;
    }

    @Override
    public void exitInstanceManagement(OdpsParser.InstanceManagementContext ctx) {
        hasConsoleCommand = true;
    }

    @Override
    public void exitDescStatement(OdpsParser.DescStatementContext ctx) {
        hasConsoleCommand = true;
    }

    @Override
    public void exitShowStatement(OdpsParser.ShowStatementContext ctx) {
        hasConsoleCommand = true;
    }

    @Override
    public void exitSwitchDatabaseStatement(OdpsParser.SwitchDatabaseStatementContext ctx) {
        hasConsoleCommand = true;
    }

    @Override
    public void exitCreateFunctionStatement(OdpsParser.CreateFunctionStatementContext ctx) {
        hasConsoleCommand = true;
    }

    @Override
    public void exitDropFunctionStatement(OdpsParser.DropFunctionStatementContext ctx) {
        hasConsoleCommand = true;
    }

    @Override
    public void exitListStatement(OdpsParser.ListStatementContext ctx) {
        hasConsoleCommand = true;
    }

    @Override
    public void exitSetProjectStatement(OdpsParser.SetProjectStatementContext ctx) {
        hasConsoleCommand = true;
    }

    @Override
    public void exitAddUserStatement(OdpsParser.AddUserStatementContext ctx) {
        // User, role and package changes each have their own flag, unlike the shared
        // console-command flag.
        userChanged = true;
    }

    @Override
    public void exitRemoveUserStatement(OdpsParser.RemoveUserStatementContext ctx) {
        userChanged = true;
    }

    @Override
    public void exitCreateRoleStatement(OdpsParser.CreateRoleStatementContext ctx) {
        roleChanged = true;
    }

    @Override
    public void exitDropRoleStatement(OdpsParser.DropRoleStatementContext ctx) {
        roleChanged = true;
    }

    @Override
    public void exitInstallPackage(OdpsParser.InstallPackageContext ctx) {
        packageChanged = true;
    }

    @Override
    public void exitUninstallPackage(OdpsParser.UninstallPackageContext ctx) {
        packageChanged = true;
    }

    @Override
    public void exitCreatePackage(OdpsParser.CreatePackageContext ctx) {
        packageChanged = true;
    }

    @Override
    public void exitDeletePackage(OdpsParser.DeletePackageContext ctx) {
        packageChanged = true;
    }

    public boolean isHasTableDdl() {
        return hasTableDdl;
    }

    public boolean isHasConsoleCommand() {
        return hasConsoleCommand;
    }

    public boolean isUserChanged() {
        return userChanged;
    }

    public boolean isRoleChanged() {
        return roleChanged;
    }

    public boolean isPackageChanged() {
        return packageChanged;
    }

    public String getScript() {
        return script;
    }

    public List<String> getUserSqls() {
        // Returns the live list, so callers see, and can change, the listener's own state.
        return userSqls;
    }

    public List<String> getAssignSqls() {
        return assignSqls;
    }

    public List<String> getSessionResources() {
        return sessionResources;
    }

    private void recordSql(List<String> list, ParserRuleContext ctx) {
        // A rule context can lack a start or stop token, e.g. after parser error recovery; such
        // contexts are skipped.
        if (ctx.getStart() != null && ctx.getStop() != null) {
            int startIndex = ctx.getStart().getStartIndex();
            int endIndex = ctx.getStop().getStopIndex();
            // The strict comparison also skips a statement whose start and stop indexes are equal,
            // i.e. a single-character one.
            if (startIndex < endIndex) {
                // Reads the raw characters between the two tokens, so whitespace and comments
                // inside the statement are kept.
                String sql = ctx.getStart().getTokenSource().getInputStream().getText(new Interval(startIndex,
                        endIndex));
                list.add(sql);
            }
        }
    }

}
