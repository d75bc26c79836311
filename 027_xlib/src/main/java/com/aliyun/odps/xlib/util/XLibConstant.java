/*
 * Holds shared numeric limits, job priority values, the control-character prefixes that
 * TableUtil.getTableLocation wraps around table names, and one shared Gson instance.
 */
package com.aliyun.odps.xlib.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class XLibConstant {

    public static final int XLib_MPI_Job_Priority = 0;
    public static final int XLib_MR_Job_Priority = 1;
    public static final String OUTPUT_TABLELOCATION_PREFIX = String.valueOf((char) 4);
    public static final String INPUT_TABLELOCATION_PREFIX = String.valueOf((char) 3);
    public static final long MAXGLOBALLIFYCYCLE = 37231;
    public static final long UNVALIDGLOBALLIFYCYCLE = -1;

    public static final int MAX_MAP_COUNT = 20000;
    public static final int DEFAULT_READ_RECORDS_NUM = 10000;
    public static final int MAX_TABLE_COLUMN_NUM = 1024;
    public static final int SUGGESTED_MAX_MPI_COUNT = 5000;
    /**
     * HTML escaping is disabled, so characters such as < and & are written as-is rather than as
     * unicode escapes.
     */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
}
