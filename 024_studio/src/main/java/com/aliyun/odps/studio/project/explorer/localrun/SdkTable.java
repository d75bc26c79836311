/*
 * Adapts a remote SDK Table to TableEx by delegating each call to it; columns come from its schema
 * and partition strings from OdpsUtil. getRawTable returns the wrapped Table, and a checked
 * OdpsException from isPartitioned is rethrown as StudioOdpsException.
 */
package com.aliyun.odps.studio.project.explorer.localrun;

import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Table;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;

import java.util.List;

public class SdkTable implements TableEx {
    private Table table;

    @Override
    public String getName() {
        return table.getName();
    }

    @Override
    public String getProject() {
        return table.getProject();
    }

    @Override
    public boolean isPartitioned() throws StudioOdpsException {
        try {
            return table.isPartitioned();
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
    }

    @Override
    public List<Column> getColumns() {
        return table.getSchema().getColumns();
    }

    @Override
    public List<Column> getPartitionColumns() {
        return table.getSchema().getPartitionColumns();
    }

    @Override
    public List<String> getPartitionStrList() {
        return OdpsUtil.listPartitions(table);
    }

    @Override
    public Object getRawTable() {
        return table;
    }

    /**
     * The Table is stored as given, and every getter reads from it, so a null Table fails on first
     * use.
     */
    public SdkTable(Table table) {
        this.table = table;
    }
}
