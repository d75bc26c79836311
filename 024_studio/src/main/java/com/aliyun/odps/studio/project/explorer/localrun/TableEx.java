/*
 * Common table contract implemented by LocalTable and SdkTable; getRawTable exposes the object
 * behind it, and getTitleName defaults to the plain name.
 */
package com.aliyun.odps.studio.project.explorer.localrun;

import com.aliyun.odps.Column;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;

import java.util.List;

public interface TableEx {
    String getName();

    String getProject();

    boolean isPartitioned() throws StudioOdpsException;

    List<Column> getColumns();

    List<Column> getPartitionColumns();

    List<String> getPartitionStrList();

    Object getRawTable();

    default String getTitleName() {
        return getName();
    }
}
