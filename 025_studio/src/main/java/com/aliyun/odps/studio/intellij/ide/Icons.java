/*
 * Holds the plugin's shared Swing icons as interface constants, which Java makes public static
 * final and initialises together the first time any field is read. Nearly every constant is loaded
 * with IconLoader.getIcon from an absolute classpath path under /icons/, so renaming or moving an
 * image file changes what that constant shows. Two constants reuse the platform's own node icons
 * instead. Callers read the constants directly; there is no other state and no call order to
 * respect.
 */
package com.aliyun.odps.studio.intellij.ide;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public interface Icons {

    /**
     * The four ODPS constants share one base image name and differ only by file suffix and format,
     * the first being a GIF and the other three PNG, so replacing one image usually means checking
     * the others.
     */
    Icon ODPS = IconLoader.getIcon("/icons/odps.gif");

    Icon ODPS13 = IconLoader.getIcon("/icons/odps13.gif");

    Icon ODPS16 = IconLoader.getIcon("/icons/odps16.png");

    Icon ODPS32 = IconLoader.getIcon("/icons/odps32.png");

    Icon ABOUT = IconLoader.getIcon("/icons/about.png");

    Icon ARCHIVE = IconLoader.getIcon("/icons/archive.png");

    Icon CANCEL = IconLoader.getIcon("/icons/cancel.png");

    Icon COLUMN = IconLoader.getIcon("/icons/column.png");

    Icon PARTITION = IconLoader.getIcon("/icons/partition.png");

    Icon FILE = IconLoader.getIcon("/icons/file.png");

    Icon FOLDER = IconLoader.getIcon("/icons/folder.png");

    Icon FUNCTION = IconLoader.getIcon("/icons/function.png");

    /**
     * JAVA_METHOD and JAVA_FIELD take the platform's AllIcons node icons rather than a plugin
     * resource, so they match the IDE's own tree icons and have no file under /icons/.
     */
    Icon JAVA_METHOD = AllIcons.Nodes.Method;

    Icon JAVA_FIELD = AllIcons.Nodes.Field;

    Icon JAVA = IconLoader.getIcon("/icons/java.png");

    Icon KEY = IconLoader.getIcon("/icons/key.png");

    Icon OPENED_FOLDER = IconLoader.getIcon("/icons/opened_folder.png");

    Icon PROJECT = IconLoader.getIcon("/icons/project.png");

    Icon PYTHON = IconLoader.getIcon("/icons/python.png");

    Icon REFRESH = IconLoader.getIcon("/icons/refresh.png");

    Icon RESOURCE = IconLoader.getIcon("/icons/resource.png");

    Icon PACKAGE = IconLoader.getIcon("/icons/package.png");

    Icon SEARCH = IconLoader.getIcon("/icons/search.png");

    Icon SIGMA = IconLoader.getIcon("/icons/sigma.png");

    Icon TABLE = IconLoader.getIcon("/icons/table.png");

    Icon VIEW = IconLoader.getIcon("/icons/view.png");

    Icon SQL_FILE = IconLoader.getIcon("/icons/sqlfile.png");

    Icon VARIABLE = IconLoader.getIcon("/icons/variable.png");

    Icon UDF = IconLoader.getIcon("/icons/udf.png");

    Icon UDTF = IconLoader.getIcon("/icons/udtf.png");

    Icon UDAF = IconLoader.getIcon("/icons/udaf.png");

    Icon DRIVER = IconLoader.getIcon("/icons/driver.png");

    Icon MAPPER = IconLoader.getIcon("/icons/mapper.png");

    Icon REDUCER = IconLoader.getIcon("/icons/reducer.png");

    /**
     * STORAGE_HANDLER, EXTRACTOR and OUTPUTER load files named by a single capital letter, so
     * search by constant name rather than by file name to find where each is used.
     */
    Icon STORAGE_HANDLER = IconLoader.getIcon("/icons/S.png");

    Icon EXTRACTOR = IconLoader.getIcon("/icons/E.png");

    Icon OUTPUTER = IconLoader.getIcon("/icons/O.png");

    Icon UDJ = IconLoader.getIcon("/icons/udj.png");

    Icon SHOW_MORE = IconLoader.getIcon("/icons/show_more.png");

    Icon SHOW_FEWER = IconLoader.getIcon("/icons/show_fewer.png");

    Icon PYODPS = IconLoader.getIcon("/icons/PyODPS.png");

    Icon ALIYUN_LOGO = IconLoader.getIcon("/icons/aliyun.png");

    Icon DEFAULT_UER = IconLoader.getIcon("/icons/contacts.png");

    Icon ODPS_ACCOUNT = IconLoader.getIcon("/icons/odps_account.png");

    Icon ROLE = IconLoader.getIcon("/icons/role.png");

    Icon PRIVILEGE = IconLoader.getIcon("/icons/security.png");

    Icon LABEL = IconLoader.getIcon("/icons/label.png");

    Icon BUG = IconLoader.getIcon("/icons/bug.png");

    Icon INTELLIJ_FOLDER = IconLoader.getIcon("/icons/webFolder.png");

    Icon MODULE_STATISTICS = IconLoader.getIcon("/icons/module_statistics.png");

    /**
     * CANCEL_INST and REFRESH_INST load separate second images (cancel2, refresh2), not the files
     * behind CANCEL and REFRESH, so the two pairs can look different even though their names are
     * alike.
     */
    Icon CANCEL_INST = IconLoader.getIcon("/icons/cancel2.png");
    Icon REFRESH_INST = IconLoader.getIcon("/icons/refresh2.png");

    Icon OPEN_IN_BROWSER = IconLoader.getIcon("/icons/open-browser.png");
    Icon COPY_LINK = IconLoader.getIcon("/icons/copy-link.png");
    Icon SAVE = IconLoader.getIcon("/icons/save.png");

    /**
     * Eight status icons, one per state name; several file names differ from their constants, e.g.
     * STATUS_QUEUED loads queuing2.png and STATUS_SUCCEEDED loads success.png.
     */
    Icon STATUS_WAIT = IconLoader.getIcon("/icons/waiting.png");
    Icon STATUS_QUEUED = IconLoader.getIcon("/icons/queuing2.png");
    Icon STATUS_RUNNING = IconLoader.getIcon("/icons/running.png");
    Icon STATUS_SUCCEEDED = IconLoader.getIcon("/icons/success.png");
    Icon STATUS_FAILED = IconLoader.getIcon("/icons/failed.png");
    Icon STATUS_CANCELLED = IconLoader.getIcon("/icons/canceled.png");
    Icon STATUS_SUSPENDED = IconLoader.getIcon("/icons/suspended.png");
    Icon STATUS_UNKNOWN = IconLoader.getIcon("/icons/unknown.png");

    Icon ACCESS_KEY = IconLoader.getIcon("/icons/accessKey.png");
    Icon DATA_WORKS = IconLoader.getIcon("/icons/dataworks.png");

    Icon SUGGESTION = IconLoader.getIcon("/icons/suggestion.png");
    Icon UP_RED = IconLoader.getIcon("/icons/up_red.png");
    Icon UP_YELLOW = IconLoader.getIcon("/icons/up_yellow.png");

    Icon IMPORT_DATA = IconLoader.getIcon("/icons/import.png");
    Icon EXPORT_DATA = IconLoader.getIcon("/icons/export.png");
    /**
     * LOG is loaded from a GIF while its neighbours are PNG, so the extension in the path must
     * match the actual file.
     */
    Icon LOG = IconLoader.getIcon("/icons/log.gif");
    Icon DEBUG = IconLoader.getIcon("/icons/debug.png");

    Icon BUSINESS_PROCESS = IconLoader.getIcon("/icons/business_process.png");
    /**
     * WORK_FLOW loads old_work_flow.png and MANUALLY_WORK_FLOW loads manual.png, so these file
     * names do not follow their constants.
     */
    Icon WORK_FLOW = IconLoader.getIcon("/icons/old_work_flow.png");
    Icon TEMP_QUERY = IconLoader.getIcon("/icons/temp_query.png");
    Icon MANUALLY_WORK_FLOW = IconLoader.getIcon("/icons/manual.png");
}
