/*
 * Enumerates the tracked actions. Each constant pairs a module id string with a Group, and Group
 * stays package-private, so callers see only the group id string from getGroupId. Every module id
 * starts with its group's id followed by a dot. The two ids match the two arguments that
 * ModuleDescriptor's constructor takes, and it uses the module id as a bundle key for the display
 * name. There are sixty-six constants in five runs, one run per group, in the order the Group
 * constants are declared.
 */
package com.aliyun.odps.studio.component.model;

public enum ModuleType {

    // Project Explorer
    PROJECT_EXPLORER_OPEN_TOOL_WINDOW("projectExplorer.action.open.toolWindow", Group.PROJECT_EXPLORER),
    /**
     * This run of twenty constants uses Group.PROJECT_EXPLORER, and each id has the form
     * "projectExplorer.action." followed by the action name.
     */
    PROJECT_EXPLORER_ADD_CONNECTION("projectExplorer.action.addConnection", Group.PROJECT_EXPLORER),
    PROJECT_EXPLORER_ADD_CONNECTION_FROM_DATAWORKS("projectExplorer.action.addConnectionFromDataworks", Group.PROJECT_EXPLORER),
    PROJECT_EXPLORER_REMOVE_CONNECTION("projectExplorer.action.removeConnection", Group.PROJECT_EXPLORER),
    PROJECT_EXPLORER_REFRESH_META("projectExplorer.action.refreshMeta", Group.PROJECT_EXPLORER),
    PROJECT_EXPLORER_OPEN_PROJECT_DETAIL("projectExplorer.action.showProjectDetail", Group.PROJECT_EXPLORER),
    PROJECT_EXPLORER_COPY_PROJECT("projectExplorer.action.copyProject", Group.PROJECT_EXPLORER),
    PROJECT_EXPLORER_OPEN_TABLE_DETAIL("projectExplorer.action.showTableDetail", Group.PROJECT_EXPLORER),
    PROJECT_EXPLORER_OPEN_FUNCTION_DETAIL("projectExplorer.action.showFunctionDetail", Group.PROJECT_EXPLORER),
    PROJECT_EXPLORER_OPEN_RESOURCE_DETAIL("projectExplorer.action.showResourceDetail", Group.PROJECT_EXPLORER),
    PROJECT_EXPLORER_IMPORT_TABLE("projectExplorer.action.importTable", Group.PROJECT_EXPLORER),
    PROJECT_EXPLORER_EXPORT_TABLE("projectExplorer.action.exportTable", Group.PROJECT_EXPLORER),
    PROJECT_EXPLORER_SELECT_TABLE_DETAIL_TAB("projectExplorer.action.select.tableDetailTab", Group.PROJECT_EXPLORER),
    PROJECT_EXPLORER_SELECT_TABLE_PARTITION_TAB("projectExplorer.action.select.partitionDetailTab", Group.PROJECT_EXPLORER),
    PROJECT_EXPLORER_PREVIEW_TABLE_DATA("projectExplorer.action.preview.table.data", Group.PROJECT_EXPLORER),
    PROJECT_EXPLORER_OPEN_TABLE_EDITOR("projectExplorer.action.open.tableEditor", Group.PROJECT_EXPLORER),
    PROJECT_EXPLORER_SHOW_BUILTIN_FUNCTION("projectExplorer.action.showBuiltinFunction", Group.PROJECT_EXPLORER),
    PROJECT_EXPLORER_SHOW_PRIVILEGE("projectExplorer.action.showPrivilege", Group.PROJECT_EXPLORER),
    PROJECT_EXPLORER_GRANT_SQL_WIZARD("projectExplorer.action.grantSqlWizard", Group.PROJECT_EXPLORER),
    PROJECT_EXPLORER_PROBLEM_DIAGNOSIS("projectExplorer.action.problemDiagnosis", Group.PROJECT_EXPLORER),


