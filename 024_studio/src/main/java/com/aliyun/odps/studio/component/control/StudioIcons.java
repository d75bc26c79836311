/*
 * Catalogue of the icons the studio UI draws, with one accessor per tree node, resource kind, job
 * status or toolbar action. StudioManager keeps one implementation, set through setIconProvider
 * and returned by the static icons() call, so the host environment supplies the actual images.
 */
package com.aliyun.odps.studio.component.control;

import javax.swing.Icon;

public interface StudioIcons {
    Icon DEFAULT_ICON();

    Icon PROJECT();

    Icon TABLE();

    Icon TABLE_VIEW();

    Icon TABLES();

    Icon COLUMN();

    Icon PARTITION();

    Icon FUNCTION();

    Icon FUNCTIONS();

    Icon SCALAR_FUNCTION();

    Icon AGGREGATION_FUNCTION();

    Icon WINDOWING_FUNCTION();

    Icon TABLE_FUNCTION();

    Icon ERROR_FUNCTION();

    /**
     * The RESOURCE_ accessors give one icon per resource kind, and RESOURCE_UNKNOWN is there for a
     * kind not listed.
     */
    Icon RESOURCES();

    Icon RESOURCE_FILE();

    Icon RESOURCE_PYTHON();

    Icon RESOURCE_JAR();

    Icon RESOURCE_ARCHIVE();

    Icon RESOURCE_UNKNOWN();

    Icon RESOURCE_TABLE();

    Icon RESOURCE_VOLUMEFILE();

    Icon RESOURCE_VOLUMNARCHIVE();

    Icon ERROR();

    Icon FOLDER();

    Icon FOLDER_OPENED();

    Icon SQL_FILE();

    Icon PYODPS_FILE();

    Icon ACTION_ADD();

    Icon ACTION_REMOVE();

    Icon ACTION_REFRESH();

    Icon SHOW_MORE();

    Icon SHOW_FEWER();

    Icon ALIYUN_LOGO();

    Icon ODPA_ACCOUNT();

    Icon SEARCH();

    Icon STATISTICS_USAGE();

    /**
     * The STATUS_ accessors give one icon per job-instance state, and STATUS_UNKNOWN is there for
     * a state without its own icon.
     */
    Icon STATUS_WAIT();

    Icon STATUS_QUEUED();

    Icon STATUS_RUNNING();

    Icon STATUS_SUCCEEDED();

    Icon STATUS_FAILED();

    Icon STATUS_CANCELLED();

    Icon STATUS_SUSPENDED();

    Icon STATUS_UNKNOWN();

    Icon CANCEL_INST();

    Icon REFRESH_INST();

    Icon OPEN_IN_BROWSER();

    Icon COPY_LINK();

    Icon SAVE();

    Icon ACCESS_KEY();

    Icon DATA_WORKS();

    Icon SUGGESTION();

    Icon PRIVILEGE();

    Icon CONSOLE();

    Icon PREVIEW();

    Icon IMPORT_DATA();

    Icon EXPORT_DATA();

    Icon LOG();

    Icon DEBUG();

    Icon COPY();

    Icon BUSINESS_PROCESS();

    Icon WORK_FLOW();

    Icon TEMP_QUERY();

    Icon MANUALLY_WORK_FLOW();

    Icon STEP_1();

    Icon ACTION_FILTER();

}
