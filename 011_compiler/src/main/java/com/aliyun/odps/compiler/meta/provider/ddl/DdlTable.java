/*
 * An in-memory Table built from DDL metadata. Identity, schema and the parameters map are fixed at
 * construction, while partitions, statistic counters, the storage descriptor and expanded view
 * text can be added later. Name and project are lowercased, and partition lookups lowercase the
 * spec keys, so callers may use any case for these. The parameters map drives several answers:
 * last_modified_time feeds getLastModifiedTime, and together with last_stat_time and de_stat_val
 * it decides whether getStatisticCounterValues returns parsed statistics. The storage descriptor
 * feeds getLocation4Read and getCluster, which maps bucket and sort columns to schema column
 * indexes.
 */
package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.exception.DataVersionException;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Order;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Shard;
import com.aliyun.odps.compiler.meta.StatisticCounter;
import com.aliyun.odps.compiler.meta.StatisticCounterValue;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.TableSchema;
import com.aliyun.odps.meta2.model.KeyModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;

public final class DdlTable implements Table {

    final Category category;
    final String name;
    final String project;
    final String comment;
    final TableSchema schema;
    final Shard shard;
    final int retention;
    final String viewText;
    StorageDescriptor sd;
    final Map<String, String> parameters;
    /**
     * Keyed by the toString of the lowercased PartitionSpec and created lazily; a LinkedHashMap
     * keeps partitions in insertion order.
     */
    Map<String, Partition> partitions;
    /**
     * May stay null until addStat runs; addStat derives each new id from the last element, so ids
     * grow along the list.
     */
    List<StatisticCounter> stats;
    boolean isExstorePhysical;
    String expandedViewText;

    /**
     * Delegates with no statistics; the chain ends in the full constructor with isExstorePhysical
     * false.
     */
    public DdlTable(Category category, String name, String project, String comment, TableSchema schema,
                    Shard shard, int retention, String viewText, StorageDescriptor sd, Map<String, String> parameters) {
        this(category, name, project, comment, schema, shard, retention, viewText, sd, parameters, null);
    }

    public DdlTable(Category category, String name, String project, String comment, TableSchema schema,
                    Shard shard, int retention, String viewText, StorageDescriptor sd, Map<String, String> parameters,
                    List<StatisticCounter> stats) {
        this(category, name, project, comment, schema, shard, retention, viewText, sd, parameters, stats, false);
    }

