/*
 * String identifiers for the places (toolbars, popups, the job list table and the history search)
 * from which studio actions are invoked.
 */
package com.aliyun.odps.studio.intellij.ide;

import org.jetbrains.annotations.NonNls;

public interface StudioActionPlaces {
    @NonNls
    String PROJECT_EXPLORER_TOOLBAR = "ProjectExplorerToolbar";
    /**
     * Same value as StudioActions.GROUP_JOB_EXPLORER_TOOLBAR, just as JOB_EXPLORER_POPUP matches
     * GROUP_JOB_EXPLORER_POPUP.
     */
    @NonNls
    String JOB_EXPLORER_TOOLBAR = "JobExplorer.Toolbar";
    @NonNls
    String JOB_EXPLORER_POPUP = "JobExplorer.Popup";
    @NonNls
    String JOB_LIST_TABLE = "JobExplorer.ListTable";
    @NonNls
    String JOB_DETAIL_TOOLBAR = "JobDetail.Toolbar";
    @NonNls
    String SQL_EDITOR_TOOLBAR = "OdpsQl.Editor.Toolbar";
    @NonNls
    String SQL_HISTORY_TOOLBAR = "OdpsQl.SqlHistory.Toolbar";
    @NonNls
    String SQL_HISTORY_SEARCH = "OdpsQl.SqlHistory.Search";
}
