/*
 * A two-tab Swing editor holding a project's connection details and its settings. With a null
 * project, the connection panel starts with null access and the settings panel with a fresh
 * OdpsProjectSetting. Each getter returns its panel's value. When that value is null, the getter
 * switches to the panel's tab before returning null.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.studio.account.AccountWorker;
import com.aliyun.odps.studio.project.odps.OdpsProjectAccess;
import com.aliyun.odps.studio.project.odps.OdpsProjectSetting;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

import javax.swing.JTabbedPane;

public class OdpsProjectCardPanel extends JTabbedPane {
    private OdpsProjectConfigPanel configPanel;
    private OdpsProjectSettingPanel settingPanel;

    private static final String CONNECTION_PANEL = "Connection";
    private static final String SETTING_PANEL = "Setting";

    public OdpsProjectCardPanel(StudioOdpsProject odpsProject, AccountWorker accountWorker) {
        // A null project is allowed, so new and existing projects share this panel.
        OdpsProjectAccess access = odpsProject == null ? null : odpsProject.getProjectAccess();
        this.configPanel = new OdpsProjectConfigPanel(access, accountWorker);
        addTab(CONNECTION_PANEL, configPanel);
        OdpsProjectSetting setting = odpsProject == null ? new OdpsProjectSetting() : odpsProject.getProjectSetting();
        this.settingPanel = new OdpsProjectSettingPanel(setting);
        addTab(SETTING_PANEL, settingPanel);
    }

    public OdpsProjectAccess getProjectAccess() {
        // A null result is passed to the caller unchanged; the only side effect is selecting the
        // connection tab.
        OdpsProjectAccess result = configPanel.getProjectAccess();
        if (result == null) {
            setSelectedComponent(configPanel);
        }
        return result;
    }

    public OdpsProjectSetting getProjectSetting() {
        // Mirrors getProjectAccess: a null setting brings the settings tab to the front.
        OdpsProjectSetting result = settingPanel.getOdpsProjectSetting();
        if (result == null) {
            setSelectedComponent(settingPanel);
        }
        return result;
    }
}
