/*
 * Runs a Python UDF script locally against ODPS table input by extending the standard Python run
 * configuration with a main class, endpoint, project, table, columns, partition and record limit.
 * The IDE saves and restores these fields through readExternal and writeExternal and edits them in
 * OdpsPythonConfigurationEditor. When a run starts, getState validates through checkConfiguration,
 * offers the Edit Configurations dialog once if validation fails, and only then builds an
 * OdpsPythonCommandLineState. Validation checks the table against the registered remote project
 * when one matches the endpoint and project name, and otherwise against the local warehouse under
 * the IDE project's base path.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.local.common.WareHouse;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.google.common.primitives.Longs;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.impl.EditConfigurationsDialog;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.components.PathMacroManager;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.WriteExternalException;
import com.jetbrains.python.run.AbstractPythonRunConfiguration;
import com.jetbrains.python.run.PythonRunConfiguration;
import com.jetbrains.python.run.PythonRunConfigurationParams;

import java.io.File;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class OdpsPythonRunConfiguration extends PythonRunConfiguration {
    /**
     * These keys name the XML fields used by both writeExternal and readExternal; changing one
     * makes saved configurations lose that value.
     */
    private static final String MAIN_CLASS = "MAIN_CLASS";
    private static final String PROJECT_NAME = "PROJECT_NAME";
    private static final String ENDPOINT = "ENDPOINT";
    private static final String TABLE_NAME = "TABLE_NAME";
    private static final String TABLE_COLUMNS = "TABLE_COLUMNS";
    private static final String TABLE_PARTITION = "TABLE_PARTITION";
    private static final String RECORD_LIMIT = "RECORD_LIMIT";

    /**
     * The IDE project is kept to build the warehouse path and to open the Edit Configurations
     * dialog.
     */
    private final Project project;

    private String mainClassName;
    private String odpsEndpoint;
    private String odpsProjectName;
    private String tableName;
    private String tableColumns;
    private String tablePartition;
    /**
     * Kept as text so any user input can be stored; checkConfiguration requires it to parse as a
     * non-negative long, and readExternal keeps this default when the saved value is blank.
     */
    private String recordLimit = "100";

    public OdpsPythonRunConfiguration(Project project, ConfigurationFactory factory) {
        super(project, factory);
        this.project = project;
    }

    @Override
    protected SettingsEditor<? extends RunConfiguration> createConfigurationEditor() {
        return new OdpsPythonConfigurationEditor(this);
    }

    @Override
    public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
        // A null state is returned when validation still fails or the dialog is cancelled; usage
        // is recorded only for runs that proceed.
        if (makeConfigurationValid()) {
            ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.UDF_RUN_PYTHON_UDF);
            return new OdpsPythonCommandLineState(this, environment);
        }
        return null;
    }

    /**
     * Checks run in a fixed order and the first failure throws: script file exists, main class,
     * project name, record limit, table name, then table details. For the limit, "abc" parses to
     * null and "-1" is negative, so both fail, while "0" passes.
     */
    @Override
    public void checkConfiguration() throws RuntimeConfigurationException {
        super.checkConfiguration();

        if (!new File(getScriptName()).exists()) {
            throw new RuntimeConfigurationException(StudioBundle.msg("python.script.fileNotExist"));
        }
        if (StringUtil.isBlank(mainClassName)) {
            throw new RuntimeConfigurationException(StudioBundle.msg("function.validate.mainClass"));
        }
        if (StringUtil.isBlank(odpsProjectName)) {
            throw new RuntimeConfigurationException(StudioBundle.msg("function.validate.odpsProject"));
        }

        Long recordLimit = Longs.tryParse(this.recordLimit);
        if (recordLimit == null || recordLimit < 0) {
            throw new RuntimeConfigurationException(StudioBundle.msg("table.validate.recordLimit"));
        }

        if (StringUtil.isBlank(tableName)) {
            throw new RuntimeConfigurationException(StudioBundle.msg("table.validate.name"));
        }

        // The lookup uses the endpoint as stored, which may be blank when only a project name was
        // chosen.
        StudioOdpsProject studioProject = StudioManager.getInstance().getStudioOdpsProjects().get(odpsEndpoint, odpsProjectName);
        if (studioProject != null) {
            // A blank endpoint is filled from the matched project, so validation changes this
            // configuration and a later writeExternal saves the filled value.
            if (StringUtil.isBlank(odpsEndpoint)) {
                odpsEndpoint = studioProject.getServiceProject().getEndpoint();
            }
            // Table name, columns and partition are checked against the matched project's
            // metadata.
            OdpsDevUtil.checkRunConfiguration(studioProject, tableName, tableColumns, tablePartition);
            if (studioProject.getProjectAccess() != null &&
                    StringUtil.isNotBlank(studioProject.getProjectAccess().getProxyEndPoint())) {
                // with a proxy endpoint the table data must already be in the local warehouse
                String errorMsg = OdpsDevUtil.checkLocalWarehousePrepared(
                        getWarehouseDir(), odpsProjectName, tableName, tablePartition);
                // A non-null message means the local warehouse lacks the needed data and becomes
                // the validation error.
                if (errorMsg != null) {
                    throw new RuntimeConfigurationException(errorMsg);
                }
            }
        } else {
            // no known project: validate against the local warehouse
            WareHouse warehouse = WareHouse.getInstance(getWarehouseDir());
            // The warehouse is looked up at the same path that getWarehouseDir gives the
            // proxy-endpoint check above.
            OdpsDevUtil.checkWarehouseRunConfiguration(warehouse, odpsProjectName, tableName, tableColumns, tablePartition);
        }
    }

    /**
     * If the configuration is invalid the user may edit it; the check is repeated only when the
     * dialog closes with OK, and cancelling returns false.
     */
    private boolean makeConfigurationValid() {
        if (!isConfigurationValid()) {
            EditConfigurationsDialog dialog = new EditConfigurationsDialog(project) {};
            if (dialog.showAndGet()) {
                return isConfigurationValid();
            }
            return false;
        }
        return true;
    }

    /**
     * Turns checkConfiguration into a boolean and drops the failure message, which the Edit
     * Configurations dialog can show itself.
     */
    private boolean isConfigurationValid() {
        boolean isValid = true;
        try {
            checkConfiguration();
        } catch (RuntimeConfigurationException ignore) {
            isValid = false;
        }
        return isValid;
    }

    @Override
    public void readExternal(Element element) {
        // Path macros are expanded before the superclass reads the element, so stored paths such
        // as the script name are resolved first.
        PathMacroManager.getInstance(getProject()).expandPaths(element);
        super.readExternal(element);
        mainClassName = JDOMExternalizerUtil.readField(element, MAIN_CLASS);
        odpsEndpoint = JDOMExternalizerUtil.readField(element, ENDPOINT);
        odpsProjectName = JDOMExternalizerUtil.readField(element, PROJECT_NAME);
        tableName = JDOMExternalizerUtil.readField(element, TABLE_NAME);
        tableColumns = JDOMExternalizerUtil.readField(element, TABLE_COLUMNS);
        tablePartition = JDOMExternalizerUtil.readField(element, TABLE_PARTITION);
        // A missing or blank saved limit leaves the current value, "100" for a new configuration.
        String limit = JDOMExternalizerUtil.readField(element, RECORD_LIMIT);
        if (StringUtil.isNotBlank(limit)) {
            recordLimit = limit;
        }
    }

    @Override
    public void writeExternal(Element element) throws WriteExternalException {
        super.writeExternal(element);
        // The endpoint is written only when set; the other fields are written as they are.
        if (odpsEndpoint != null) {
            JDOMExternalizerUtil.writeField(element, ENDPOINT, odpsEndpoint);
        }
        JDOMExternalizerUtil.writeField(element, PROJECT_NAME, odpsProjectName);
        JDOMExternalizerUtil.writeField(element, TABLE_NAME, tableName);
        JDOMExternalizerUtil.writeField(element, TABLE_COLUMNS, tableColumns);
        JDOMExternalizerUtil.writeField(element, TABLE_PARTITION, tablePartition);
        JDOMExternalizerUtil.writeField(element, MAIN_CLASS, mainClassName);
        JDOMExternalizerUtil.writeField(element, RECORD_LIMIT, recordLimit);
    }

    /**
     * Copies only the base Python settings, script name, script parameters and show-command-line
     * flag; the ODPS fields of this class are not part of these params and are not copied.
     */
    public static void copyParams(PythonRunConfigurationParams source, PythonRunConfigurationParams target) {
        AbstractPythonRunConfiguration.copyParams(source.getBaseParams(), target.getBaseParams());
        target.setScriptName(source.getScriptName());
        target.setScriptParameters(source.getScriptParameters());
        target.setShowCommandLineAfterwards(source.showCommandLineAfterwards());
    }

    public String getMainClassName() {
        return mainClassName;
    }

    public void setMainClassName(String mainClassName) {
        this.mainClassName = mainClassName;
    }

    public String getOdpsEndpoint() {
        return odpsEndpoint;
    }

    public void setOdpsEndpoint(String odpsEndpoint) {
        this.odpsEndpoint = odpsEndpoint;
    }

    public String getOdpsProjectName() {
        return odpsProjectName;
    }

    public void setOdpsProjectName(String odpsProjectName) {
        this.odpsProjectName = odpsProjectName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableColumns() {
        return tableColumns;
    }

    public void setTableColumns(String tableColumns) {
        this.tableColumns = tableColumns;
    }

    public String getTablePartition() {
        return tablePartition;
    }

    public void setTablePartition(String tablePartition) {
        this.tablePartition = tablePartition;
    }

    public String getRecordLimit() {
        return recordLimit;
    }

    public void setRecordLimit(String recordLimit) {
        this.recordLimit = recordLimit;
    }

    /**
     * Derived from the IDE project's base path, for example "/work/proj" gives
     * "/work/proj/warehouse" with a "/" separator.
     */
    public String getWarehouseDir() {
        return this.project.getBasePath() + File.separator + "warehouse";
    }
}
