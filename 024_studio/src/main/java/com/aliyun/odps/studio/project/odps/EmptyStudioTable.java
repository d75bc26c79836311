/*
 * A placeholder table that carries only a project and a name from its constructor. It describes
 * itself as an offline table that is unpartitioned, not a view and not external, with size zero
 * and zero retention. Schema, storage, partitions, parameters, statistics and similar details come
 * back null. Metadata and cluster instead come back as the libraries' DUMMY values. Asking for a
 * read location throws, and the data-version check, reset and statistic-update methods do nothing.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Shard;
import com.aliyun.odps.compiler.meta.StatisticCounter;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.TableSchema;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class EmptyStudioTable implements Table {

    private String project;
    private String name;

    public EmptyStudioTable(String project, String name) {
        this.project = project;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getProject() {
        return project;
    }

    public String getOwner() {
        return null;
    }

    public Date getCreationTime() {
        return null;
    }

    public Date getLastModifiedTime() {
        return null;
    }

    @Override
    public Category getCategory() {
        // Reports the offline category even with no table behind it, so callers that branch on
        // category take the offline path.
        return Category.OFFLINE;
    }

    @Override
    public String getComment() {
        return null;
    }

    @Override
    public String getTableId() {
        return null;
    }

    @Override
    public TableSchema getSchema() {
        return null;
    }

    @Override
    public StorageDescriptor getStorageDescriptor() {
        return null;
    }

    @Override
    public long getSize() {
        return 0;
    }

    /**
     * Delegates to getSize, so the counted size is also zero.
     */
    @Override
    public long countSize() {
        return getSize();
    }

    @Override
    public int getRetention() {
        return 0;
    }

    @Override
    public Iterable<Partition> getPartitions() {
        // Returns null rather than an empty iterable, so callers must check before iterating.
        return null;
    }

    @Override
    public Partition getPartition(PartitionSpec partitionSpec) {
        // Returns null for any spec, consistent with isPartitioned returning false.
        return null;
    }

    @Override
    public Shard getShard() {
        return null;
    }

    @Override
    public boolean isVirtualView() {
        return false;
    }

    @Override
    public boolean isPartitioned() {
        return false;
    }

    @Override
    public String getViewText() {
        return null;
    }

    @Override
    public String getViewExpandedText() {
        return null;
    }

    @Override
    public Map<String, String> getParameters() {
        return null;
    }

    public Map<String, String> getSerDeProperties() {
        return null;
    }

    @Override
    public boolean isExternal() {
        return false;
    }

    @Override
    public boolean isExstorePhysical() {
        return false;
    }

    @Override
    public List<StatisticCounter> getUserStats() {
        return null;
    }

    @Override
    public String getLocation4Read() {
        // Unlike the other accessors, this one fails with an unchecked exception, so callers must
        // avoid it or catch RuntimeException.
        throw new RuntimeException("Not supported");
    }

    public MetaData getMetaData() {
        // Returns the library's shared DUMMY instead of null, as getCluster does.
        return MetaData.DUMMY;
    }

    @Override
    public Cluster getCluster() {
        return Cluster.DUMMY;
    }

    public void checkDataVersion() {

    }

    public void reset() {

    }

    public Boolean updateUserStatValue(String partName, String statValue) {
        // Returns null rather than true or false, so a caller that unboxes the result to boolean
        // gets a NullPointerException.
        return null;
    }

}
