/*
 * Gives a placeholder settings page whose createUI returns an empty panel, while resetPanelFrom
 * and applyPanelTo leave both the panel and the settings untouched.
 */
package com.aliyun.odps.studio.option.ui;

import com.aliyun.odps.studio.option.StudioSettings;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class OdpsProjectSettingsUI implements SettingsUI {

    @Override
    public JComponent createUI() {
        return new JPanel();
    }

    @Override
    public void resetPanelFrom(StudioSettings state) {

    }

    @Override
    public void applyPanelTo(StudioSettings toSetState) {

    }
}
