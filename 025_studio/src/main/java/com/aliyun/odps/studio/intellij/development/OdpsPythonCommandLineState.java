/*
 * Runs a Python script through the pyou launcher and streams a table's rows into the launched
 * process's standard input as CSV. buildCommandLineParameters builds the command in this order:
 * interpreter options, the pyou path, "-I sys.__stdin__", the configured main class name, then any
 * script parameters. doCreateProcess starts the process first and then starts a background task
 * that feeds it. That task points the local warehouse at the project, opens a TableInputSource and
 * writes each row as one CSV record, rewriting nulls and boolean false values on the way; on
 * failure it logs the error and destroys the process.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.account.Account;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.local.common.ColumnOrConstant;
import com.aliyun.odps.local.common.TableMeta;
import com.aliyun.odps.local.common.WareHouse;
import com.aliyun.odps.local.common.utils.DownloadUtils;
import com.aliyun.odps.local.common.utils.SchemaUtils;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.development.OdpsPythonUtil;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.udf.local.datasource.InputSource;
import com.aliyun.odps.udf.local.datasource.TableInputSource;
import com.csvreader.CsvWriter;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.ParamsGroup;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.SystemInfo;
import com.jetbrains.python.run.PythonCommandLineState;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OdpsPythonCommandLineState extends PythonCommandLineState {
    private final OdpsPythonRunConfiguration myConfig;

    public OdpsPythonCommandLineState(OdpsPythonRunConfiguration runConfiguration, ExecutionEnvironment env) {
        super(runConfiguration, env);
        myConfig = runConfiguration;
    }

    @Override
    protected ProcessHandler doCreateProcess(GeneralCommandLine commandLine) throws ExecutionException {
        // The process must exist before feeding starts, because rows are written to its input
        // stream; the feeding runs in the background, so this returns the handler without waiting
        // for the data.
        ProcessHandler processHandler = super.doCreateProcess(commandLine);
        feedDataToPythonProcess(processHandler);
        return processHandler;
    }

    protected void buildCommandLineParameters(GeneralCommandLine commandLine) {
        ParametersList parametersList = commandLine.getParametersList();
        // Interpreter options go in the "Exe Options" group, ahead of the script group, giving for
        // example: python -u pyou -I sys.__stdin__ MyUdf arg1.
        ParamsGroup exe_options = parametersList.getParamsGroup("Exe Options");
        assert exe_options != null;
        exe_options.addParametersString(myConfig.getInterpreterOptions());
        ParamsGroup script_parameters = parametersList.getParamsGroup("Script");
        // The script group starts with the pyou launcher rather than the user's script;
        // addParametersString splits the fixed text on whitespace into the two arguments "-I" and
        // "sys.__stdin__".
        script_parameters.addParameter(getPyouPath());
        script_parameters.addParametersString("-I sys.__stdin__");
        script_parameters.addParameter(myConfig.getMainClassName());
        String script_options_string = myConfig.getScriptParameters();
        if (script_options_string != null) {
            script_parameters.addParametersString(script_options_string);
        }
        if (StringUtil.isNotBlank(myConfig.getWorkingDirectory())) {
            commandLine.setWorkDirectory(myConfig.getWorkingDirectory());
        }
    }

    /**
     * Looks for pyou in the directory that holds the SDK home path, so /opt/py/bin/python gives
     * /opt/py/bin/pyou. On Windows, if that file is absent, C:\Py\python.exe gives
     * C:\Py\Scripts\pyou. If neither exists, OdpsPythonUtil.getPyouFile supplies the path. If that
     * call throws, the assert reports the last path tried only when assertions are enabled;
     * otherwise that nonexistent path is returned.
     */
    private String getPyouPath() {
        Sdk sdk = myConfig.getSdk();
        File sdkFile = new File(sdk.getHomePath());
        String pyouPath = sdkFile.getParent() + File.separator + "pyou";
        if (!(new File(pyouPath)).exists() && SystemInfo.isWindows) {
            pyouPath = sdkFile.getParent() + File.separator + "Scripts" + File.separator + "pyou";
        }
        if (!(new File(pyouPath)).exists()) {
            try {
                pyouPath = OdpsPythonUtil.getPyouFile().getAbsolutePath();
            } catch (Exception e) {
                assert false : StudioBundle.msg("python.pyou.notFound", pyouPath);
            }
        }
        return pyouPath;
    }

    private void feedDataToPythonProcess(ProcessHandler processHandler) {
        // The false argument makes the background task non-cancellable, so reading table data
        // never blocks the caller.
        ProgressManager.getInstance().run(
            new Task.Backgroundable(myConfig.getProject(), StudioBundle.msg("python.script.run"), false) {
                public void run(@NotNull ProgressIndicator progressIndicator) {
                    CsvWriter writer = null;

                    try {
                        progressIndicator.setText(StudioBundle.msg("python.run.download"));

                        WareHouse wh = WareHouse.getInstance(myConfig.getWarehouseDir());
                        // The same column array drives both the download projection and the type
                        // lookup below, so field i of each row lines up with entry i of
                        // columnOrConstants.
                        String[] columns = SchemaUtils.splitColumn(myConfig.getTableColumns());

                        InputSource inputSource = downloadTableData(wh, columns);
                        TableMeta tableMeta = WareHouse.getInstance(myConfig.getWarehouseDir())
                                .getTableMeta(myConfig.getOdpsProjectName(), myConfig.getTableName());
                        // Each entry is either a table column or a constant, resolved against the
                        // table metadata so its type can be looked up per field.
                        List<ColumnOrConstant> columnOrConstants = SchemaUtils.parseColumnConstant(columns, tableMeta);

                        progressIndicator.setText(StudioBundle.msg("python.run.feed"));
                        OutputStream stdin = processHandler.getProcessInput();
                        // Records are comma-separated and written in DownloadUtils.encoding, so
                        // that is the encoding the script receives on its standard input.
                        writer = new CsvWriter(stdin, ',', DownloadUtils.encoding);

                        Object[] data;
                        while ((data = inputSource.getNextRow()) != null) {
                            String[] record = new String[data.length];

                            for (int i = 0; i < data.length; i++) {
                                // A null field is sent as the literal text NULL.
                                if (data[i] == null) {
                                    record[i] = "NULL";
                                } else {
                                    String field = data[i].toString();

                                    // For a constant entry, the constant's own type is used
                                    // instead of a table column's type.
                                    TypeInfo typeInfo = getType(columnOrConstants.get(i), tableMeta);
                                    if (isBooleanType(typeInfo)) {
                                        record[i] = transToPythonBool(field);
                                    } else {
                                        record[i] = field;
                                    }
                                }
                            }

                            writer.writeRecord(record, true);
                        }

                        writer.flush();
                    } catch (Exception e) {
                        StudioUIManager.getInstance().getUI().logErrorAndNotice(
                            OdpsPythonCommandLineState.class, "feed data to python fail", e);
                        processHandler.destroyProcess();
                    } finally {
                        // writer is still null if the failure came before it was created.
                        if (writer != null) {
                            try {
                                writer.close();
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                }
            });
    }

    /**
     * Applies the configured record limit to the warehouse. If the Studio project registry has an
     * entry for the configured endpoint and project name, it also gives the warehouse an Odps
     * client built from that entry's access id, key and endpoint, with the configured project as
     * default. Without such an entry, no client is set here. A tunnel endpoint is set only when it
     * is non-blank. Partitions are passed only when a partition is configured, otherwise null.
     */
    private InputSource downloadTableData(WareHouse wh, String[] columns) throws Exception {
        wh.setRecordLimit(myConfig.getRecordLimit());
        StudioOdpsProject op = StudioManager.getInstance().getStudioOdpsProjects()
            .get(myConfig.getOdpsEndpoint(), myConfig.getOdpsProjectName());
        if (op != null) {
            Account account = new AliyunAccount(op.getProjectAccess().getAccessId(), op.getProjectAccess().getAccessKey());
            Odps odps = new Odps(account);
            odps.setUserAgent("Studio(" + StudioManager.getInstance().getCurrentVersion() + ")");
            odps.setEndpoint(op.getProjectAccess().getEndPoint());
            odps.setDefaultProject(myConfig.getOdpsProjectName());
            wh.setOdps(odps);
            if(StringUtil.isNotBlank(op.getProjectAccess().getTunnelEndPoint())) {
                wh.setTunnelEndpoint(op.getProjectAccess().getTunnelEndPoint());
            }
        }
        String[] partitions = null;
        if (StringUtil.isNotBlank(myConfig.getTablePartition())) {
            partitions = OdpsDevUtil.getPartitions(myConfig.getTablePartition());
        }
        return new TableInputSource(myConfig.getOdpsProjectName(), myConfig.getTableName(), partitions, columns);
    }

    private TypeInfo getType(ColumnOrConstant columnOrConstant, TableMeta tableMeta) {
        if (columnOrConstant.isConstant()) {
            return columnOrConstant.getConstantTypeInfo();
        }
        // A column entry takes the type of the table column at its index.
        return tableMeta.getCols()[columnOrConstant.getColIndex()].getTypeInfo();
    }

    private boolean isBooleanType(TypeInfo typeInfo) {
        // A null type counts as not boolean, so such a field is sent unchanged.
        return typeInfo != null && OdpsType.BOOLEAN == typeInfo.getOdpsType();
    }

    /**
     * Maps false, in any letter case, to an empty string, which Python's bool() treats as false,
     * whereas the text "false" would be truthy; "FALSE" becomes "", while "true" or "1" pass
     * through as is.
     */
    private String transToPythonBool(String value) {
        if ("false".equalsIgnoreCase(value)) {
            return "";
        }
        return value;
    }
}
