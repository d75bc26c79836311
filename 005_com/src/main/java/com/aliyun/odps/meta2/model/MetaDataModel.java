/*
 * Holds row, file and byte counts, a has-data flag and a per-column metadata map for one table, or
 * for one partition when partitionSpecStr is set. Getters marked @Load name the field and type
 * they read. getColumnMetaDatas(Iterable) first finds which requested columns are absent from the
 * map, calls loadColumnMetaDatas for just those, then reads the map again to build its result.
 * copy() duplicates the scalars, clones the column map and passes the stat router along.
 */
package com.aliyun.odps.meta2.model;

import com.aliyun.odps.compiler.meta.ColumnMetaData;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.meta2.aop.Load;
import com.aliyun.odps.meta2.client.meta.StatRouter;
import com.aliyun.odps.meta2.serde.SerDeUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class MetaDataModel implements MetaData, Model<MetaDataModel> {
    private Long recordNumber;
    private Long fileNumber;
    private Long byteNumber;
    private Long panguByteNumber;
    private Long partitionNumber;

    private Map<String, ColumnMetaDataModel> columnMetaDatas;

    private String projectName;
    private String tableName;

    private String partitionSpecStr; /* default null; if non-null, partition level metadata */

    private Boolean hasData;

    /**
     * Transient, so it is not part of serialized state; copy() hands the same router object to the
     * new instance.
     */
    private transient StatRouter statRouter;

    public void setStatRouter(StatRouter router) {
        this.statRouter = router;
    }

    public StatRouter getStatRouter() {
        return statRouter;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getPartitionSpecStr() {
        return partitionSpecStr;
    }

    public void setPartitionSpecStr(String partitionSpecStr) {
        this.partitionSpecStr = partitionSpecStr;
    }


    public Long getRecordNumber() {
        return recordNumber;
    }

    public Long getFileNumber() {
        return fileNumber;
    }

    @Override
    public Long getByteNumber() {
        return byteNumber;
    }

    /**
     * Falls back to the pangu byte count when byteNumber is unset and stores it in byteNumber, so
     * later plain getByteNumber calls see it too. Example: byteNumber null and pangu 4096 gives
     * 4096 now and afterwards; if both are null the result is null and the fallback runs again on
     * the next call.
     */
    public Long getByteNumberCascade() {
        if (byteNumber != null) {
            return byteNumber;
        }
        byteNumber = getPanguByteNumber();
        return byteNumber;
    }

    @Override
    @Load(field = "panguByteNumber", type = "metadata.byte")
    public Long getPanguByteNumber() {
        return panguByteNumber;
    }

    @Load(field = "hasData", type = "metadata.has.data")
    public Boolean hasData() {
        return hasData;
    }

    public Long getPartitionNumber() {
        return partitionNumber;
    }

    /**
     * Creates the map on first use so callers never get null. The cast returns the same backing
     * map with ColumnMetaData values, so entries put through it land in columnMetaDatas.
     */
    public Map<String, ColumnMetaData> getColumnMetaDatas() {
        if (columnMetaDatas == null) {
            columnMetaDatas = Maps.newHashMap();
        }
        return Map.class.cast(columnMetaDatas);
    }

    @Override
    public ColumnMetaData getColumnMetaData(String column) {
        List<ColumnMetaData> columnMetaDatas = getColumnMetaDatas(ImmutableList.of(column));
        if (!columnMetaDatas.isEmpty()) {
            assert columnMetaDatas.size() == 1;
            return columnMetaDatas.get(0);
        }
        return null;
    }

    /**
     * An entry whose column name is null counts as holding no statistics and is dropped from
     * results.
     */
    private boolean isEmpty(ColumnMetaData columnMetaData) {
        return columnMetaData.getColumnName() == null;
    }

    /**
     * Walks columns twice, so the Iterable must support repeated iteration. Example: asking for a,
     * b, c with only a present loads b and c in one call, then returns the entries found for a, b,
     * c in input order, skipping names still absent or empty. Duplicate names give duplicate
     * results.
     */
    public List<ColumnMetaData> getColumnMetaDatas(Iterable<String> columns) {
        List<String> nonLoadedColumns = Lists.newArrayList();
        for (String col : columns) {
            ColumnMetaData metaData = getColumnMetaDatas().get(col);
            if (metaData == null) {
                nonLoadedColumns.add(col);
            }
        }

        if (!nonLoadedColumns.isEmpty()) {
            // The returned map is ignored; the second pass re-reads columnMetaDatas, so only
            // entries this call leaves in the field reach the result.
            loadColumnMetaDatas(nonLoadedColumns);
        }

        List<ColumnMetaData> retColumnMetaDatas = Lists.newArrayList();
        for (String col : columns) {
            ColumnMetaData metaData = getColumnMetaDatas().get(col);
            if (metaData == null) {
                // unknown column name
                continue;
            }
            if (isEmpty(metaData)) {
                // user select column exists in table, but no data
                continue;
            }
            retColumnMetaDatas.add(metaData);
        }

        return retColumnMetaDatas;
    }

    @Load(field = "columnMetaDatas", type = "metadata.column")
    public Map<String, ColumnMetaData> loadColumnMetaDatas(Iterable<String> columns) {
        return null;
    }

    public void setRecordNumber(Long recordNumber) {
        this.recordNumber = recordNumber;
    }

    public void setFileNumber(Long fileNumber) {
        this.fileNumber = fileNumber;
    }

    public void setByteNumber(Long byteNumber) {
        this.byteNumber = byteNumber;
    }

    public void setPanguByteNumber(Long panguByteNumber) {
        this.panguByteNumber = panguByteNumber;
    }

    public void setHasData(Boolean hasData) {
        this.hasData = hasData;
    }

    public void setPartitionNumber(Long partitionNumber) {
        this.partitionNumber = partitionNumber;
    }

    @Override
    public MetaDataModel copy() {
        MetaDataModel n = new MetaDataModel();
        n.recordNumber = this.recordNumber;
        n.fileNumber = this.fileNumber;
        n.byteNumber = this.byteNumber;
        n.panguByteNumber = this.panguByteNumber;
        n.partitionNumber = this.partitionNumber;
        n.projectName = this.projectName;
        n.tableName = this.tableName;
        n.partitionSpecStr = this.partitionSpecStr;
        n.hasData = this.hasData;
        if (this.columnMetaDatas != null) {
            n.columnMetaDatas = SerDeUtil.cloneValues(this.columnMetaDatas);
        }
        n.statRouter = this.statRouter;
        return n;
    }
}