    public DdlTable(Category category, String name, String project, String comment, TableSchema schema,
                    Shard shard, int retention, String viewText, StorageDescriptor sd, Map<String, String> parameters,
                    List<StatisticCounter> stats, boolean isExstorePhysical) {
        // Assertions run only with -ea; a table needs a schema unless it has view text.
        assert category != null;
        assert name != null;
        assert project != null;
        assert schema != null || viewText != null;

        this.category = category;
        // Lowercased here so getName, getTableId and container keys agree whatever the input case,
        // e.g. "MyTab" becomes "mytab".
        this.name = name.toLowerCase();
        this.project = project.toLowerCase();
        this.comment = comment;
        this.schema = schema;
        this.shard = shard;
        this.retention = retention;
        this.viewText = viewText;
        this.sd = sd;
        // A null map becomes an empty HashMap, so getParameters and the lookups in
        // getLastModifiedTime and getStatisticCounterValues never see null.
        this.parameters = parameters == null ? new HashMap<String, String>() : parameters;
        this.stats = stats;
        this.isExstorePhysical = isExstorePhysical;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getProject() {
        return project;
    }

    @Override
    public String getOwner() {
        return "";
    }

    @Override
    public Date getCreationTime() {
        return new Date(0);
    }

    @Override
    public Date getLastModifiedTime() {
        // The parameter holds seconds and is multiplied by 1000 to get milliseconds, e.g. "100"
        // yields 100000 ms after the epoch; a non-numeric value throws NumberFormatException, and
        // an absent one yields the current time.
        String lastModeifiedTimeStr = getParameters().get("last_modified_time");
        if (lastModeifiedTimeStr != null) {
            return new Date(Long.parseLong(lastModeifiedTimeStr) * 1000);
        }
        return new Date();
    }

    @Override
    public Category getCategory() {
        return category;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public String getTableId() {
        // Built from the already lowercased fields, e.g. project "p" and table "t" give
        // "TableId.p.t".
        return "TableId." + project + "." + name;
    }

    @Override
    public TableSchema getSchema() {
        return schema;
    }

    @Override
    public StorageDescriptor getStorageDescriptor() {
        return sd;
    }

    public void setStorageDescriptor(StorageDescriptor sd) {
        this.sd = sd;
    }

    public long getSize() {
        return 0;
    }

    @Override
    public long countSize() {
        return 1000L;
    }

    @Override
    public int getRetention() {
        return retention;
    }

    @Override
    public Iterable<Partition> getPartitions() {
        // Creates the map on first call so a table without partitions returns an empty iterable,
        // not null.
        if (partitions == null) {
            partitions = new LinkedHashMap<>();
        }
        return partitions.values();
    }

    /**
     * Only keys are lowercased; values keep their case, so ds=A and ds=a are different partitions.
     */
    private PartitionSpec lowerCasePartitionSpec(PartitionSpec spec) {
        PartitionSpec ret = new PartitionSpec();
        for (String key : spec.keys()) {
            ret.set(key.toLowerCase(), spec.get(key));
        }
        return ret;
    }

    @Override
    public Partition getPartition(PartitionSpec partitionSpec) {
        assert partitionSpec != null;
        // Returns null both when no partition was ever added and when nothing matches; the key is
        // normalised the same way as in addPartition.
        return partitions == null ? null : partitions.get(lowerCasePartitionSpec(partitionSpec).toString());
    }

    public void addPartition(PartitionSpec partitionSpec, Partition partition) {
        if (partitions == null) {
            partitions = new LinkedHashMap<>();
        }
        // A spec whose lowercased string equals an existing key replaces that partition.
        partitions.put(lowerCasePartitionSpec(partitionSpec).toString(), partition);
    }

    @Override
    public Shard getShard() {
        return shard;
    }

    @Override
    public boolean isVirtualView() {
        return viewText != null;
    }

    @Override
    public String getViewText() {
        return viewText;
    }

    @Override
    public String getViewExpandedText() {
        return expandedViewText;
    }

    public void setExpandedViewText(String expandedViewText) {
        this.expandedViewText = expandedViewText;
    }

    @Override
    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public boolean isExternal() {
        return category == Category.EXTERNAL;
    }

    @Override
    public boolean isExstorePhysical() {
        // Decided by the lowercased name alone, e.g. a table created as "Logexst" reports true.
        return getName().endsWith("exst");
    }

    @Override
    public List<StatisticCounter> getUserStats() {
        return stats;
    }

    @Override
    public String getLocation4Read() {
        // Names starting with "dataversion" throw a DataVersionException built from a fixed
        // message; other names read the storage descriptor's location, so sd must be set.
        if (getName().startsWith("dataversion")) {
            throw new DataVersionException(DataVersionException.parseDataVersionExceptionMessage("ODPS-0110141:Data version " +
                "exception - Table data is not the latest version,table=[" + getProject() + "." + getName() + "] " +
                "cluster=[AT-ODPS-TEST3]"));
        }
        return getStorageDescriptor().getLocation();
    }

    @Override
    public void checkDataVersion() {

    }

    @Override
    public void reset() {

    }

    @Override
    public Boolean updateUserStatValue(String partName, String statValue) {
        return null;
    }

    /**
     * Ids continue from the last counter, e.g. counters with ids 1 and 2 make the next one 3; a
     * null or empty list is replaced by a new list starting at id 1.
     */
    void addStat(String name, String exp, String filter) {
        long id;
        if (stats == null || stats.isEmpty()) {
            stats = new ArrayList<>();
            id = 1;
        } else {
            id = stats.get(stats.size() - 1).getId() + 1;
        }
        stats.add(new DdlStatisticCounter(id, name, exp, filter));
    }

    @Override
    public Iterable<Partition> getPartitionsByNames(Iterable<String> partitions) {
        // Matching below is by exact, case-sensitive string equality against these names.
        List<String> partSpecStrs = new ArrayList<>();

        partitions.forEach(p -> partSpecStrs.add(p));

        // Renders a spec in key order as key=value pairs joined by slashes, dropping the trailing
        // slash, e.g. ds=1 and hr=2 become "ds=1/hr=2".
        Function<PartitionSpec, String> spec2Str = ps -> {
            StringBuilder sb = new StringBuilder();
            for (String k : ps.keys()) {
                sb.append(k).append("=").append(ps.get(k)).append("/");
            }
            return sb.substring(0, sb.length()-1);
        };

        List<Partition> parts = new ArrayList<>();

        // The result keeps the table's partition order rather than the order of the requested
        // names, and names with no partition are ignored.
        for (Partition partition : getPartitions()) {
            String partStr = spec2Str.apply(partition.getPartitionSpec());
            if (partSpecStrs.contains(partStr)) {
                parts.add(partition);
            }
        }

        return parts;
    }

    @Override
    public Iterable<Partition> getPartitions4ReadByNames(Iterable<String> partitions) {
        return getPartitionsByNames(partitions);
    }

    @Override
    public Iterable<Partition> getPartitionsByRange(String min, String max) {
        return getPartitions();
    }

    @Override
    public MetaData getMetaData() {
        // Each call wraps the same parameters map in a new DdlMetaData.
        return new DdlMetaData(getParameters());
    }

    @Override
    public Iterable<StatisticCounterValue> getStatisticCounterValues() {
        String lastModifiedTimeStr = parameters.get("last_modified_time");
        String lastStatTimeStr = parameters.get("last_stat_time");
        // Both timestamps must be present and non-empty; otherwise the method returns null rather
        // than an empty iterable.
        if (!StringUtils.isEmpty(lastStatTimeStr)
            && !StringUtils.isEmpty(lastModifiedTimeStr)) {
            long lastStatTime = Long.parseLong(lastStatTimeStr);
            long lastModifiedTime = Long.parseLong(lastModifiedTimeStr);
            // if last_modified_time <= last_stat_time the statistics in de_stat_val are useful
            if (lastModifiedTime > lastStatTime) {
                return null;
            }
            String statisticValueStr = parameters.get("de_stat_val");
            if (StringUtils.isEmpty(statisticValueStr)) {
                return null;
            }
            // Gson fills StatisticCounterValueModel by field name, so each JSON object must supply
            // def_id and value.
            return new Gson().fromJson(statisticValueStr, new TypeToken<List<StatisticCounterValueModel>>() {
            }.getType());
        }
        return null;
    }

    @Override
    public Cluster getCluster() {
        StorageDescriptor sd = getStorageDescriptor();
        // Only a storage descriptor carrying odps.cluster.type yields a real cluster; otherwise
        // the shared Cluster.DUMMY is returned.
        if (sd != null && sd.getParameters().containsKey("odps.cluster.type")) {
            // Uppercasing lets lowercase values match the enum constant names; an unknown name
            // makes valueOf throw IllegalArgumentException.
            Cluster.ClusterType clusterType = Cluster.ClusterType.valueOf(
                sd.getParameters().get("odps.cluster.type").toUpperCase());

            List<Column> columns = getSchema().getColumns();

            List<Cluster.Key> clusterKeys = new ArrayList<>();
            // Bucket columns become keys by schema position and are always marked ascending.
            for (String clusterCol : sd.getBucketColumns()) {
                int index = getColumnIndex(columns, clusterCol);

                clusterKeys.add(new KeyModel(index, true));
            }

            List<Cluster.Key> sortKeys = new ArrayList<>();
            for (Order order : sd.getSortColumns()) {
                int index = getColumnIndex(columns, order.getColumnName());
                // Any order type other than ASC gives a descending key.
                boolean keyAsc = Order.OrderType.ASC.equals(order.getOrderType());

                sortKeys.add(new KeyModel(index, keyAsc));
            }

            return new DdlCluster(clusterType, clusterKeys, sortKeys, sd.getBucketCount());
        } else {
            return Cluster.DUMMY;
        }
    }

    /**
     * Linear, case-sensitive name match returning -1 when no column matches; callers store that -1
     * in the key as is.
     */
    private int getColumnIndex(List<Column> columns, String name) {
        for (int i = 0; i < columns.size(); ++i) {
            if (name.equals(columns.get(i).getName())) {
                return i;
            }
        }

        return -1;
    }
}
