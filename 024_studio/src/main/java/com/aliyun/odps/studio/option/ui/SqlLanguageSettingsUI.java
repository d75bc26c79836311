/*
 * Builds the settings page for SQL editing and script submission, and copies values between its
 * controls and a StudioSettings object. createUI creates every checkbox and combo box and stores
 * it in a field. resetPanelFrom loads settings into those controls, and applyPanelTo writes the
 * controls back, one field for one field. createUI must run before either method, because until
 * then the fields are null and both methods would throw NullPointerException. Each call to
 * createUI replaces the stored controls, so later reset and apply calls act on the most recently
 * built page.
 */
package com.aliyun.odps.studio.option.ui;

import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.aliyun.odps.studio.option.ScriptSubmitSettings;
import com.aliyun.odps.studio.option.StudioSettings;

import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SqlLanguageSettingsUI implements SettingsUI {

    /**
     * Passed to spaces() between each label and its combo box in the compiler section, so the
     * three compiler rows share the same gap.
     */
    private static final int LABEL_CONTROL_SPACE = 10;

    private JCheckBox _enableSyntaxColoringCheckbox;

    private JCheckBox _enableCodeCompletionCheckbox;
    private JCheckBox _spaceInvokeCodeCompletionCheckbox;

    private JCheckBox _enableCodeFormattingCheckbox;

    private JCheckBox _enableShowJobDetailCheckbox;
    private JCheckBox _enableRecordSqlHistoryCheckbox;
    private JCheckBox _enableSqlCostConfirmCheckbox;
    private JCheckBox _pinExecutionResultTabCheckbox;
    /**
     * Each combo box holds enum constants directly, so the selected item is the enum value itself
     * and can be cast back in applyPanelTo without any lookup.
     */
    private JComboBox<ScriptSubmitSettings.JobNameMode> _jobNameModeCombo;

    private JComboBox<CompilerSettings.SubmitMode> _submitModeCombo;
    private JComboBox<CompilerSettings.TypeSystem> _typeSystemCombo;
    private JComboBox<CompilerSettings.MajorVersion> _majorVersionCombo;

    @Override
    public JComponent createUI() {
        StudioUI ui = StudioUIManager.getInstance().getUI();

        StudioUI.SettingsPanel mainPanel = ui.createSettingsPanel();
        StudioUI.SectionPanel syntaxColoringPanel = ui.createSettingsSectionPanel(StudioBundle.msg("settings.page.studioOdpsQL.colorAnnotator.sectionTitle"));
        _enableSyntaxColoringCheckbox = new JCheckBox(StudioBundle.msg("settings.page.studioOdpsQL.colorAnnotator.enableSyntaxColor"));
        syntaxColoringPanel.newLine().uiControl(_enableSyntaxColoringCheckbox);

        StudioUI.SectionPanel codeCompletionPanel = ui.createSettingsSectionPanel(StudioBundle.msg("settings.page.studioOdpsQL.codeCompletion.sectionTitle"));
        _enableCodeCompletionCheckbox = new JCheckBox(StudioBundle.msg("settings.page.studioOdpsQL.codeCompletion.enableCheckbox"));
        codeCompletionPanel.newLine().uiControl(_enableCodeCompletionCheckbox);

        _spaceInvokeCodeCompletionCheckbox = new JCheckBox(StudioBundle.msg("settings.page.studioCodeCompletion.spaceInvoke.text"));
        // Unlike the other checkboxes, this one is added with add() rather than through
        // newLine().uiControl().
        codeCompletionPanel.add(_spaceInvokeCodeCompletionCheckbox);

        StudioUI.SectionPanel formattingPanel = ui.createSettingsSectionPanel(StudioBundle.msg("settings.page.studioOdpsQL.codeFormatting.sectionTitle"));
        _enableCodeFormattingCheckbox = new JCheckBox(StudioBundle.msg("settings.page.studioOdpsQL.codeFormatting.enableCheckbox"));
        formattingPanel.newLine().uiControl(_enableCodeFormattingCheckbox);

        StudioUI.SectionPanel submitPanel = ui.createSettingsSectionPanel(StudioBundle.msg("settings.page.studioOdpsQL.scriptSubmit.sectionTitle"));
        _enableShowJobDetailCheckbox = new JCheckBox(StudioBundle.msg("settings.page.studioOdpsQL.scriptSubmit.showJobDetail"));
        submitPanel.newLine().uiControl(_enableShowJobDetailCheckbox);

        _enableRecordSqlHistoryCheckbox = new JCheckBox(StudioBundle.msg("settings.page.studioOdpsQL.scriptSubmit.recordSqlHistory"));
        submitPanel.newLine().uiControl(_enableRecordSqlHistoryCheckbox);

        _enableSqlCostConfirmCheckbox = new JCheckBox(StudioBundle.msg("settings.page.studioOdpsQL.scriptSubmit.sqlCostConfirm"));
        submitPanel.newLine().uiControl(_enableSqlCostConfirmCheckbox);

        _pinExecutionResultTabCheckbox = new JCheckBox(StudioBundle.msg("settings.page.studioOdpsQL.scriptSubmit.pinExecutionResultTab"));
        submitPanel.newLine().uiControl(_pinExecutionResultTabCheckbox);

        _jobNameModeCombo = new JComboBox<>(ScriptSubmitSettings.JobNameMode.values());
        // The label and combo box share a left-aligned FlowLayout panel, so the whole pair is
        // placed as a single control in the submit section.
        JPanel jobNamePanel = new JPanel();
        jobNamePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        jobNamePanel.add(new JLabel(StudioBundle.msg("settings.page.studioOdpsQL.scriptSubmit.jobName")));
        jobNamePanel.add(_jobNameModeCombo);
        submitPanel.newLine().uiControl(jobNamePanel);

        StudioUI.SectionPanel compilerPanel = ui.createSettingsSectionPanel(StudioBundle.msg("settings.page.studioOdpsQL.submitting.sectionTitle"));
        _submitModeCombo = new JComboBox<>(CompilerSettings.SubmitMode.values());
        _typeSystemCombo = new JComboBox<>(CompilerSettings.TypeSystem.values());
        // Only two major versions are offered instead of values(). If a stored majorVersion is
        // another constant, setSelectedItem on this non-editable combo finds no match and leaves
        // the previous selection, initially DEFAULT. applyPanelTo then writes that previous
        // selection back.
        _majorVersionCombo = new JComboBox<>(new CompilerSettings.MajorVersion[]{
                CompilerSettings.MajorVersion.DEFAULT,
                CompilerSettings.MajorVersion.FLIGHTING
        });

        // Each row is built in the same sequence: newLine, label, LABEL_CONTROL_SPACE spaces, then
        // the combo box. The result is three label-control rows.
        compilerPanel
                .newLine().label(StudioBundle.msg("settings.page.studioOdpsQL.compiler.submitMode.label")).spaces(LABEL_CONTROL_SPACE).uiControl(_submitModeCombo)
                .newLine().label(StudioBundle.msg("settings.page.studioOdpsQL.compiler.typeSystem.label")).spaces(LABEL_CONTROL_SPACE).uiControl(_typeSystemCombo)
                .newLine().label(StudioBundle.msg("settings.page.studioOdpsQL.compiler.majorVersion.label")).spaces(LABEL_CONTROL_SPACE).uiControl(_majorVersionCombo)
        ;

        mainPanel.add(syntaxColoringPanel);
        mainPanel.add(codeCompletionPanel);
        mainPanel.add(formattingPanel);
        mainPanel.add(submitPanel);
        mainPanel.add(compilerPanel);

        return mainPanel.getComponent();
    }

    @Override
    public void resetPanelFrom(StudioSettings s) {
        _enableSyntaxColoringCheckbox.setSelected(s.syntaxColorSettings.enableSyntaxColoring);
        _enableCodeCompletionCheckbox.setSelected(s.codeCompletionSettings.enableCodeCompletion);
        _spaceInvokeCodeCompletionCheckbox.setSelected(s.codeCompletionSettings.spaceInvokeCodeCompletion);
        _enableCodeFormattingCheckbox.setSelected(s.codeFormattingSettings.enableCodeFormatting);
        _enableShowJobDetailCheckbox.setSelected(s.scriptSubmitSettings.showJobDetail);
        _enableRecordSqlHistoryCheckbox.setSelected(s.scriptSubmitSettings.recordSqlHistory);
        _enableSqlCostConfirmCheckbox.setSelected(s.scriptSubmitSettings.sqlCostConfirm);
        _pinExecutionResultTabCheckbox.setSelected(s.scriptSubmitSettings.pinExecutionResultTab);
        _jobNameModeCombo.setSelectedItem(s.scriptSubmitSettings.jobNameMode);

        _submitModeCombo.setSelectedItem(s.compilerSettings.submitMode);
        _typeSystemCombo.setSelectedItem(s.compilerSettings.typeSystem);
        _majorVersionCombo.setSelectedItem(s.compilerSettings.majorVersion);
    }

    @Override
    public void applyPanelTo(StudioSettings s) {
        s.syntaxColorSettings.enableSyntaxColoring = _enableSyntaxColoringCheckbox.isSelected();
        s.codeCompletionSettings.enableCodeCompletion = _enableCodeCompletionCheckbox.isSelected();
        s.codeCompletionSettings.spaceInvokeCodeCompletion = _spaceInvokeCodeCompletionCheckbox.isSelected();
        s.codeFormattingSettings.enableCodeFormatting = _enableCodeFormattingCheckbox.isSelected();
        s.scriptSubmitSettings.showJobDetail = _enableShowJobDetailCheckbox.isSelected();
        s.scriptSubmitSettings.recordSqlHistory = _enableRecordSqlHistoryCheckbox.isSelected();
        s.scriptSubmitSettings.sqlCostConfirm = _enableSqlCostConfirmCheckbox.isSelected();
        s.scriptSubmitSettings.pinExecutionResultTab = _pinExecutionResultTabCheckbox.isSelected();
        s.scriptSubmitSettings.jobNameMode = (ScriptSubmitSettings.JobNameMode) _jobNameModeCombo.getSelectedItem();

        s.compilerSettings.submitMode = (CompilerSettings.SubmitMode) _submitModeCombo.getSelectedItem();
        s.compilerSettings.typeSystem = (CompilerSettings.TypeSystem) _typeSystemCombo.getSelectedItem();
        s.compilerSettings.majorVersion = (CompilerSettings.MajorVersion) _majorVersionCombo.getSelectedItem();
    }

}
