/*
 * Combo-box action for the compiler submit mode of one virtual file, offering every SubmitMode
 * value. The mode is read from the file once in the constructor and kept in _currentSetting. A
 * different selection updates that field and hands the mode to onSettingsChanged, which stores it
 * on the file and reparses the file on the UI thread.
 */
package com.aliyun.odps.studio.intellij.script.action;

import com.aliyun.odps.studio.intellij.component.ui.ComboBoxSelectionAction;
import com.aliyun.odps.studio.intellij.component.util.CompilerSettingUtil;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.FileContentUtilCore;

import java.util.Arrays;
import java.util.List;

public class SwitchCompilerModeAction extends ComboBoxSelectionAction<CompilerSettings.SubmitMode> {
    private VirtualFile _virtualFile;
    /**
     * Cached choice, never reread from the file after construction.
     */
    private CompilerSettings.SubmitMode _currentSetting;

    public SwitchCompilerModeAction(VirtualFile virtualFile) {
        _virtualFile = virtualFile;
        _currentSetting = CompilerSettingUtil.readCompilerModeFromVirtualFile(_virtualFile);
    }

    @Override
    protected List<CompilerSettings.SubmitMode> getAvailableChoices() {
        // Offers all enum constants in their declaration order.
        return Arrays.asList(CompilerSettings.SubmitMode.values());
    }

    @Override
    protected CompilerSettings.SubmitMode getCurrentSelection() {
        return _currentSetting;
    }

    @Override
    protected String getText(CompilerSettings.SubmitMode submitMode) {
        return submitMode.toString();
    }

    @Override
    protected void onSelection(CompilerSettings.SubmitMode submitMode, AnActionEvent e) {
        // Selecting the current mode is ignored, so no rebind or reparse happens.
        if (submitMode != _currentSetting) {
            _currentSetting = submitMode;
            onSettingsChanged(submitMode);
        }
    }

    @Override
    protected String getDescription(CompilerSettings.SubmitMode submitMode) {
        return submitMode.toFlagSet().toSql();
    }

    /**
     * invokeLater defers the work to the UI thread after the current event. The bind comes first
     * so that the reparse sees the new mode.
     */
    private void onSettingsChanged(CompilerSettings.SubmitMode submitMode) {
        ApplicationManager.getApplication().invokeLater(() -> {
            CompilerSettingUtil.bindCompilerModeToVirtualFile(_virtualFile, submitMode);
            //强制重新解析文件，使新设置生效
            FileContentUtilCore.reparseFiles(_virtualFile);
        });
    }


}
