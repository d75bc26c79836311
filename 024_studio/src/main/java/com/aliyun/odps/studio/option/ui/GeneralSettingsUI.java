/*
 * Builds the general settings page with two sections: one for paths and preview rows, one for
 * plugin updates. resetPanelFrom copies values from a StudioSettings into the controls.
 * applyPanelTo checks the controls and writes them back, throwing ConfigException at the first
 * path that fails its check; fields later in the method are then left unchanged. The Check and
 * Install buttons act at once through StudioSettingsManager without waiting for apply. createUI
 * must run before either method, because it creates every control.
 */
package com.aliyun.odps.studio.option.ui;

import com.aliyun.odps.studio.component.exception.ConfigException;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.StudioSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.option.UpdaterSettings;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class GeneralSettingsUI implements SettingsUI {
    /**
     * Outer panel that holds both sections; its component is what createUI returns.
     */
    private StudioUI.SettingsPanel _wholePanel;
    private StudioUI.SectionPanel _generalSettingsPanel;
    private StudioUI.TextField _metaRootChooser;
    private StudioUI.TextField _jobPathChooser;
    private StudioUI.TextField _pythonPathChooser;
    /**
     * Holds the preview row count as text; applyPanelTo parses it, caps it at 5000 and falls back
     * to 200.
     */
    private JTextField _previewLineSettings;

    private StudioUI.SectionPanel _updatesSettingsPanel;
    private JCheckBox _enableAutoCheckCheckbox;
    private JLabel _lastCheckedLabel;
    private JLabel _currentVersionLabel;
    private JLabel _latestVersionLabel;
    private JButton _checkNowButton;
    /**
     * Hidden until a check reports a latest version that differs from the current one.
     */
    private JButton _installNewButton;
    /**
     * Hidden until the Install button is pressed.
     */
    private JLabel _restartMessage;

    @Override
    public JComponent createUI() {
        StudioUI ui = StudioUIManager.getInstance().getUI();
        _wholePanel = ui.createSettingsPanel();
        _generalSettingsPanel = ui.createSettingsSectionPanel(
            StudioBundle.msg("settings.page.studioMain.general.sectionTitle"));
        _metaRootChooser = ui.createTextFieldWithFileChooser(
            StudioBundle.msg("settings.page.studioMain.general.metaRoot"),
            StudioUI.FileChooserType.SINGLE_FOLDER);

        _previewLineSettings = new JTextField();
        // Fixes the width at 100 pixels and keeps the field's default height.
        Dimension preferredSize = new Dimension(100, _previewLineSettings.getPreferredSize().height);
        _previewLineSettings.setPreferredSize(preferredSize);

        // 作业持久化存储目录配置项
        _jobPathChooser = ui.createTextFieldWithFileChooser(
            StudioBundle.msg("settings.page.studioMain.general.jobKeptPath"),
            StudioUI.FileChooserType.SINGLE_FOLDER);

        _pythonPathChooser = ui.createTextFieldWithFileChooser(
            StudioBundle.msg("settings.page.studioMain.general.pythonPath"),
            StudioUI.FileChooserType.SINGLE_FILE);

        // Rows are chained in display order: meta root, preview rows followed by the limit note,
        // job folder, then Python path.
        _generalSettingsPanel.newLine().label(StudioBundle.msg("settings.page.studioMain.general.metaRootLabel"))
            .uiControl(_metaRootChooser)
            .newLine().label(StudioBundle.msg("settings.general.ui.tablePreviewRows"))
            .uiControl(_previewLineSettings)
            .uiControl(new JLabel(StudioBundle.msg("settings.general.ui.maxPreviewRows.msg")))
            .newLine().label(StudioBundle.msg("settings.page.studioMain.general.jobKeptPath.label"))
            .uiControl(_jobPathChooser)
            .newLine().label(StudioBundle.msg("settings.page.studioMain.general.pythonPath.label"))
            .uiControl(_pythonPathChooser);
        _wholePanel.add(_generalSettingsPanel);

        _updatesSettingsPanel = ui.createSettingsSectionPanel(
            StudioBundle.msg("settings.page.studioMain.updates.sectionTitle"));
        _enableAutoCheckCheckbox = new JCheckBox(
            StudioBundle.msg("settings.page.studioMain.updates.autoCheck"));
        _lastCheckedLabel = new JLabel();
        _currentVersionLabel = new JLabel();
        _installNewButton = new JButton("Install latest version");
        _installNewButton.setVisible(false);
        _restartMessage = new JLabel("New version will be available after restart.");
        _restartMessage.setVisible(false);
        _latestVersionLabel = new JLabel();
        _checkNowButton = new JButton("Check new versions");
        // The button disables itself and reads Checking... until the asynchronous result arrives,
        // so it cannot start a second check meanwhile.
        _checkNowButton.addActionListener(e -> {
            _checkNowButton.setEnabled(false);
            _checkNowButton.setText("Checking...");

            // Read at click time, so a settings object swapped in later through setStudioSettings
            // will not receive this result.
            final UpdaterSettings updaterSettings = StudioSettingsManager.getInstance()
                .getStudioSettings().updaterSettings;

            // The listener may run on another thread, so the settings writes and all Swing updates
            // are posted to the event dispatch thread.
            StudioSettingsManager.getInstance().checkLatestVersion(newVersion -> EventQueue.invokeLater(() -> {
                // Written straight into the current settings rather than through applyPanelTo, so
                // the result is kept even if the dialog is cancelled.
                updaterSettings.latestPluginVersion = newVersion;
                updaterSettings.lastCheckedTimeInMillis = System.currentTimeMillis();
                _checkNowButton.setEnabled(true);
                _checkNowButton.setText("Check new versions");
                _latestVersionLabel.setText(updaterSettings.latestPluginVersion);
                _lastCheckedLabel.setText(StringUtil.formatTime(updaterSettings.lastCheckedTimeInMillis));
                // For example, a latest version of 2.1 against a current label of 2.0 shows the
                // Install button, while equal strings hide it.
                _installNewButton.setVisible(
                    !updaterSettings.latestPluginVersion.equals(_currentVersionLabel.getText()));
            }));
        });
        // Starts the update, then replaces the button with the restart notice so it cannot be
        // pressed twice.
        _installNewButton.addActionListener(e -> {
            StudioSettingsManager.getInstance().updateToLatestVersion();
            _installNewButton.setVisible(false);
            _restartMessage.setVisible(true);
        });

        // Ten spaces indent the update detail labels under the checkbox.
        String spacer = StringUtil.repeats(10, " ");
        _updatesSettingsPanel.newLine().uiControl(_enableAutoCheckCheckbox)
            .newLine().label(spacer + StudioBundle.msg("settings.page.studioMain.updates.lastChecked"))
            .uiControl(_lastCheckedLabel)
            .newLine().label(spacer + StudioBundle.msg("settings.page.studioMain.updates.currentVersion"))
            .uiControl(_currentVersionLabel)
            .newLine().label(spacer + StudioBundle.msg("settings.page.studioMain.updates.latestVersion"))
            .uiControl(_latestVersionLabel)
            .newLine().uiControl(_checkNowButton)
            .newLine().uiControl(_installNewButton)
            .uiControl(_restartMessage);
        _wholePanel.add(_updatesSettingsPanel);

        return _wholePanel.getComponent();
    }

    @Override
    public void resetPanelFrom(StudioSettings s) {
        _metaRootChooser.setText(s.generalSettings.metaCacheRoot);
        _enableAutoCheckCheckbox.setSelected(s.updaterSettings.enableAutoCheck);
        // A time of zero or less leaves the label with its existing text.
        if (s.updaterSettings.lastCheckedTimeInMillis > 0) {
            _lastCheckedLabel.setText(StringUtil.formatTime(s.updaterSettings.lastCheckedTimeInMillis));
        }
        // The current version comes from StudioManager, not from the stored settings.
        _currentVersionLabel.setText(StudioManager.getInstance().getCurrentVersion());
        // A null latest version leaves the label with its existing text.
        if (s.updaterSettings.latestPluginVersion != null) {
            _latestVersionLabel.setText(s.updaterSettings.latestPluginVersion);
        }
        _previewLineSettings.setText(String.valueOf(s.generalSettings.tablePreviewRows));
        _jobPathChooser.setText(s.generalSettings.jobPathDirector);
        _pythonPathChooser.setText(s.generalSettings.getPythonPath());
    }

    @Override
    public void applyPanelTo(StudioSettings s) throws ConfigException {
        String oldMetaRoot = s.generalSettings.metaCacheRoot;
        String newMetaRoot = _metaRootChooser.getText();
        // A blank or unchanged meta root skips both the write check and changeMetaRoot, and the
        // old value is kept.
        if (StringUtil.isNotBlank(newMetaRoot) && !newMetaRoot.equals(oldMetaRoot)) {
            // Checked before storing, so when the check fails metaCacheRoot keeps its old value
            // and nothing after this point is applied.
            if (!Files.isWritable(FileSystems.getDefault().getPath(newMetaRoot))) {
                throw new ConfigException(
                    StudioBundle.msg("settings.page.studioMain.general.metaRoot.writable", newMetaRoot)
                );
            }
            s.generalSettings.metaCacheRoot = newMetaRoot;
            // Runs only after metaCacheRoot already holds the new root.
            StudioManager.getInstance().changeMetaRoot();
        }

        s.updaterSettings.enableAutoCheck = _enableAutoCheckCheckbox.isSelected();
        // Overwritten on every apply with the running version.
        s.updaterSettings.installedPluginVersion = StudioManager.getInstance().getCurrentVersion();

        Integer previewDataRow;
        try {
            // Examples: "300" gives 300, "8000" is capped to 5000, and "" or "abc" throws
            // NumberFormatException and falls back to 200.
            previewDataRow = Integer.parseInt( _previewLineSettings.getText());
            if (null != previewDataRow) {
                s.generalSettings.tablePreviewRows = previewDataRow > 5000 ? 5000 : previewDataRow.intValue();
            } else {
                s.generalSettings.tablePreviewRows = 200;
            }
        } catch (Exception e) {
            s.generalSettings.tablePreviewRows = 200;
        }

        String jobKeptDir = _jobPathChooser.getText();
        // A blank job folder keeps the previous value.
        if (StringUtil.isNotBlank(jobKeptDir)) {
            // the folder is made as a saved job makes it (the default one on a clean home)
            FileSystems.getDefault().getPath(jobKeptDir).toFile().mkdirs();
            // Checked after mkdirs, so a folder that did not exist yet can pass; the mkdirs result
            // is not used, and this test alone decides.
            if (!Files.isWritable(FileSystems.getDefault().getPath(jobKeptDir))) {
                throw new ConfigException(
                    StudioBundle.msg("settings.page.studioMain.general.jobKeptDir.writable", jobKeptDir)
                );
            }
            s.generalSettings.jobPathDirector = jobKeptDir;
        }

        String pythonPath = _pythonPathChooser.getText();
        // A blank Python path keeps the previous value.
        if (StringUtil.isNotBlank(pythonPath)) {
            Path path = FileSystems.getDefault().getPath(pythonPath);
            // The path must be an executable file; a directory or a non-executable file is
            // rejected.
            if (Files.isDirectory(path) || !Files.isExecutable(path)) {
                throw new ConfigException(
                    StudioBundle.msg("settings.page.studioMain.general.pythonPath.error", pythonPath)
                );
            }
            s.generalSettings.setPythonPath(pythonPath);
        }
    }
}
