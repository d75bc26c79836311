/*
 * Contract for a settings page: createUI builds its component, resetPanelFrom loads values, and
 * applyPanelTo stores them and may throw ConfigException.
 */
package com.aliyun.odps.studio.option.ui;

import com.aliyun.odps.studio.component.exception.ConfigException;
import com.aliyun.odps.studio.option.StudioSettings;

import javax.swing.JComponent;

public interface SettingsUI {
    JComponent createUI();

    void resetPanelFrom(StudioSettings s);

    void applyPanelTo(StudioSettings s) throws ConfigException;
}
