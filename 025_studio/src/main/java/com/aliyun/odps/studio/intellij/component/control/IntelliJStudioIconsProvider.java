/*
 * Supplies IntelliJ icons for every slot of the studio's StudioIcons interface. Most slots return
 * one icon from the plugin's Icons class. Collection and special-kind slots build a composite with
 * IconUtil.subIcon from a base icon and a second icon. A few slots use stock platform icons from
 * AllIcons or com.intellij.util.IconUtil. Several slots share one icon, so callers cannot tell
 * those slots apart by their icon.
 */
package com.aliyun.odps.studio.intellij.component.control;

import com.aliyun.odps.studio.component.control.StudioIcons;
import com.aliyun.odps.studio.intellij.component.util.IconUtil;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.intellij.icons.AllIcons;

import javax.swing.Icon;

public class IntelliJStudioIconsProvider implements StudioIcons {
    @Override
    public Icon DEFAULT_ICON() {
        // The default slot uses ODPS13, not the project icon.
        return Icons.ODPS13;
    }

    @Override
    public Icon PROJECT() {
        return Icons.PROJECT;
    }

    @Override
    public Icon TABLE() {
        return Icons.TABLE;
    }

    @Override
    public Icon TABLE_VIEW() {
        return Icons.VIEW;
    }

    @Override
    public Icon TABLES() {
        // Built from the folder icon and the table icon. FUNCTIONS and RESOURCES follow the same
        // folder-plus-item pattern.
        return IconUtil.subIcon(Icons.FOLDER, Icons.TABLE);
    }

    @Override
    public Icon COLUMN() {
        return Icons.COLUMN;
    }

    @Override
    public Icon PARTITION() {
        return Icons.PARTITION;
    }

    @Override
    public Icon FUNCTION() {
        return Icons.FUNCTION;
    }

    @Override
    public Icon FUNCTIONS() {
        return IconUtil.subIcon(Icons.FOLDER, Icons.FUNCTION);
    }

    @Override
    public Icon SCALAR_FUNCTION() {
        // Scalar and windowing functions reuse the plain function icon. Only aggregation, table
        // and error functions get a composite.
        return Icons.FUNCTION;
    }

    @Override
    public Icon AGGREGATION_FUNCTION() {
        // The function icon is combined with the sigma icon for aggregations.
        return IconUtil.subIcon(Icons.FUNCTION, Icons.SIGMA);
    }

    @Override
    public Icon WINDOWING_FUNCTION() {
        return Icons.FUNCTION;
    }

    @Override
    public Icon TABLE_FUNCTION() {
        return IconUtil.subIcon(Icons.FUNCTION, Icons.TABLE);
    }

    @Override
    public Icon ERROR_FUNCTION() {
        // Function icon combined with the cancel icon, which also serves as the ERROR slot.
        return IconUtil.subIcon(Icons.FUNCTION, Icons.CANCEL);
    }

    @Override
    public Icon RESOURCES() {
        return IconUtil.subIcon(Icons.FOLDER, Icons.RESOURCE);
    }

    @Override
    public Icon RESOURCE_FILE() {
        // Plain files, unknown resources and volume files all map to the same file icon.
        return Icons.FILE;
    }

    @Override
    public Icon RESOURCE_PYTHON() {
        return Icons.PYTHON;
    }

    @Override
    public Icon RESOURCE_JAR() {
        return Icons.JAVA;
    }

    @Override
    public Icon RESOURCE_ARCHIVE() {
        return Icons.ARCHIVE;
    }

    @Override
    public Icon RESOURCE_UNKNOWN() {
        return Icons.FILE;
    }

    @Override
    public Icon RESOURCE_TABLE() {
        // Table resources share the table icon with tables themselves.
        return Icons.TABLE;
    }

    @Override
    public Icon RESOURCE_VOLUMEFILE() {
        return Icons.FILE;
    }

    @Override
    public Icon RESOURCE_VOLUMNARCHIVE() {
        // Same archive icon as RESOURCE_ARCHIVE.
        return Icons.ARCHIVE;
    }

    @Override
    public Icon ERROR() {
        return Icons.CANCEL;
    }

    @Override
    public Icon FOLDER() {
        // This slot uses INTELLIJ_FOLDER, while the composite collection icons above are built on
        // Icons.FOLDER.
        return Icons.INTELLIJ_FOLDER;
    }

    @Override
    public Icon FOLDER_OPENED() {
        return Icons.OPENED_FOLDER;
    }

