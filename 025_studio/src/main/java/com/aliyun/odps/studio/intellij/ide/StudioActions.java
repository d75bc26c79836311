/*
 * String identifiers for studio actions and action groups, marked @NonNls so IDE inspections do
 * not treat them as text needing translation. These are plain constants; nothing here registers or
 * looks up an action.
 */
package com.aliyun.odps.studio.intellij.ide;

import org.jetbrains.annotations.NonNls;

public interface StudioActions {
    @NonNls
    String ACTION_PROJECT_CHOOSE = "Project.Choose";

    @NonNls
    String ACTION_JOB_STATUS_FILTER = "Job.StatusFilter";
    @NonNls
    String ACTION_JOB_SUBMITTER_FILTER = "Job.SubmitterFilter";
    @NonNls
    String ACTION_JOB_SUBMIT_TIME_FILTER = "Job.SubmitTimeFilter";
    @NonNls
    String ACTION_JOB_TOTAL_TIME_FILTER = "Job.TotalTimeFilter";
    @NonNls
    String ACTION_JOB_REFRESH = "Job.Refresh";

    @NonNls
    String ACTION_JOB_DETAILS_OPEN = "Job.Details.Open";
    /**
     * The log view id uses a lower-case dotted form, unlike the capitalised dotted job ids above,
     * so copy each value exactly rather than deriving it from a pattern.
     */
    @NonNls
    String ACTION_JOB_OPEN_LOGVIEW = "logview.jobdetail.open";

    @NonNls
    String ACTION_STATISTIC_USAGE = "StudioStatisticsUsage";

    @NonNls
    String ACTION_SEND_FEEDBACK = "SendFeedbackToStudio";

    @NonNls
    String ACTION_SYNC_NODE_TO_D2 = "SyncNodeToD2";

    @NonNls
    String ACTION_RUN_ODPS_SCRIPT = "RunOdpsQLScript";

    @NonNls
    String ACTION_COMPILE_SCRIPT = "CompileOdpsQLScript";

    @NonNls
    String ACTION_SYNC_SCRIPT_META = "SyncOdpsQLMeta";

    @NonNls
    String ACTION_SPECIFY_SCRIPT_MACRO = "SpecifyOdpsQLScriptMacro";

    @NonNls
    String ACTION_SQL_HISTORY = "SqlHistory";

    @NonNls
    String ACTION_COPY_PROJECT = "CopyOdpsProject";

    @NonNls
    String ACTION_SHOW_PRIVILEGE = "ShowOdpsPrivilege";

    @NonNls
    String ACTION_DIAGNOSIS = "odps.action.diagnosis";

    /**
     * The two explorer group ids repeat StudioActionPlaces.JOB_EXPLORER_TOOLBAR and
     * JOB_EXPLORER_POPUP, so a group and its place share one string.
     */
    @NonNls
    String GROUP_JOB_EXPLORER_TOOLBAR = "JobExplorer.Toolbar";
    @NonNls
    String GROUP_JOB_EXPLORER_POPUP = "JobExplorer.Popup";

    @NonNls
    String GROUP_JOB_DIFF_POPUP = "Job.Diff.Group";
}
