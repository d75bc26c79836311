/*
 * Combo-box action for the type system bound to one virtual file, offering every TypeSystem value.
 * The current value is read once in the constructor and cached in _currentSetting. Each entry is
 * described by its flag set rendered as SQL, and a new selection is stored on the file and
 * followed by a reparse on the UI thread.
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

public class SwitchTypeSystemAction extends ComboBoxSelectionAction<CompilerSettings.TypeSystem> {
    private VirtualFile _virtualFile;
    private CompilerSettings.TypeSystem _currentSetting;

    public SwitchTypeSystemAction(VirtualFile virtualFile) {
        _virtualFile = virtualFile;
        _currentSetting = CompilerSettingUtil.readTypeSystemFromVirtualFile(_virtualFile);
    }

    @Override
    protected List<CompilerSettings.TypeSystem> getAvailableChoices() {
        return Arrays.asList(CompilerSettings.TypeSystem.values());
    }

    @Override
    protected CompilerSettings.TypeSystem getCurrentSelection() {
        return _currentSetting;
    }

    @Override
    protected String getText(CompilerSettings.TypeSystem typeSystem) {
        return typeSystem.toString();
    }

    @Override
    protected String getDescription(CompilerSettings.TypeSystem typeSystem) {
        // The description shows the SQL form of the flags this type system sets.
        return typeSystem.toFlagSet().toSql();
    }

    @Override
    protected void onSelection(CompilerSettings.TypeSystem typeSystem, AnActionEvent e) {
        // Choosing the current value does nothing. The cache is updated before the deferred bind
        // and reparse, so getCurrentSelection already returns the new value while they are
        // pending.
        if (typeSystem != getCurrentSelection()) {
            _currentSetting = typeSystem;
            ApplicationManager.getApplication().invokeLater(() -> {
                CompilerSettingUtil.bindTypeSystem(_virtualFile, typeSystem);
                //强制重新解析文件，使新设置生效
                FileContentUtilCore.reparseFiles(_virtualFile);
            });
        }
    }
}
