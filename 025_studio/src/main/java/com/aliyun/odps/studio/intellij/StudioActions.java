/*
 * Registered string ids for the studio's actions and action groups. They cover job-explorer
 * filters, refresh and details, editor notifications, function and resource creation, login,
 * script run, compile and sync, SQL history, project copy, privileges and diagnosis. The values
 * mix dotted, camel-case and plain styles, so every reference must copy the exact string.
 */
package com.aliyun.odps.studio.intellij;

import org.jetbrains.annotations.NonNls;

public interface StudioActions {
    /**
     * Job explorer actions: one filter id per criterion (status, submitter, search text, submit
     * time, total time), plus refresh, details, advanced-filter toggle and logview.
     */
    @NonNls String ACTION_PROJECT_CHOOSE = "Project.Choose";
    @NonNls String ACTION_JOB_STATUS_FILTER = "Job.StatusFilter";
    @NonNls String ACTION_JOB_SUBMITTER_FILTER = "Job.SubmitterFilter";
    @NonNls String ACTION_JOB_SEARCH_FILTER = "Job.SearchFilter";
    @NonNls String ACTION_JOB_SUBMIT_TIME_FILTER = "Job.SubmitTimeFilter";
    @NonNls String ACTION_JOB_TOTAL_TIME_FILTER = "Job.TotalTimeFilter";
    @NonNls String ACTION_JOB_REFRESH = "Job.Refresh";
    @NonNls String ACTION_JOB_DETAILS_OPEN = "Job.Details.Open";
    @NonNls String ACTION_JOB_TOGGLE_ADVANCED_FILTER = "Job.ToggleAdvancedFilter";
    @NonNls String ACTION_JOB_OPEN_LOGVIEW = "logview.jobdetail.open";
    @NonNls String ACTION_DISMISS_STUDIO_EDITOR_NOTIFICATION = "studio.action.dismissEditorNotification";
    @NonNls String ACTION_STATISTIC_USAGE = "StudioStatisticsUsage";
    @NonNls String ACTION_FUNCTION_CREATE = "odps.function.create";
    @NonNls String ACTION_RESOURCE_ADD = "odps.resource.add";

    @NonNls String ACTION_USER_LOGIN = "odps.user.login";


    /**
     * The id is spelled as it stands, and any reference to it must use the same spelling.
     */
    @NonNls String ACTION_SEND_FEEDBECK = "SendFeedbackToStudio";
    @NonNls String ACTION_IMPORT_D2_NODE = "ImportNodeFromD2";
    @NonNls String ACTION_CREATE_ODPS_FILE = "CreateOdpsFile";
    @NonNls String ACTION_SYNC_NODE_TO_D2 = "SyncNodeToD2";
    @NonNls String ACTION_RUN_ODPS_SCRIPT = "RunOdpsQLScript";
    @NonNls String ACTION_COMPILE_SCRIPT = "CompileOdpsQLScript";
    @NonNls String ACTION_SYNC_SCRIPT_META = "SyncOdpsQLMeta";
    @NonNls String ACTION_SQL_HISTORY = "SqlHistory";
    @NonNls String ACTION_COPY_PROJECT = "CopyOdpsProject";
    @NonNls String ACTION_SHOW_PRIVILEGE = "ShowOdpsPrivilege";
    @NonNls String ACTION_DIAGNOSIS = "odps.action.diagnosis";

    /**
     * Group ids; the two job-explorer values are the same strings as JOB_EXPLORER_TOOLBAR and
     * JOB_EXPLORER_POPUP in StudioActionPlaces.
     */
    @NonNls String GROUP_JOB_EXPLORER_TOOLBAR = "JobExplorer.Toolbar";
    @NonNls String GROUP_JOB_EXPLORER_POPUP = "JobExplorer.Popup";
    @NonNls String GROUP_MAIN_TOOLBAR = "studio.main.toolbar";
    @NonNls String GROUP_MAIN_MENU = "studio.main.menu";
}
