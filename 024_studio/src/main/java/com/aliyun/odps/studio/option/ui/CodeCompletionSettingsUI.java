/*
 * Builds a settings page holding one checkbox for code completion. createUI must run first,
 * because resetPanelFrom copies the stored flag into that checkbox and applyPanelTo writes its
 * state back.
 */
package com.aliyun.odps.studio.option.ui;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.StudioSettings;

import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class CodeCompletionSettingsUI implements SettingsUI {

    private JPanel _wholePanel;
    private JCheckBox _enabledCheckbox;

    @Override
    public JComponent createUI() {
        // A left-aligned FlowLayout keeps the checkbox at its preferred size in the top-left
        // corner instead of stretching it across the page.
        _wholePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        _enabledCheckbox = new JCheckBox(StudioBundle.msg("settings.page.studioCodeCompletion.enable.text"));
        _wholePanel.add(_enabledCheckbox);

        return _wholePanel;
    }

    @Override
    public void resetPanelFrom(StudioSettings state) {
        _enabledCheckbox.setSelected(state.codeCompletionSettings.enableCodeCompletion);
    }

    @Override
    public void applyPanelTo(StudioSettings toSetState) {
        toSetState.codeCompletionSettings.enableCodeCompletion = _enabledCheckbox.isSelected();
    }
}
