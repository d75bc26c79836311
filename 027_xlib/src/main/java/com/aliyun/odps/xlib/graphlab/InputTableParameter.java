/*
 * Table parameter with optional selected columns and partitions, serialized together with the
 * table name as OdpsInputData JSON.
 */
package com.aliyun.odps.xlib.graphlab;

import com.aliyun.odps.xlib.common.OdpsInputData;

class InputTableParameter extends TableParameter {
    String[] selectedColsName = null;
    String[] partitions = null;

    public final String getJsonDesc() throws Exception {
        return new OdpsInputData(getTableName(), partitions, selectedColsName).toJson();
    }
}
