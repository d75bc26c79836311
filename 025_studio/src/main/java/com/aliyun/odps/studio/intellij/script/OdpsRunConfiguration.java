/*
 * Holds the settings of one ODPS SQL script run configuration in a StudioCompileCommand and
 * connects them to the IDE run framework. The IDE persists them through writeExternal and
 * readExternal. Target file, output directory and job name each map to a single child element.
 * Each property or macro entry maps to a repeated element with name and value attributes.
 * checkConfiguration validates the stored command before a run, and getState hands this
 * configuration to OdpsRunProfileState, which reads the same parameters object when it executes.
 */
package com.aliyun.odps.studio.intellij.script;

import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.aliyun.odps.studio.job.submit.StudioCompileCommand;
import com.aliyun.odps.studio.job.submit.StudioJob;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;

import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OdpsRunConfiguration extends RunConfigurationBase implements Cloneable {

    /**
     * Element names for the persisted XML; readExternal looks up exactly the names writeExternal
     * writes, so renaming one side alone loses that value on reload.
     */
    private static final String TARGET_FILE = "odps_target_file";
    private static final String OUTPUT_DIR = "odps_output_dir";
    private static final String PARAMETER = "odps_parameter";
    private static final String MACRO = "odps_macro";
    private static final String JOB_NAME = "job_name";

    /**
     * One mutable command object reached by the settings form through getParameters, by the
     * persistence methods and by the run state. It starts empty until readExternal or the form
     * fills it.
     */
    private StudioCompileCommand parameters = new StudioCompileCommand();

    public OdpsRunConfiguration(Project project, ConfigurationFactory factory, String name) {
        super(project, factory, name);
    }

    @NotNull
    @Override
    public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
        // A new form is built on each call; the form moves values in and out of getParameters()
        // through resetEditorFrom and applyEditorTo.
        return new OdpsRunConfigurationForm(getProject());
    }

    @Override
    public void checkConfiguration() throws RuntimeConfigurationException {
        // A run needs a script file that exists at the stored path; otherwise the configuration is
        // reported invalid before anything executes.
        if (!new File(parameters.getTargetFile()).exists()) {
            throw new RuntimeConfigurationException(StudioBundle.msg("odps.sql.run.error.scriptNotSet"));
        }
        String jobName = parameters.getJobName();
        // A blank job name is accepted; only a non-blank one has to pass StudioJob's name rule.
        if (StringUtil.isNotBlank(jobName) && !StudioJob.isJobNameValid(jobName)) {
            throw new RuntimeConfigurationException(StudioBundle.msg("odps.sql.runConfiguration.jobName.validate"));
        }
    }

    @Nullable
    @Override
    public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
        // The state keeps a reference to this configuration and reads its parameters only when
        // execute runs.
        return new OdpsRunProfileState(environment, this);
    }

    @Override
    public void readExternal(Element element) throws InvalidDataException {
        // The base class reads its own data first. A missing child element leaves the current
        // value in parameters unchanged.
        super.readExternal(element);
        Element child = element.getChild(TARGET_FILE);
        if (child != null) {
            parameters.setTargetFile(child.getText());
        }

        child = element.getChild(OUTPUT_DIR);
        if (child != null) {
            parameters.setOutputBase(child.getText());
        }

        child = element.getChild(JOB_NAME);
        if (child != null) {
            parameters.setJobName(child.getText());
        }

        // Each repeated element becomes one entry, and a later element with the same name
        // overwrites an earlier one. The rebuilt Properties replaces the previous set instead of
        // merging with it.
        List<Element> children = element.getChildren(PARAMETER);
        Properties par = new Properties();
        for (Element ele : children) {
            par.put(ele.getAttributeValue("name"), ele.getAttributeValue("value"));
        }
        parameters.setProperties(par);

        children = element.getChildren(MACRO);
        Properties macros = new Properties();
        for (Element ele : children) {
            macros.put(ele.getAttributeValue("name"), ele.getAttributeValue("value"));
        }
        parameters.setMacros(macros);
    }

    @Override
    public void writeExternal(Element element) throws WriteExternalException {
        super.writeExternal(element);

        // The three scalar fields are written every time, matching the single-child lookups in
        // readExternal.
        addChild(element, TARGET_FILE, parameters.getTargetFile());
        addChild(element, OUTPUT_DIR, parameters.getOutputBase());
        addChild(element, JOB_NAME, parameters.getJobName());

        // Each key becomes its own element; for example key a with value 1 is written as a
        // PARAMETER element with name a and value 1. A null Properties writes nothing.
        if (parameters.getProperties() != null) {
            for (Object pro : parameters.getProperties().keySet()) {
                Element ele = new Element(PARAMETER);
                ele.setAttribute("name", pro.toString());
                ele.setAttribute("value", parameters.getProperties().get(pro).toString());
                element.addContent(ele);
            }
        }

        if (parameters.getMacros() != null) {
            for (Object pro : parameters.getMacros().keySet()) {
                Element ele = new Element(MACRO);
                ele.setAttribute("name", pro.toString());
                ele.setAttribute("value", parameters.getMacros().get(pro).toString());
                element.addContent(ele);
            }
        }
    }

    private void addChild(Element element, String childName, String childText) {
        Element ele = new Element(childName);
        ele.setText(childText);
        element.addContent(ele);
    }

    public StudioCompileCommand getParameters() {
        return parameters;
    }

    public void setParameters(StudioCompileCommand parameters) {
        this.parameters = parameters;
    }

    @Override
    public OdpsRunConfiguration clone() {
        // The copy gets its own clone of the command instead of sharing the same reference, so
        // editing a copy's parameters object does not touch this one.
        OdpsRunConfiguration copy = (OdpsRunConfiguration) super.clone();
        try {
            copy.parameters = parameters.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        return copy;
    }

    @Override
    public Icon getIcon() {
        return Icons.ODPS13;
    }
}
