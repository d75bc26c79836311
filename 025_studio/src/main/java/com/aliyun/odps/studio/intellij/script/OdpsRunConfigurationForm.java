/*
 * Builds the Swing settings editor for the run configuration. It holds a script path chooser, an
 * output path chooser, a job name field, and two editable key/value lists for parameters and
 * macros. reset copies a StudioCompileCommand into these widgets and apply copies the widget
 * contents back into a command, so values move between the form and the configuration only through
 * these two methods. The whole panel is assembled once in the constructor, and createEditor
 * returns that same panel.
 */
package com.aliyun.odps.studio.intellij.script;

import com.aliyun.odps.studio.component.ui.LabelAndPathChooser;
import com.aliyun.odps.studio.component.ui.LabelAndValue;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQLFileType;
import com.aliyun.odps.studio.intellij.component.ui.IntelliJStudioUI;
import com.aliyun.odps.studio.job.submit.StudioCompileCommand;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.ToolbarDecorator;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class OdpsRunConfigurationForm extends SettingsEditor<OdpsRunConfiguration> {

    /**
     * Titles are resolved once from the message bundle when the class loads.
     */
    private static final String PARAMETER_TITLE = StudioBundle.msg("odps.sql.runConfiguration.parameter");
    private static final String MACRO_TITLE = StudioBundle.msg("odps.sql.runConfiguration.macro");

    /**
     * Used as the parent of the file chooser and as the fallback start directory; the chooser code
     * checks it for null.
     */
    private Project project;

    private LabelAndPathChooser targetScriptChooser = new LabelAndPathChooser(StudioBundle.msg("odps.sql.runConfiguration.script"), false, 40, BoxLayout.class);
    private LabelAndPathChooser outputPathChooser = new LabelAndPathChooser(StudioBundle.msg("odps.sql.runConfiguration.output"), true, 40, BoxLayout.class);
    private LabelAndValue jobNamePanel = new LabelAndValue(StudioBundle.msg("odps.sql.runConfiguration.jobName"), null, BoxLayout.class);
    private JPanel parameterPanel;
    private JPanel macroPanel;
    private JPanel mainPanel;

    /**
     * Each row is a two-element array holding the name at index 0 and the value at index 1, which
     * is how apply reads it.
     */
    private CollectionListModel<String[]> parameters;
    private CollectionListModel<String[]> macros;

    public OdpsRunConfigurationForm(Project project) {
        this.project = project;
        initPanel();
    }

    private void initPanel() {
        // The list panels must exist before they are added to mainPanel below, so these init calls
        // come first; otherwise null panels would be added.
        initTargetScript();
        initParameters();
        initMacros();

        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(targetScriptChooser.getComponent());
        mainPanel.add(outputPathChooser.getComponent());
        // job name
        mainPanel.add(jobNamePanel);
        // parameters
        JPanel paramTitle = new JPanel(new FlowLayout(FlowLayout.LEFT));
        paramTitle.add(new JLabel(PARAMETER_TITLE));
        mainPanel.add(paramTitle);
        mainPanel.add(parameterPanel);
        JPanel macroTitle = new JPanel(new FlowLayout(FlowLayout.LEFT));
        macroTitle.add(new JLabel(MACRO_TITLE));
        mainPanel.add(macroTitle);
        mainPanel.add(macroPanel);
    }

    private void initTargetScript() {
        targetScriptChooser.getPathButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser starts at the current path if it resolves to a file; otherwise it
                // starts at the project base directory.
                VirtualFile vf = null;
                if (!StringUtil.isEmpty(targetScriptChooser.getPathString())) {
                    try {
                        // The typed path is turned into a file URL. If the URL is malformed or
                        // nothing is found there, vf stays null and the fallback below applies.
                        vf = VfsUtil.findFileByURL(
                                new URL("file://" + targetScriptChooser.getPathString()));
                    } catch (MalformedURLException ignored) {
                    }
                }
                if (vf == null && project != null) {
                    vf = project.getBaseDir();
                }
                VirtualFile chosenFile
                        = FileChooser.chooseFile(
                        new FileChooserDescriptor(true, false, false, false, false, false)
                                .withFileFilter(new Condition<VirtualFile>() {
                                    @Override
                                    public boolean value(VirtualFile virtualFile) {
                                        return virtualFile.isDirectory()
                                                || virtualFile.getFileType() instanceof OdpsQLFileType;
                                    }
                                }), project, vf);
                // A cancelled dialog returns null and keeps the previous path.
                if (chosenFile != null) {
                    targetScriptChooser.setPathString(chosenFile.getPath());
                }
            }
        });
    }

    private void initParameters() {
        // Backed by an empty mutable list; the toolbar panel edits this model directly, so apply
        // sees whatever rows the user added.
        parameters = new CollectionListModel<>(new ArrayList<String[]>());
        ToolbarDecorator dec = IntelliJStudioUI.buildListAndToolbar("script parameter", parameters);
        parameterPanel = dec.createPanel();
    }

    private void initMacros() {
        macros = new CollectionListModel<>(new ArrayList<String[]>());
        ToolbarDecorator dec = IntelliJStudioUI.buildListAndToolbar("script macro", macros);
        macroPanel = dec.createPanel();
    }

    @Override
    public void resetEditorFrom(OdpsRunConfiguration s) {
        // Loads from the configuration's shared command object, the same one applyEditorTo writes
        // to.
        reset(s.getParameters());
    }

    public void reset(StudioCompileCommand s) {
        // Empty stored paths leave the chooser text as it is, so a blank value does not clear the
        // field.
        if (!StringUtil.isEmpty(s.getTargetFile())) {
            targetScriptChooser.setPathString(s.getTargetFile());
        }

        if (!StringUtil.isEmpty(s.getOutputBase())) {
            outputPathChooser.setPathString(s.getOutputBase());
        }

        // The job name is set even when empty, unlike the two paths above.
        jobNamePanel.setValue(s.getJobName());

        parameters.removeAll();
        macros.removeAll();
        if (s.getProperties() != null) {
            // The list models are cleared before entries are appended, so calling
            // reset more than once does not add the same rows again.
            s.getProperties().forEach((key, value) -> {
                // Properties iteration order is not defined, so rows may appear in a different
                // order than the entries were added.
                parameters.add(new String[]{key.toString(), value.toString()});
            });
        }

        if (s.getMacros() != null) {
            s.getMacros().forEach((key, value) -> {
                macros.add(new String[]{key.toString(), value.toString()});
            });
        }
    }

    @Override
    public void applyEditorTo(OdpsRunConfiguration s) throws ConfigurationException {
        apply(s.getParameters());
    }

    /**
     * Overwrites every field of the command. New Properties objects are built from the current
     * rows each time, so deleted rows disappear. Rows with the same name collapse to the last one;
     * for example rows (a,1) and (a,2) give a=2.
     */
    public void apply(StudioCompileCommand s) {
        s.setTargetFile(targetScriptChooser.getPathString());
        s.setOutputBase(outputPathChooser.getPathString());
        s.setJobName(jobNamePanel.getValue());

        Properties par = new Properties();
        for (String[] parPair : parameters.getItems()) {
            par.put(parPair[0], parPair[1]);
        }
        s.setProperties(par);

        Properties pro = new Properties();
        for (String[] macro : macros.getItems()) {
            pro.put(macro[0], macro[1]);
        }
        s.setMacros(pro);
    }

    @NotNull
    @Override
    public JComponent createEditor() {
        // Returns the panel built in the constructor; no new component is created per call.
        return mainPanel;
    }
}
