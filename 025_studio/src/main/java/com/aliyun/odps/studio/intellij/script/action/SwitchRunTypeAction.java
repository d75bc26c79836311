/*
 * Combo-box action for the run type bound to one virtual file, offering every RunType value. The
 * current run type is read once in the constructor and cached in _currentSetting. Labels are
 * localized through StudioBundle, and a new selection is bound to the file and followed by a
 * reparse, both deferred to the UI thread.
 */
package com.aliyun.odps.studio.intellij.script.action;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.ui.ComboBoxSelectionAction;
import com.aliyun.odps.studio.intellij.component.util.CompilerSettingUtil;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.FileContentUtilCore;

import java.util.Arrays;
import java.util.List;

public class SwitchRunTypeAction extends ComboBoxSelectionAction<CompilerSettings.RunType> {
    private VirtualFile _virtualFile;
    private CompilerSettings.RunType _currentSetting;

    public SwitchRunTypeAction(VirtualFile virtualFile) {
        _virtualFile = virtualFile;
        _currentSetting = CompilerSettingUtil.readRunTypeFromVirtualFile(_virtualFile);
    }

    @Override
    protected List<CompilerSettings.RunType> getAvailableChoices() {
        return Arrays.asList(CompilerSettings.RunType.values());
    }

    @Override
    protected CompilerSettings.RunType getCurrentSelection() {
        return _currentSetting;
    }

    @Override
    protected String getText(CompilerSettings.RunType item) {
        // For a constant whose toString is X, the label is the bundle message under key
        // settings.page.studioOdpsQL.compiler.X. Unlike its sibling actions, this class does not
        // override getDescription.
        return StudioBundle.msg("settings.page.studioOdpsQL.compiler." + item.toString());
    }

    @Override
    protected void onSelection(CompilerSettings.RunType selectedItem, AnActionEvent e) {
        // A repeated selection is ignored. Otherwise the cache changes at once, and the
        // bind-then-reparse pair runs later through invokeLater.
        if (selectedItem != getCurrentSelection()) {
            _currentSetting = selectedItem;
            ApplicationManager.getApplication().invokeLater(() -> {
                CompilerSettingUtil.bindRunTypeToVirtualFile(_virtualFile, selectedItem);
                //强制重新解析文件，使新设置生效
                FileContentUtilCore.reparseFiles(_virtualFile);
            });
        }
    }
}
