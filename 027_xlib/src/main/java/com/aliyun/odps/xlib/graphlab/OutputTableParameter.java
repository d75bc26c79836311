/*
 * Table parameter holding the output descriptor that an app's setup_tables builds. getJsonDesc
 * serializes it, so it must be set before run builds the command.
 */
package com.aliyun.odps.xlib.graphlab;

import com.aliyun.odps.xlib.common.OdpsOutputData;

class OutputTableParameter extends TableParameter {
    private OdpsOutputData odpsOutputData;

    public final OdpsOutputData getOdpsOutputData() {
        return odpsOutputData;
    }

    public final String getJsonDesc() {
        return odpsOutputData.toJson();
    }

    protected final void setOdpsOutputData(OdpsOutputData odpsOutputData) {
        this.odpsOutputData = odpsOutputData;
    }
}
