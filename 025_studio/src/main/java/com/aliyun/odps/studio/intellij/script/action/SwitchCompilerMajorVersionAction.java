/*
 * Combo-box action that shows and changes the compiler major version bound to one virtual file.
 * The constructor reads the stored version once and caches it in _majorVersion. The overridden
 * hooks supply the choices, their labels and their SQL flag descriptions. onSelection updates the
 * cache and writes the new choice back to the file later on the UI thread.
 */
package com.aliyun.odps.studio.intellij.script.action;

import com.aliyun.odps.studio.intellij.component.ui.ComboBoxSelectionAction;
import com.aliyun.odps.studio.intellij.component.util.CompilerSettingUtil;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public class SwitchCompilerMajorVersionAction extends ComboBoxSelectionAction<CompilerSettings.MajorVersion> {
    private VirtualFile _virtualFile;
    private CompilerSettings.MajorVersion _majorVersion;

    public SwitchCompilerMajorVersionAction(VirtualFile virtualFile) {
        _virtualFile = virtualFile;
        _majorVersion = CompilerSettingUtil.readMajorVersionFromVirtualFile(_virtualFile);
    }

    @Override
    protected List<CompilerSettings.MajorVersion> getAvailableChoices() {
        // DEFAULT and FLIGHTING are always offered; a customized version can appear only as the
        // third entry.
        List<CompilerSettings.MajorVersion> result = new ArrayList<>();
        result.add(CompilerSettings.MajorVersion.DEFAULT);
        result.add(CompilerSettings.MajorVersion.FLIGHTING);
        if (_majorVersion.isCustomized()) {
            result.add(_majorVersion); //only show it if the current version is already customized
        }
        return result;
    }

    @Override
    protected CompilerSettings.MajorVersion getCurrentSelection() {
        return _majorVersion;
    }

    @Override
    protected String getText(CompilerSettings.MajorVersion majorVersion) {
        return majorVersion.toString();
    }

    @Override
    protected String getDescription(CompilerSettings.MajorVersion majorVersion) {
        return majorVersion.toFlagSet().toSql();
    }

    @Override
    protected void onSelection(CompilerSettings.MajorVersion majorVersion, AnActionEvent e) {
        // Choosing the current entry does nothing. The cache changes at once so
        // getCurrentSelection reflects the choice, while the binding is written through
        // invokeLater after the current event is handled. Unlike the other switch actions, no
        // reparse is requested here.
        if (majorVersion != getCurrentSelection()) {
            _majorVersion = majorVersion;
            ApplicationManager.getApplication().invokeLater(() -> {
                CompilerSettingUtil.bindMajorVersionToVirtualFile(_virtualFile, majorVersion);
            });
        }
    }
}
