/*
 * Holds a task's output as read over the tunnel: row vectors plus the table schema that supplies
 * the column names. It reports the format "tunnel" and has no text form, so its data is read
 * through getDataSet and getColumnHeader.
 */
package com.aliyun.odps.studio.job.odps.server;

import com.aliyun.odps.Column;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.job.odps.ResultEx;

import java.util.Vector;

public class TunnelResult implements ResultEx {
    private Vector<Vector> data;
    private TableSchema schema;

    public TunnelResult(Vector<Vector> data, TableSchema schema) {
        this.data = data;
        this.schema = schema;
        // formatTunnelData gets the same vector that is stored and returned by getDataSet; its
        // result is not kept.
        StringUtil.formatTunnelData(data);
    }

    @Override
    public String getString() {
        // There is no text form; the rows are available only through getDataSet.
        return null;
    }

    @Override
    public String getFormat() {
        return "tunnel";
    }

    public Vector<Vector> getDataSet() {
        return data;
    }

    public Vector<String> getColumnHeader() {
        // Builds a new vector on each call, with column names in schema order; a null column list
        // gives an empty header.
        Vector<String> columnsVec = new Vector<>();
        if (schema.getColumns() != null) {
            for (Column col : schema.getColumns()) {
                columnsVec.add(col.getName());
            }
        }

        return columnsVec;
    }
}
