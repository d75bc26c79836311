/*
 * Holds the outcome of one compile: the return code, the generated job code, flags raised while
 * parsing, the SQL lists and session data taken from the script, and the compile log. Each logged
 * item is kept in the raw list and is also passed to SyntaxErrors, which keeps only error and
 * fatal items that have a position. isCompiledSuccess reads the return code and, when errors may
 * be ignored, asks SyntaxErrors whether every recorded error is ignorable.
 */
package com.aliyun.odps.studio.compiler;

import com.aliyun.odps.compiler.DataJobCodeOutput;
import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.studio.component.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.List;

public class StudioOdpsCompileResult {

    /**
     * Starts at zero, but StudioOdpsCompiler sets it to -1 before compiling, so a result read
     * after a compile that threw reports failure.
     */
    private int compilerReturnCode;

    private DataJobCodeOutput codeOutput;
    private boolean hasTableDdl = false;
    private boolean hasConsoleCommand = false;
    private boolean hasMacro = false;
    private boolean userChanged;
    private boolean roleChanged;
    private boolean packageChanged;
    private String script;
    /**
     * The lists start empty, but the setters replace them with whatever list the caller passes.
     */
    private List<String> userSqls = CollectionsUtil.newArrayList();
    private List<String> assignSqls = CollectionsUtil.newArrayList();
    private List<String> sessionResources = new ArrayList<>();
    private String sessionId;

    private final List<LogItem> compileLogItems = CollectionsUtil.newArrayList();
    private SyntaxErrors syntaxErrors = new SyntaxErrors();

    public void clearLogs() {
        compileLogItems.clear();
        syntaxErrors.clear();
    }

    /**
     * Every item goes into the raw list; SyntaxErrors does its own filtering, so warnings appear
     * only in compileLogItems.
     */
    public void addCompileLogItem(LogItem item) {
        compileLogItems.add(item);
        syntaxErrors.addError(item);
    }

    public int getCompilerReturnCode() {
        return compilerReturnCode;
    }

    public void setCompilerReturnCode(int value) {
        this.compilerReturnCode = value;
    }

    public List<LogItem> getCompileLogItems() {
        return compileLogItems;
    }

    public SyntaxErrors getSyntaxErrors() {
        return syntaxErrors;
    }

    public DataJobCodeOutput getCodeOutput() {
        return codeOutput;
    }

    public void setCodeOutput(DataJobCodeOutput codeOutput) {
        this.codeOutput = codeOutput;
    }

    public void setHasTableDdl(boolean hasTableDdl) {
        this.hasTableDdl = hasTableDdl;
    }

    public boolean isHasTableDdl() {
        return hasTableDdl;
    }

    public boolean isHasConsoleCommand() {
        return hasConsoleCommand;
    }

    public void setHasConsoleCommand(boolean hasConsoleCommand) {
        this.hasConsoleCommand = hasConsoleCommand;
    }

    public void setHasMacro(boolean hasMacro) {
        this.hasMacro = hasMacro;
    }

    public boolean getHasMacro() {
        return hasMacro;
    }

    public boolean isUserChanged() {
        return userChanged;
    }

    public void setUserChanged(boolean userChanged) {
        this.userChanged = userChanged;
    }

    public boolean isRoleChanged() {
        return roleChanged;
    }

    public void setRoleChanged(boolean roleChanged) {
        this.roleChanged = roleChanged;
    }

    public boolean isPackageChanged() {
        return packageChanged;
    }

    public void setPackageChanged(boolean packageChanged) {
        this.packageChanged = packageChanged;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public List<String> getUserSqls() {
        return userSqls;
    }

    public void setUserSqls(List<String> userSqls) {
        this.userSqls = userSqls;
    }

    public List<String> getAssignSqls() {
        return assignSqls;
    }

    public void setAssignSqls(List<String> assignSqls) {
        this.assignSqls = assignSqls;
    }

    public List<String> getSessionResources() {
        return sessionResources;
    }

    public void setSessionResources(List<String> sessionResources) {
        this.sessionResources = sessionResources;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Strict check: success only when the return code is zero.
     */
    public boolean isCompiledSuccess() {
        return isCompiledSuccess(false);
    }

    /**
     * A zero return code always counts as success, whatever errorIgnore is. With errorIgnore set
     * and a nonzero code, scripts with console commands or macros pass outright. Otherwise every
     * recorded syntax error must be ignorable, under the session rule when a session id is set.
     * Example: code 1, errorIgnore true, no session and no recorded errors gives false, because
     * SyntaxErrors answers false for an empty list.
     */
    public boolean isCompiledSuccess(boolean errorIgnore) {
        if (compilerReturnCode != 0 && errorIgnore) {
            if (hasConsoleCommand || hasMacro) {
                return true;
            }

            if (sessionId != null) {
                return syntaxErrors.isSessionIgnoreError();
            } else {
                return syntaxErrors.isIgnoreError();
            }
        } else {
            return compilerReturnCode == 0;
        }
    }

    /**
     * Joins the messages of the recorded syntax errors, each followed by a newline. Warnings and
     * items without a position are not included, and no errors gives an empty string.
     */
    public String getErrorMsg() {
        StringBuilder sb = new StringBuilder();
        syntaxErrors.getAllErrors()
                .forEach(
                        syntaxError -> {
                            sb.append(syntaxError.msg).append("\n");
                        }
                );
        return sb.toString();
    }
}
