/*
 * Defines a run configuration that starts user Java code against a table, either through a local
 * UDF runner main class or by running the user's own main class in local runner mode. Settings are
 * kept in plain string fields, saved and restored as child XML elements, and edited through a form
 * that receives the project explorer and the warehouse directory. Before a run, getState validates
 * through checkConfiguration and can reopen the settings dialog. It then checks that either a
 * connected server project or a local warehouse copy can serve the data. Finally it builds
 * JavaParameters from the base application settings plus endpoint, credentials and warehouse path.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.local.common.WareHouse;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.development.WarehouseUtil;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.ServiceProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.google.common.primitives.Longs;
import com.intellij.execution.ExecutionBundle;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.JavaRunConfigurationExtensionManager;
import com.intellij.execution.application.ApplicationConfiguration;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.JavaRunConfigurationModule;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.impl.EditConfigurationsDialog;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.util.JavaParametersUtil;
import com.intellij.execution.util.ProgramParametersUtil;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;

import java.io.File;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class OdpsJavaRunConfiguration extends ApplicationConfiguration {

    /**
     * Kept for the settings dialog, the project explorer lookup and the base path, which is both
     * the working directory and the warehouse root.
     */
    private final Project project;

    // persist data item
    private String odpsJavaType;
    /**
     * May be blank; checkConfiguration fills it from a connected project's service endpoint when
     * one is found.
     */
    private String odpsEndpoint;
    private String odpsProjectName;
    private String tableName;
    private String tableColumns;
    private String tablePartition;
    /**
     * Kept as text so it persists unchanged; checkConfiguration only accepts a non-negative long,
     * and the text is passed verbatim to both runner modes.
     */
    private String recordLimit = "100";

    protected OdpsJavaRunConfiguration(
            String name,
            Project project,
            ConfigurationFactory factory) {
        super(name, project, factory);
        this.project = project;
    }

    @NotNull
    @Override
    public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
        ProjectExplorer projectExplorer = ConfigUtil.getProjectExplorer(project);
        // The form receives the same warehouse path that runs use, so the tables it offers come
        // from the directory the runner reads.
        return new OdpsJavaConfigurationForm(project, projectExplorer, getWarehouseDir());
    }

    @Override
    public RunProfileState getState(
            @NotNull Executor executor,
            @NotNull ExecutionEnvironment env) throws ExecutionException {
        // Usage is recorded and a state is built only after the configuration passes validation;
        // returning null at the end cancels the run.
        if (makeConfigurationValid()) {
            ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.UDF_RUN_JAVA_UDF);
            return new ApplicationConfiguration.JavaApplicationCommandLineState<OdpsJavaRunConfiguration>(
                    this,
                    env) {

                @Override
                protected JavaParameters createJavaParameters() throws ExecutionException {
                    String warehouseDir = getWarehouseDir();
                    // Connected projects are looked up by endpoint plus project name, and a null
                    // result means no connected project, so the code falls back to the local
                    // warehouse.
                    ServiceProject serviceProject = new ServiceProject(odpsEndpoint, odpsProjectName);
                    StudioOdpsProject odpsProject = StudioManager.getInstance().getStudioOdpsProjects().get(serviceProject);
                    // 检查warehouse是否准备好，无法运行时抛出异常
                    if (null == odpsProject) {
                        // 1. 无法连接服务器，直接检查本地warehouse
                        WareHouse wh = WareHouse.getInstance(warehouseDir);
                        if (!wh.getProjectDir(OdpsJavaRunConfiguration.this.odpsProjectName).exists()) {
                            throw new ExecutionException(StudioBundle.msg("java.run.invalidProject", OdpsJavaRunConfiguration.this.odpsProjectName));
                        }
                    } else if (null != odpsProject.getProjectAccess() && StringUtil.isNotBlank(odpsProject.getProjectAccess().getProxyEndPoint())) {
                        // 2. 已连接服务器且配置了代理地址时，检查本地warehouse
                        final String dataPrepared =
                                OdpsDevUtil.checkLocalWarehousePrepared(
                                        warehouseDir, OdpsJavaRunConfiguration.this.odpsProjectName,
                                        tableName, tablePartition);
                        if (dataPrepared != null) {
                            throw new ExecutionException(dataPrepared);
                        }
                    }
                    // The base class supplies the classpath, JRE and user VM and program options;
                    // the code below only adds to them or replaces the main class.
                    JavaParameters params = super.createJavaParameters();
                    // 未连接服务器时直接置为LOCAL_ODPS
                    String endPoint = odpsProject == null ? WarehouseUtil.LOCAL_ODPS : odpsProject.getProjectAccess().getEndPoint();
                    String accessId = odpsProject == null ? WarehouseUtil.LOCAL_ODPS : odpsProject.getProjectAccess().getAccessId();
                    String accessKey = odpsProject == null ? WarehouseUtil.LOCAL_ODPS : odpsProject.getProjectAccess().getAccessKey();
                    String tunnelEndpoint = odpsProject == null ? null : odpsProject.getProjectAccess().getTunnelEndPoint();

                    // UDF runs go through the local runner main class, with the user class passed
                    // as -c and the table input as -i. Every other type runs the user class
                    // directly, configured only through system properties.
                    if ("UDF".equals(odpsJavaType)) {
                        params.setMainClass("com.aliyun.odps.udf.local.Main");
                        String input = calcTableColumnPartition();
                        List<String> args = CollectionsUtil.newArrayList("-c", getRunClass(),
                                "-i", input, "-p", OdpsJavaRunConfiguration.this.odpsProjectName,
                                "--endpoint", endPoint,
                                "--access-id", accessId, "--access-key", accessKey,
                                "-w", warehouseDir,
                                "--record-limit", OdpsJavaRunConfiguration.this.recordLimit);
                        // The tunnel option is added as a flag and value pair only when present,
                        // so the runner never receives an empty value.
                        if (StringUtil.isNotBlank(tunnelEndpoint)) {
                            args.add("--tunnel-endpoint");
                            args.add(tunnelEndpoint);
                        }
                        params.getProgramParametersList().addAll(args);
                    } else {
                        params.setMainClass(getRunClass());
                        // Any type other than UDF is switched to local mode through system
                        // properties that the user's job reads at startup, including the warehouse
                        // directory and the download limit.
                        params.getVMParametersList().addProperty("odps.runner.mode", "local");
                        params.getVMParametersList().addProperty("odps.project.name", OdpsJavaRunConfiguration.this.odpsProjectName);
                        params.getVMParametersList().addProperty("odps.end.point", endPoint);
                        params.getVMParametersList().addProperty("odps.access.id", accessId);
                        params.getVMParametersList().addProperty("odps.access.key", accessKey);
                        params.getVMParametersList().addProperty("odps.runner.warehouseDir", warehouseDir);
                        params.getVMParametersList().addProperty("odps.mapred.local.record.download.limit", OdpsJavaRunConfiguration.this.recordLimit);
                        if (StringUtil.isNotBlank(tunnelEndpoint)) {
                            params.getVMParametersList().addProperty("odps.tunnel.end.point", tunnelEndpoint);
                        }
                    }

                    params.setWorkingDirectory(project.getBasePath());
                    return params;
                }
            };
        }
        return null;
    }

    @Override
    public void checkConfiguration() throws RuntimeConfigurationException {
        JavaParametersUtil.checkAlternativeJRE(this);
        final JavaRunConfigurationModule configurationModule = getConfigurationModule();
        configurationModule.checkModuleAndClassName(MAIN_CLASS_NAME,
                ExecutionBundle.message("no.main.class.specified.error.text"));
        ProgramParametersUtil
                .checkWorkingDirectoryExist(this, getProject(), configurationModule.getModule());

        JavaRunConfigurationExtensionManager.checkConfigurationIsValid(this);

        if (StringUtil.isBlank(odpsProjectName)) {
            throw new RuntimeConfigurationException(StudioBundle.msg("function.validate.odpsProject"));
        }

        // tryParse yields null for text such as "abc" or for values beyond the long range; "-1" is
        // also rejected, while "0" passes.
        Long limit = Longs.tryParse(recordLimit);
        if (null == limit || limit < 0) {
            throw new RuntimeConfigurationException(StudioBundle.msg("table.validate.recordLimit"));
        }

        // Only UDF runs need a table; other types are not checked against any table.
        if ("UDF".equals(odpsJavaType)) {
            if (StringUtil.isBlank(tableName)) {
                throw new RuntimeConfigurationException(StudioBundle.msg("table.validate.name"));
            }
            // This lookup can succeed even with a blank endpoint; the line below then writes the
            // endpoint into the persisted field, so validation can change saved state.
            StudioOdpsProject odpsProject = StudioManager.getInstance().getStudioOdpsProjects().get(odpsEndpoint, odpsProjectName);
            // 如果客户端已经连接，检查表权限合法性；warehouse模式下直接检测本地是否准备好
            if (null != odpsProject) {
                if (StringUtil.isBlank(odpsEndpoint)) {
                    odpsEndpoint = odpsProject.getServiceProject().getEndpoint();
                }
                OdpsDevUtil.checkRunConfiguration(odpsProject, tableName, tableColumns, tablePartition);
            } else {
                // With no connected project, the table, columns and partition are checked against
                // the local warehouse copy under the project base path.
                WareHouse warehouse = WareHouse.getInstance(getWarehouseDir());
                OdpsDevUtil.checkWarehouseRunConfiguration(warehouse, odpsProjectName, tableName, tableColumns, tablePartition);
            }
        }
    }

    /**
     * When validation fails, the Edit Configurations dialog opens. The result is true only if the
     * user confirms and the edited settings then pass; cancelling returns false.
     */
    private boolean makeConfigurationValid() {
        if (!isConfigurationValid()) {
            final EditConfigurationsDialog dialog = new EditConfigurationsDialog(project) {
            };
            if (dialog.showAndGet()) {
                return isConfigurationValid();
            }
            return false;
        }
        return true;
    }

    /**
     * Turns the exception-based check into a boolean and drops the message; only
     * RuntimeConfigurationException counts as invalid, so other exceptions propagate.
     */
    private boolean isConfigurationValid() {
        boolean isValid = true;
        try {
            checkConfiguration();
        } catch (RuntimeConfigurationException exception) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Builds the -i input spec for the UDF runner. Table t with columns a,b and no partition gives
     * "t.c(a,b)". With a partition, "p(...)" holding the partition text after removeQuota is
     * placed between the table name and the column list.
     */
    private String calcTableColumnPartition() {
        StringBuilder sb = new StringBuilder();
        sb.append(tableName);
        if (StringUtil.isNotBlank(tablePartition)) {
            sb.append(".p(");
            sb.append(OdpsDevUtil.removeQuota(tablePartition));
            sb.append(")");
        }
        sb.append(".c(");
        sb.append(tableColumns);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public void readExternal(Element element) throws InvalidDataException {
        super.readExternal(element);
        Element child = element.getChild("odpsJavaType");
        if (child != null) {
            odpsJavaType = child.getText();
        }
        child = element.getChild("odpsEndpoint");
        if (child != null) {
            odpsEndpoint = child.getText();
        }
        child = element.getChild("odpsProjectName");
        if (child != null) {
            odpsProjectName = child.getText();
        }
        child = element.getChild("tableName");
        if (child != null) {
            tableName = child.getText();
        }
        child = element.getChild("tableColumns");
        if (child != null) {
            tableColumns = child.getText();
        }
        child = element.getChild("tablePartition");
        if (child != null) {
            tablePartition = child.getText();
        }
        child = element.getChild("recordLimit");
        if (child != null) {
            recordLimit = child.getText();
        }

    }

    @Override
    public void writeExternal(Element element) throws WriteExternalException {
        super.writeExternal(element);
        addChild(element, "odpsJavaType", odpsJavaType);
        addChild(element, "odpsEndpoint", odpsEndpoint);
        addChild(element, "odpsProjectName", odpsProjectName);
        addChild(element, "tableName", tableName);
        addChild(element, "tableColumns", tableColumns);
        addChild(element, "tablePartition", tablePartition);
        addChild(element, "recordLimit", recordLimit);

    }

    private void addChild(Element element, String childName, String childText) {
        Element ele = new Element(childName);
        ele.setText(childText);
        element.addContent(ele);
    }

    public String getOdpsJavaType() {
        return odpsJavaType;
    }

    public void setOdpsJavaType(String odpsJavaType) {
        this.odpsJavaType = odpsJavaType;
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
     * For a base path of /home/u/proj this gives /home/u/proj/warehouse on Unix; the run state,
     * form and validation all use this path.
     */
    public String getWarehouseDir() {
        return project.getBasePath() + File.separator + "warehouse";
    }

}
