package com.aliyun.odps.xlib.common.table.meta;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;

/**
 * Reads and writes the xlib meta JSON of a table through synchronous xlib tasks.
 */
public class XLibMeta {


	/**
	 * set the table's meta information, which should be already existed.
	 * @param tableName
	 * @param json
	 * @throws Exception if the task does not succeed
	 */
    public static void setXlibMeta(String tableName, String json) throws Exception
    {
        // One-slot output array that the executor fills with the task's result or error text.
        String [] calcResult = new String[1];

        Instance.TaskStatus result = XLibExecutor.syncExec("set_xlib_meta", json, null, tableName, calcResult);

        if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS)
            throw new Exception("set xlib meta failed!"+calcResult[0]);
    }

    public static String getXlibMeta(String tableName)throws Exception{
        String [] calcResult = new String[1];

        // The table name goes in the input slot here, unlike set, where it goes in the output
        // slot.
        Instance.TaskStatus result = XLibExecutor.syncExec("get_xlib_meta", "aaa", tableName, null, calcResult);

        if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS)
            throw new Exception("get xlib meta failed!"+calcResult[0]);
        return calcResult[0];
    }
}