    // Job Explorer
    JOB_EXPLORER_OPEN_TOOL_WINDOW("jobExplorer.action.open.toolWindow", Group.JOB_EXPLORER),
    /**
     * This run of twenty-four constants uses Group.JOB_EXPLORER, and each id starts with
     * "jobExplorer.action.".
     */
    JOB_EXPLORER_REFRESH_JOB("jobExplorer.action.refreshJob", Group.JOB_EXPLORER),
    JOB_EXPLORER_OPEN_JOB_QUEUE_DETAIL("jobExplorer.action.openJobQueue.detail", Group.JOB_EXPLORER),
    JOB_EXPLORER_QUEUE_SHOW_SUB_HISTORY("jobExplorer.action.queue.showSubHistory", Group.JOB_EXPLORER),
    JOB_EXPLORER_SHOW_JOB_DETAIL("jobExplorer.action.show.jobDetail", Group.JOB_EXPLORER),
    JOB_EXPLORER_OPEN_IN_BROWSER("jobExplorer.action.openInBrowser", Group.JOB_EXPLORER),
    JOB_EXPLORER_SELECT_GRAPH_TAB("jobExplorer.action.select.graphTab", Group.JOB_EXPLORER),
    JOB_EXPLORER_SELECT_DETAIL_TAB("jobExplorer.action.select.detailTab", Group.JOB_EXPLORER),
    JOB_EXPLORER_SELECT_TIMELINE_TAB("jobExplorer.action.select.timeLineTab", Group.JOB_EXPLORER),
    JOB_EXPLORER_SELECT_SOURCE_XML_TAB("jobExplorer.action.select.sourceXmlTab", Group.JOB_EXPLORER),
    JOB_EXPLORER_SELECT_JSON_TAB("jobExplorer.action.select.jsonTab", Group.JOB_EXPLORER),
    JOB_EXPLORER_SELECT_SUMMARY_TAB("jobExplorer.action.select.summaryTab", Group.JOB_EXPLORER),
    JOB_EXPLORER_SELECT_RESULT_TAB("jobExplorer.action.select.resultTab", Group.JOB_EXPLORER),
    JOB_EXPLORER_SELECT_PLAN_TAB("jobExplorer.action.select.planTab", Group.JOB_EXPLORER),
    JOB_EXPLORER_SELECT_ANALYSIS_TAB("jobExplorer.action.select.analysisTab", Group.JOB_EXPLORER),
    JOB_EXPLORER_REPLAY("jobExplorer.action.replayJob", Group.JOB_EXPLORER),
    JOB_EXPLORER_REMOTE_DEBUG("jobExplorer.action.remote.debug", Group.JOB_EXPLORER),
    JOB_EXPLORER_OPEN_LOGVIEW("jobExplorer.action.openLogview", Group.JOB_EXPLORER),
    JOB_EXPLORER_SAVE_JOB("jobExplorer.action.saveJob", Group.JOB_EXPLORER),
    JOB_EXPLORER_EXPORT_JOB_LIST("jobExplorer.action.exportJobList", Group.JOB_EXPLORER),
    JOB_EXPLORER_VIEW_JOB_CELL("jobExplorer.action.viewJobCell", Group.JOB_EXPLORER),
    JOB_EXPLORER_VIEW_SUB_STATUS("jobExplorer.action.viewSubStatus", Group.JOB_EXPLORER),
    JOB_EXPLORER_JOB_DIFF("jobExplorer.action.jobDiff", Group.JOB_EXPLORER),
    JOB_EXPLORER_DAG_USE_CEF("jobExplorer.action.dag.use.cef", Group.JOB_EXPLORER),


    // Studio Project
    STUDIO_PROJECT_USE_SCRIPT_EDITOR("studioProject.action.useScriptEditor", Group.STUDIO_PROJECT),
    /**
     * This run of nine constants uses Group.STUDIO_PROJECT, and each id starts with
     * "studioProject.action.".
     */
    STUDIO_PROJECT_NEW_ODPS_SCRIPT("studioProject.action.create.odps.script", Group.STUDIO_PROJECT),
    STUDIO_PROJECT_NEW_ODPS_INTERACTIVE_QUERY("studioProject.action.create.odps.interactiveQuery", Group.STUDIO_PROJECT),
    STUDIO_PROJECT_RESYNC_META("studioProject.action.resync.meta", Group.STUDIO_PROJECT),
    STUDIO_PROJECT_LOCAL_COMPILE("studioProject.action.local.compile", Group.STUDIO_PROJECT),
    STUDIO_PROJECT_SUBMIT("studioProject.action.submit", Group.STUDIO_PROJECT),
    STUDIO_PROJECT_FORMAT("studioProject.action.format", Group.STUDIO_PROJECT),
    STUDIO_PROJECT_FIND_USAGE("studioProject.action.findUsage", Group.STUDIO_PROJECT),
    STUDIO_PROJECT_SQL_HISTORY("studioProject.action.sqlHistory", Group.STUDIO_PROJECT),


    // Integration
    INTEGRATION_CONSOLE_OPEN("integration.console.action.openConsole", Group.INTEGRATION),
    /**
     * This run of five constants uses Group.INTEGRATION. After "integration." each id adds a
     * sub-area segment before "action".
     */
    INTEGRATION_D2_IMPORT_NODE("integration.d2.action.importNode", Group.INTEGRATION),
    INTEGRATION_D2_SYNC_NODE("integration.d2.action.syncNode", Group.INTEGRATION),
    INTEGRATION_OPEN_ROBOT("integration.robot.action.open", Group.INTEGRATION),
    INTEGRATION_USE_LOGIN("integration.login.action.open", Group.INTEGRATION),


    // Udf
    UDF_CREATE_JAVA_UDF("udf.action.createJavaUdf", Group.UDF),
    /**
     * This run of eight constants uses Group.UDF, and each id starts with "udf.action.".
     */
    UDF_CREATE_PYTHON_UDF("udf.action.createPythonUdf", Group.UDF),
    UDF_RUN_JAVA_UDF("udf.action.runJavaUdf", Group.UDF),
    UDF_RUN_PYTHON_UDF("udf.action.runPythonUdf", Group.UDF),
    UDF_ADD_RESOURCE("udf.action.addResource", Group.UDF),
    UDF_CREATE_FUNCTION("udf.action.createFunction", Group.UDF),
    UDF_DEPLOY_JAVA_UDF("udf.action.deployJavaUdf", Group.UDF),
    UDF_DEPLOY_PYTHON_UDF("udf.action.deployPythonUdf", Group.UDF),

    /**
     * The semicolon ends the list of constants. A new constant goes above it with a trailing
     * comma, and its id should keep its group's prefix.
     */
    ;

    /**
     * The module id string, fixed at construction and returned by getModuleId.
     */
    private final String ID;

    private Group group;

    ModuleType(String id, Group group) {
        this.ID = id;
        this.group = group;
    }

    public String getModuleId() {
        return ID;
    }

    /**
     * Passes through to the Group's string id, so callers never need the package-private Group
     * type.
     */
    public String getGroupId() {
        return group.getGroupId();
    }
}
