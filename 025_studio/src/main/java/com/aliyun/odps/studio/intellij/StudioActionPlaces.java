/*
 * Fixed string ids for the studio's UI places: toolbars, popups, the job list table, a tool window
 * and menus. JOB_EXPLORER_TOOLBAR and JOB_EXPLORER_POPUP have the same values as the matching
 * group ids in StudioActions.
 */
package com.aliyun.odps.studio.intellij;

import org.jetbrains.annotations.NonNls;

public interface StudioActionPlaces {
    @NonNls String PROJECT_EXPLORER_TOOLBAR = "ProjectExplorerToolbar";
    @NonNls String PROJECT_EXPLORER_POPUP = "ProjectExplorerPopupMenu";
    @NonNls String JOB_EXPLORER_TOOLBAR = "JobExplorer.Toolbar";
    @NonNls String JOB_EXPLORER_POPUP = "JobExplorer.Popup";
    @NonNls String JOB_LIST_TABLE = "JobExplorer.ListTable";
    @NonNls String SQL_EDITOR_TOOLBAR = "OdpsQl.Editor.Toolbar";
    @NonNls String SQL_HISTORY_TOOLBAR = "OdpsQl.SqlHistory.Toolbar";
    @NonNls String SQL_HISTORY_SEARCH = "OdpsQl.SqlHistory.Search";
    @NonNls String RUNNING_INFO_TOOLWINDOW = "RunningInfo.Toolwindow";
    @NonNls String QUICK_ACTIONS = "QuickActions";
    @NonNls String STUDIO_MAIN_MENU = "StudioMainMenu";
}