    @Override
    public Icon SQL_FILE() {
        return Icons.SQL_FILE;
    }

    @Override
    public Icon PYODPS_FILE() {
        return Icons.PYODPS;
    }

    @Override
    public Icon ACTION_ADD() {
        // The platform class is named in full because the plugin's own IconUtil is imported under
        // the same simple name.
        return com.intellij.util.IconUtil.getAddIcon();
    }

    @Override
    public Icon ACTION_REMOVE() {
        return com.intellij.util.IconUtil.getRemoveIcon();
    }

    @Override
    public Icon ACTION_REFRESH() {
        return Icons.REFRESH;
    }

    @Override
    public Icon SHOW_MORE() {
        return Icons.SHOW_MORE;
    }

    @Override
    public Icon SHOW_FEWER() {
        return Icons.SHOW_FEWER;
    }

    @Override
    public Icon ALIYUN_LOGO() {
        return Icons.ALIYUN_LOGO;
    }

    @Override
    public Icon ODPA_ACCOUNT() {
        return Icons.ODPS_ACCOUNT;
    }

    @Override
    public Icon SEARCH() {
        return Icons.SEARCH;
    }

    @Override
    public Icon STATISTICS_USAGE() {
        return Icons.MODULE_STATISTICS;
    }

    @Override
    public Icon STATUS_WAIT() {
        return Icons.STATUS_WAIT;
    }

    @Override
    public Icon STATUS_QUEUED() {
        return Icons.STATUS_QUEUED;
    }

    @Override
    public Icon STATUS_RUNNING() {
        return Icons.STATUS_RUNNING;
    }

    @Override
    public Icon STATUS_SUCCEEDED() {
        return Icons.STATUS_SUCCEEDED;
    }

    @Override
    public Icon STATUS_FAILED() {
        return Icons.STATUS_FAILED;
    }

    @Override
    public Icon STATUS_CANCELLED() {
        return Icons.STATUS_CANCELLED;
    }

    @Override
    public Icon STATUS_SUSPENDED() {
        return Icons.STATUS_SUSPENDED;
    }

    @Override
    public Icon STATUS_UNKNOWN() {
        return Icons.STATUS_UNKNOWN;
    }

    @Override
    public Icon CANCEL_INST() {
        return Icons.CANCEL_INST;
    }

    @Override
    public Icon REFRESH_INST() {
        return Icons.REFRESH_INST;
    }

    @Override
    public Icon OPEN_IN_BROWSER() {
        return Icons.OPEN_IN_BROWSER;
    }

    @Override
    public Icon COPY_LINK() {
        return Icons.COPY_LINK;
    }

    @Override
    public Icon SAVE() {
        return Icons.SAVE;
    }

    @Override
    public Icon ACCESS_KEY() {
        return Icons.ACCESS_KEY;
    }

    @Override
    public Icon DATA_WORKS() {
        return Icons.DATA_WORKS;
    }

    @Override
    public Icon SUGGESTION() {
        return Icons.SUGGESTION;
    }

    @Override
    public Icon PRIVILEGE() {
        return Icons.PRIVILEGE;
    }

    @Override
    public Icon CONSOLE() {
        // The console, preview, copy, step and filter slots take their icons directly from the
        // platform's AllIcons.
        return AllIcons.RunConfigurations.Ql_console;
    }

    @Override
    public Icon PREVIEW() {
        return AllIcons.Actions.Preview;
    }

    @Override
    public Icon IMPORT_DATA() {
        return Icons.IMPORT_DATA;
    }

    @Override
    public Icon EXPORT_DATA() {
        return Icons.EXPORT_DATA;
    }

    @Override
    public Icon LOG() {
        return Icons.LOG;
    }

    @Override
    public Icon DEBUG() {
        return Icons.DEBUG;
    }

    @Override
    public Icon COPY() {
        return AllIcons.Actions.Copy;
    }

    @Override
    public Icon BUSINESS_PROCESS() {
        return Icons.BUSINESS_PROCESS;
    }

    @Override
    public Icon WORK_FLOW() {
        return Icons.WORK_FLOW;
    }

    @Override
    public Icon TEMP_QUERY() {
        return Icons.TEMP_QUERY;
    }

    @Override
    public Icon MANUALLY_WORK_FLOW() {
        return Icons.MANUALLY_WORK_FLOW;
    }

    @Override
    public Icon STEP_1() {
        return AllIcons.Process.Step_1;
    }

    @Override
    public Icon ACTION_FILTER() {
        return AllIcons.General.Filter;
    }
}
