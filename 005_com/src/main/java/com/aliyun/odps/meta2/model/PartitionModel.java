/*
 * Partition metadata: storage descriptor, parameters, spec string, times, cluster, location,
 * MetaData, statistic counters, a data-validity flag and a stat size. Most getters call
 * getInnerPartition(), the @Load method of type partition.inner, before reading their field;
 * counters go through getStatCounters() the same way, and location, validity and stat size each
 * have their own @Load getter. isLoaded marks whether inner fields are filled, and update() copies
 * them from another model only while it is null. The spec string and the PartitionSpec object are
 * each derived from the other on demand.
 */
package com.aliyun.odps.meta2.model;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.StatisticCounterValue;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.meta2.aop.Load;
import com.aliyun.odps.meta2.serde.SerDeUtil;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;

public class PartitionModel implements Partition, Model<PartitionModel>, Updatable<PartitionModel> {
    private StorageDescriptor storageDescriptor;
    private Map<String, String> parameters;
    private String partSpecStr;
    private Date creationTime;
    private Date lastModifiedTime;

    private String projectName;
    private String tableName;

    private MetaData metaData;
    private Cluster cluster;
    private String location;
    private Iterable<StatisticCounterValue> statisticCounterValueList;
    private Boolean isValidData;
    private Long statSize;

    /**
     * Transient, and not carried by copy(), so getPartitionSpec rebuilds it from partSpecStr when
     * needed.
     */
    private transient PartitionSpec spec;

    /*
     * if null, not loaded
     * if not null, loaded
     */
    private Boolean isLoaded;

    /*
     * if null, not loaded
     * if not null, loaded
     */
    private Boolean isLoadedStatCounters;

    public void setLoaded(Boolean loaded) {
        isLoaded = loaded;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setStorageDescriptor(StorageDescriptor sd) {
        this.storageDescriptor = sd;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Reads the field directly rather than through getLocation4Read, so it reports only a location
     * already set.
     */
    public boolean hasChecked() {
        return this.location != null;
    }

    @Override
    public Cluster getCluster() {
        getInnerPartition();
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    @Override
    public MetaData getMetaData() {
        getInnerPartition();
        return metaData;
    }

    public Iterable<StatisticCounterValue> getStatisticCounterValues() {
        getStatCounters();
        isLoadedStatCounters = true;
        return statisticCounterValueList;
    }

    /**
     * Skips getStatCounters and returns the list as currently set, which may be null.
     */
    public Iterable<StatisticCounterValue> getStatisticCounterValuesWithoutLoading() {
        return statisticCounterValueList;
    }

    public void setStatisticCounterValues(Iterable<StatisticCounterValue> statisticCounterValueList) {
        this.statisticCounterValueList = statisticCounterValueList;
        // Only a non-null list marks counters loaded; passing null leaves an earlier flag as it
        // was.
        if (statisticCounterValueList != null) {
            isLoadedStatCounters = true;
        }
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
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

    public Date getCreationTime() {
        getInnerPartition();
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public Date getLastModifiedTime() {
        getInnerPartition();
        return lastModifiedTime;
    }

    public void setLastModifiedTime(Date lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    @Override
    public String getPartSpecStr() {
        // Needs either partSpecStr or spec to be set; the string is built from spec once and kept.
        if (partSpecStr == null) {
            assert spec != null;
            partSpecStr = PartitionUtils.getPartSpecStr(spec);
        }
        return partSpecStr;
    }

    public void setPartSpecStr(String partSpecStr) {
        this.partSpecStr = partSpecStr;
    }

    /**
     * Requires getMetaData() to be non-null; a null byte count becomes -1, so 0 means an empty
     * partition, not an unknown size.
     */
    public long getSize() {
        Long bytes = getMetaData().getByteNumber();
        if (bytes == null) {
            bytes = -1L;
        }
        return bytes;
    }

    /**
     * Uses the stat size from the statsize loader, and returns -1 when it is absent.
     */
    public long countSize() {
        Long size = loadCountSize();
        if (size == null) {
            size = -1L;
        }
        return size;
    }

    @Load(field = "statSize", type = "partition.statsize")
    protected Long loadCountSize() {
        return statSize;
    }

    @Override
    public PartitionSpec getPartitionSpec() {
        // Parsed once from partSpecStr and kept in the transient field.
        if (spec == null) {
            spec = PartitionUtils.getPartitionSpec(partSpecStr);
        }
        return spec;
    }

    @Override
    public StorageDescriptor getStorageDescriptor() {
        getInnerPartition();
        return storageDescriptor;
    }

    @Override
    public Map<String, String> getParameters() {
        getInnerPartition();
        // An empty map stands in when none was set after loading; it is stored in the field, so
        // entries added by callers persist.
        if (parameters == null) {
            parameters = Maps.newHashMap();
        }
        return parameters;
    }

    @Override
    @Load(field = "location", type = "partition.location")
    public String getLocation4Read() {
        return location;
    }

    /**
     * throw exception if data version invalid
     */
    public void checkDataVersion() {
        Boolean isValid = getIsValidData();
        // Only an explicit FALSE fails; null, an unknown validity, passes like TRUE.
        if (Boolean.FALSE.equals(isValid)) {
            throw new MetaException("Data Version is invalid: "
                + projectName + "." + tableName + "/" + partSpecStr);
        }
    }

    @Load(field = "isValidData", type = "partition.data")
    protected Boolean getIsValidData() {
        return isValidData;
    }

    @Load(field = "isLoaded", type = "partition.inner")
    public Boolean getInnerPartition() {
        return isLoaded;
    }

    @Load(field = "isLoadedStatCounters", type = "partition.inner")
    public Boolean getStatCounters() {
        return isLoadedStatCounters;
    }

    @Override
    public PartitionModel copy() {
        // The loaded flag, spec, validity and stat size are not copied, so the copy reports
        // isLoaded() false and its first update() fills its inner fields. MetaData and cluster are
        // cloned, and the casts require them to be MetaDataModel and ClusterModel; the descriptor,
        // parameters map and counter list are shared references.
        PartitionModel n = new PartitionModel();
        n.storageDescriptor = this.storageDescriptor;
        n.parameters = this.parameters;
        n.partSpecStr = this.partSpecStr;
        n.creationTime = this.creationTime;
        n.lastModifiedTime = this.lastModifiedTime;
        n.projectName = this.projectName;
        n.tableName = this.tableName;
        n.location = this.location;
        n.statisticCounterValueList = this.statisticCounterValueList;
        n.isLoadedStatCounters = this.isLoadedStatCounters;
        n.metaData = SerDeUtil.cloneValue(MetaDataModel.class.cast(this.metaData));
        n.cluster = SerDeUtil.cloneValue(ClusterModel.class.cast(this.cluster));
        return n;
    }

    @Override
    public void update(PartitionModel partition) {
        // Fills inner fields only while isLoaded is still null, then sets it, so later calls leave
        // loaded data in place. Location, counters, validity and stat size are not taken from the
        // argument.
        if (this.isLoaded == null) {
            this.storageDescriptor = partition.storageDescriptor;
            this.parameters = partition.parameters;
            this.partSpecStr = partition.partSpecStr;
            this.creationTime = partition.creationTime;
            this.lastModifiedTime = partition.lastModifiedTime;
            this.projectName = partition.projectName;
            this.tableName = partition.tableName;
            this.metaData = partition.metaData;
            this.cluster = partition.cluster;
            this.isLoaded = Boolean.TRUE;
        }
    }

    @Override
    public boolean isLoaded() {
        return this.isLoaded != null;
    }
}
