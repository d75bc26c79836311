/*
 * Runs a whole ODPS SQL script through the shared script action base, labeling the menu item with
 * the quoted file name and answering true to submitToServer.
 */
package com.aliyun.odps.studio.intellij.script.action;

import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;

public class RunOdpsQLScriptAction extends AbstractOdpsQLScriptAction {

    public RunOdpsQLScriptAction() {
        super(
                IntelliJStudioBundle.get("action.RunOdpsQLScript.text"),
                IntelliJStudioBundle.get("action.RunOdpsQLScript.description"),
                null);
    }

    @Override
    public String getMenuText(String filename) {
        return IntelliJStudioBundle.get("odps.sql.run", StringUtil.quote(filename));
    }

    @Override
    public boolean submitToServer() {
        return true;
    }
}
