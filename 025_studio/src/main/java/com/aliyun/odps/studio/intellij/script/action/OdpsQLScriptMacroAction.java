/*
 * Lets the user set values for the macros found in an ODPS script and stores them on the file as
 * JSON. update shows the action only for source ODPS script files and enables it only when
 * getWithMacroScript finds at least one macro. actionPerformed prefills the dialog from the JSON
 * already stored on the file, and its OK handler serializes the entered values back onto the file.
 */
package com.aliyun.odps.studio.intellij.script.action;

import com.aliyun.odps.studio.compiler.CompileUtil;
import com.aliyun.odps.studio.component.ui.SubmitExtraInfoPanel;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.intellij.component.util.CompilerSettingUtil;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.component.util.ResourceEditorUtil;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.google.gson.Gson;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.Properties;

public class OdpsQLScriptMacroAction extends AnAction {

    public OdpsQLScriptMacroAction() {
        super(
                IntelliJStudioBundle.get("action.specifyScriptMacro.text"),
                IntelliJStudioBundle.get("action.specifyScriptMacro.description"),
                null);
    }

    @Override
    public void update(AnActionEvent e) {
        VirtualFile virtualFile = e.getData(PlatformDataKeys.VIRTUAL_FILE);
        if (ConfigUtil.isSourceOdpsScriptFile(e.getProject(), virtualFile)) {
            e.getPresentation().setVisible(true);
            // Enabling depends on the current editor text, so it changes as macros are added to or
            // removed from the script.
            e.getPresentation().setEnabled(getWithMacroScript(e.getProject(), virtualFile) != null);
        } else {
            e.getPresentation().setVisible(false);
        }
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        VirtualFile virtualFile = e.getData(PlatformDataKeys.VIRTUAL_FILE);
        String macroScript = getWithMacroScript(e.getProject(), virtualFile);
        // Null when the text is blank or has no macros, and then nothing happens.
        if (macroScript != null) {
            Properties preSubmitProperties = new Properties();
            // 读取用户已有的 macro
            String macroMapJson = CompilerSettingUtil.readMacroFromVirtualFile(virtualFile);
            if (StringUtil.isNotBlank(macroMapJson)) {
                // The stored JSON is the output of toJson on the form params in the OK handler
                // below, read back here through Gson with the raw Map type.
                Map<String, String> settings = new Gson().fromJson(macroMapJson, Map.class);
                preSubmitProperties.putAll(settings);
            }
            // Stored values go in together with the script, and the resulting map is what the
            // dialog edits.
            Map<String, String> params = CompileUtil.buildMacroParamMap(macroScript, preSubmitProperties);
            // With no parameters no dialog is shown.
            if (CollectionsUtil.isNotEmpty(params)) {
                SubmitExtraInfoPanel form = new SubmitExtraInfoPanel(null, params);
                DialogBuilder dialog = new DialogBuilder();
                dialog.title(IntelliJStudioBundle.get("action.specifyScriptMacro.text"))
                      .centerPanel(form);
                dialog.setOkOperation(() -> {
                    // Invalid input keeps the dialog open and nothing is stored.
                    if (!form.isUserInputValid()) {
                        return;
                    }
                    String macroJson = new Gson().toJson(form.getParams());
                    CompilerSettingUtil.bindMacroToVirtualFile(virtualFile, macroJson);
                    dialog.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
                });
                dialog.setHelpId(StudioHelpManagerImpl.HelpID.SUBMIT_SCRIPT.getHelpId());
                dialog.show();
            }
        }
    }

    /**
     * Returns the editor text only when it is non-blank and yields a non-empty macro map with no
     * preset values; otherwise null, which disables the action in update.
     */
    private static String getWithMacroScript(Project project, VirtualFile virtualFile) {
        String editorText = ResourceEditorUtil.getEditorText(project, virtualFile);
        if (StringUtil.isNotBlank(editorText)) {
            Map<String, String> macroVariables = CompileUtil.buildMacroParamMap(editorText, new Properties());
            if (!macroVariables.isEmpty()) {
                return editorText;
            }
        }
        return null;
    }
}
