/*
 * Builds the run configuration's editing panel and exposes its fields as
 * PythonRunConfigurationParams, so copyParams can move values in and out. From top to bottom the
 * panel holds a script row, a script-parameters row, a table and column chooser, a 10-pixel gap
 * and the common Python options form. Table, column, partition and record-limit values live in the
 * chooser panel and are reached through delegating getters and setters. Picking a script also sets
 * the working directory in the common options and writes the main class name straight into the
 * configuration.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.development.ProjectTableColumnChoosePanel;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.ServiceProject;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.RawCommandLineEditor;
import com.jetbrains.python.debugger.PyDebuggerOptionsProvider;
import com.jetbrains.python.run.AbstractPyCommonOptionsForm;
import com.jetbrains.python.run.AbstractPythonRunConfigurationParams;
import com.jetbrains.python.run.PyCommonOptionsFormFactory;
import com.jetbrains.python.run.PythonRunConfigurationParams;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public class OdpsPythonConfigurationForm implements PythonRunConfigurationParams {
    private JPanel myRootPanel = new JPanel();
    private TextFieldWithBrowseButton myScriptTextField = new TextFieldWithBrowseButton();
    private RawCommandLineEditor myScriptParametersTextField = new RawCommandLineEditor();
    /**
     * Holds the project, table, columns, partition and record limit; its label width is reused so
     * the script rows line up with it.
     */
    private ProjectTableColumnChoosePanel metaPanel;
    /**
     * Supplies the interpreter, working directory and other shared options; getBaseParams hands it
     * out as the base parameters.
     */
    private final AbstractPyCommonOptionsForm myCommonOptionsForm;
    private final Project myProject;

    public OdpsPythonConfigurationForm(final OdpsPythonRunConfiguration configuration) {
        myProject = configuration.getProject();
        myRootPanel.setLayout(new BoxLayout(myRootPanel, BoxLayout.Y_AXIS));

        ProjectExplorer projectExplorer = ConfigUtil.getProjectExplorer(myProject);
        metaPanel = new ProjectTableColumnChoosePanel(projectExplorer, true,
            configuration.getWarehouseDir());

        JPanel scriptLine = new JPanel();
        scriptLine.setLayout(new BoxLayout(scriptLine, BoxLayout.X_AXIS));
        JLabel scriptLabel = new JLabel(StudioBundle.msg("python.script.label"));
        scriptLabel.setPreferredSize(metaPanel.getLabelPreferredSize());
        scriptLine.add(scriptLabel);
        scriptLine.add(myScriptTextField);
        myRootPanel.add(scriptLine);

        JPanel scriptParameterLine = new JPanel();
        scriptParameterLine.setLayout(new BoxLayout(scriptParameterLine, BoxLayout.X_AXIS));
        JLabel parameterLabel = new JLabel(StudioBundle.msg("python.script.parameter"));
        parameterLabel.setPreferredSize(metaPanel.getLabelPreferredSize());
        scriptParameterLine.add(parameterLabel);
        scriptParameterLine.add(myScriptParametersTextField);
        myRootPanel.add(scriptParameterLine);

        myRootPanel.add(metaPanel);
        myRootPanel.add(Box.createVerticalStrut(10));

        myCommonOptionsForm = PyCommonOptionsFormFactory.getInstance().createForm(configuration.getCommonOptionsFormData());
        myRootPanel.add(myCommonOptionsForm.getMainPanel());

        // Only single files can be chosen. The filter still shows directories for navigation, and
        // shows files with no extension as well as .py files.
        FileChooserDescriptor chooserDescriptor = new FileChooserDescriptor(true, false, false, false, false, false) {
            public boolean isFileVisible(final VirtualFile file, boolean showHiddenFiles) {
                return file.isDirectory() || file.getExtension() == null ||
                    Comparing.equal(file.getExtension(), "py");
            }
        };
        // The chosen path replaces the whole text of the script field.
        ComponentWithBrowseButton.BrowseFolderActionListener<JTextField> listener =
            new ComponentWithBrowseButton.BrowseFolderActionListener<JTextField>(StudioBundle.msg("python.script.select"),
                "", (ComponentWithBrowseButton)myScriptTextField, myProject, chooserDescriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT) {

                @Override
                protected void onFileChosen(@NotNull VirtualFile chosenFile) {
                    super.onFileChosen(chosenFile);
                    myCommonOptionsForm.setWorkingDirectory(chosenFile.getParent().getPath());
                    PsiFile psiFile = PsiManager.getInstance(myProject).findFile(chosenFile);
                    configuration.setMainClassName(OdpsDevUtil.getPythonUdfMainClass(psiFile));
                }
            };
        myScriptTextField.addActionListener(listener);
    }

    public JComponent getPanel() {
        return myRootPanel;
    }

    public AbstractPythonRunConfigurationParams getBaseParams() {
        return myCommonOptionsForm;
    }

    public String getScriptName() {
        // Stored with forward slashes and surrounding spaces removed, so " C:\a\b.py " becomes
        // "C:/a/b.py"; setScriptName converts back for display and shows an empty field for null.
        return FileUtil.toSystemIndependentName(myScriptTextField.getText().trim());
    }

    public void setScriptName(final String scriptName) {
        myScriptTextField.setText(scriptName == null ? "" : FileUtil.toSystemDependentName(scriptName));
    }

    public String getScriptParameters() {
        return myScriptParametersTextField.getText().trim();
    }

    @Override
    public void setScriptParameters(final String scriptParameters) {
        // Stored as given; getScriptParameters trims the text when it is read back.
        myScriptParametersTextField.setText(scriptParameters);
    }

    public ServiceProject getOdpsProject() {
        return metaPanel.getOdpsProject();
    }

    public void setOdpsProject(ServiceProject serviceProject) {
        metaPanel.setOdpsProject(serviceProject);
    }

    public String getTable() {
        return metaPanel.getTable();
    }

    public void setTable(String tableName, String columns, String partition) {
        metaPanel.setTable(tableName, columns, partition);
    }

    public String getPartition() {
        return metaPanel.getPartition();
    }

    public String getColumns() {
        return metaPanel.getColumns();
    }

    public String getRecordLimit() {
        return metaPanel.getRecordLimit();
    }

    public void setRecordLimit(String recordLimit) {
        metaPanel.setRecordLimit(recordLimit);
    }

    /**
     * Always true, because setShowCommandLineAfterwards ignores its argument.
     */
    public boolean showCommandLineAfterwards() {
        return true;
    }

    public void setShowCommandLineAfterwards(boolean showCommandLineAfterwards) {

    }

    /**
     * Not stored in the form: it is read live from the project's debugger setting for attaching to
     * subprocesses, and setMultiprocessMode ignores its argument.
     */
    public boolean isMultiprocessMode() {
        PyDebuggerOptionsProvider provider = PyDebuggerOptionsProvider.getInstance(myProject);
        return provider.isAttachToSubprocess();
    }

    public void setMultiprocessMode(boolean multiprocess) {

    }

    public boolean emulateTerminal() {
        // Terminal emulation is always off, because setEmulateTerminal ignores its argument.
        return false;
    }

    public void setEmulateTerminal(boolean emulate) {

    }
}
