/*
 * Runs one ODPS SQL statement through the shared script action base. The statement is either text
 * passed in with extra properties, or, for the registered instance, the selection or the statement
 * at the caret.
 */
package com.aliyun.odps.studio.intellij.script.action;

import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Properties;

public class RunOdpsQLStatementAction extends AbstractOdpsQLScriptAction {

    private String selectedText;

    /**
     * Extra properties supplied with the statement; null for the registered instance and returned
     * unchanged by getAdditionalProperties.
     */
    private Properties properties;


    public RunOdpsQLStatementAction() {
        super(
                IntelliJStudioBundle.get("action.RunOdpsQLStatement.text"),
                IntelliJStudioBundle.get("action.RunOdpsQLStatement.description"),
                AllIcons.RunConfigurations.TestState.Run);
    }

    public RunOdpsQLStatementAction(String selectedText, Properties additionalProperties) {
        this();
        this.selectedText = selectedText;
        this.properties = additionalProperties;
    }

    @Override
    public String getMenuText(String filename) {
        // More than one property switches to the "with set" label: two properties give that text,
        // while one property, none or null give the plain label.
        if (properties != null && properties.size() > 1) {
            return IntelliJStudioBundle.get("action.RunOdpsQLStatementWithSet.text");
        } else {
            return IntelliJStudioBundle.get("action.RunOdpsQLStatement.text");
        }
    }

    @Override
    public boolean submitToServer() {
        return true;
    }

    @Override
    public String getSelectedText(Project project, VirtualFile virtualFile) {
        // The registered action (no-argument constructor) runs the selection or the statement at the caret.
        return this.selectedText != null ? this.selectedText : getStatementAtCaret(project, virtualFile);
    }

    @Override
    public Properties getAdditionalProperties() {
        return properties;
    }
}
