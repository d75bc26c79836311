/*
 * Records a column's identifier, as text, and its width. They are read at construction and
 * refreshed by update, and the column's identifier must be non-null.
 */
package com.aliyun.odps.studio.job.info;

import com.aliyun.odps.studio.component.model.NotNull;

public class JobTableColumnPositionInfo {
    public String id;
    public int width;

    public JobTableColumnPositionInfo(@NotNull JobTableColumn column) {
        this.update(column);
    }

    public void update(@NotNull JobTableColumn column) {
        id = column.getIdentifier().toString();
        width = column.getWidth();
    }
}
