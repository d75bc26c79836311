/*
 * Builds the settings editor for a remote debug run configuration. The constructor lays out two
 * sections: an editable local port field, and read-only text areas that show the target instance
 * id and the vertex log id or address. resetEditorFrom fills the form from the configuration's
 * parameters and from a static port range. applyEditorTo writes only the port back, and it writes
 * it into that static field rather than into the configuration.
 */
package com.aliyun.odps.studio.intellij.ide.debugger;

import com.aliyun.odps.debugger.DebugClientConstans;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.LabelAndValue;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;

public class OdpsRemoteConfigurable extends SettingsEditor<OdpsRemoteConfiguration> {

    private StudioUI.SettingsPanel _mainPanel;
    private LabelAndValue portField;
    private JTextArea instanceIdArea;
    private JTextArea logIdArea;

    public OdpsRemoteConfigurable(Project project) {
        StudioUI ui = StudioUIManager.getInstance().getUI();
        _mainPanel = ui.createSettingsPanel();
        {
            StudioUI.SectionPanel debugClientSection = ui.createSettingsSectionPanel(
                    StudioBundle.msg("odps.debugger.runConfiguration.debugClient.title"));
            portField = new LabelAndValue(StudioBundle.msg("odps.debugger.runConfiguration.debugClient.label"), 8 /*8 width*/);
            debugClientSection.uiControl(portField);
            _mainPanel.add(debugClientSection);
        }

        {
            StudioUI.SectionPanel targetSection = ui.createSettingsSectionPanel(
                    StudioBundle.msg("odps.debugger.runConfiguration.target.title"));
            // Both areas wrap at any character because word wrap is off. They are read-only
            // because their text comes from the debug parameters, not from the user.
            instanceIdArea = new JTextArea();
            instanceIdArea.setLineWrap(true);
            instanceIdArea.setWrapStyleWord(false);
            instanceIdArea.setEditable(false);

            logIdArea = new JTextArea();
            logIdArea.setLineWrap(true);
            logIdArea.setWrapStyleWord(false);
            logIdArea.setEditable(false);

            // Each newLine starts a row holding a label and a scrollable area: the instance id
            // comes first, the log id second.
            targetSection
                    .newLine().label(StudioBundle.msg("odps.debugger.runConfiguration.instance.label"))
                    .uiControl(new JScrollPane(instanceIdArea))
                    .newLine()
                    .label(StudioBundle.msg("odps.debugger.runConfiguration.fuxiInstance.logId"))
                    .uiControl(new JScrollPane(logIdArea));

            _mainPanel.add(targetSection);
        }
    }

    @Override
    public void applyEditorTo(@NotNull OdpsRemoteConfiguration configuration) throws ConfigurationException {
        // The trimmed text goes into a process-wide static, so all remote debug configurations
        // share one port range value. The configuration argument is left untouched.
        DebugClientConstans.clientLocalPortRange = portField.getValue().trim();
    }

    @Override
    public void resetEditorFrom(OdpsRemoteConfiguration configuration) {
        // The port is filled in for every configuration, even one whose parameters are null.
        portField.setValue(DebugClientConstans.clientLocalPortRange);
        // Parameters stay null until setParameters is called; in that case only the port field
        // gets a value.
        if (configuration.parameters != null) {
            // With the IP setting on, the log area shows the vertex IP and path on two lines;
            // otherwise it shows the log id alone.
            boolean showIp = StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isFuxiIpAddressEnabled();
            if (showIp) {
                logIdArea.setText(configuration.parameters.vertexInfo.ip + '\n' + configuration.parameters.vertexInfo.path);
            } else {
                logIdArea.setText(configuration.parameters.vertexInfo.logId);
            }
            instanceIdArea.setText(configuration.parameters.instance.getId());
        }
    }

    /**
     * Returns the panel built in the constructor, so each call yields the same component.
     */
    @NotNull
    @Override
    public JComponent createEditor() {
        return _mainPanel.getComponent();
    }

    /**
     * Host that OdpsRemoteManager assigns to each configuration it creates, so the debugger
     * attaches to the debug client on this machine.
     */
    public static final String LOCALHOST = "localhost";

}
