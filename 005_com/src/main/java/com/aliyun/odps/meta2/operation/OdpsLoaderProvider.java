/*
 * Acts as a registry from operation type strings to metadata loaders, built once at construction
 * and read-only afterwards. Guice supplies each loader from a named binding whose name is "aop."
 * followed by the map key and ".loader"; for example, "table.location" comes from
 * "aop.table.location.loader". There are twenty-five entries, covering projects, tables,
 * partitions, functions, resources, shards, caches, clusters and column or byte metadata. A caller
 * looks up a loader by type and then calls load with a parent object and an id.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Cache;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.ColumnMetaData;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.HboPlan;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Shard;
import com.aliyun.odps.compiler.meta.Table;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class OdpsLoaderProvider implements LoaderProvider {
    /**
     * The values are raw Loader instances, so the generic types are lost. A caller must know from
     * the key which result and parent types apply; for example, "table.location" yields a String
     * from a Table parent, and "table.statsize" yields a Long from a Table.
     */
    final ImmutableMap<String, Loader> loaders;

    /**
     * Each parameter is typed Loader<result, parent>. The two "inner" loaders return Hive
     * metastore API Partition and Table objects, distinct from the compiler meta types of the same
     * names. "partition.check" returns a plain Object.
     */
    @Inject
    public OdpsLoaderProvider(@Named("aop.project.loader") Loader<Project, Odps> projectLoader,
                              @Named("aop.table.loader") Loader<Table, Project> tableLoader,
                              @Named("aop.metadata.column.loader") Loader<ColumnMetaData, MetaData> cmLoader,
                              @Named("aop.cluster.loader") Loader<Boolean, Cluster> clusterLoader,
                              @Named("aop.partition.loader") Loader<Partition, Table> partitionLoader,
                              @Named("aop.hboplan.loader") Loader<HboPlan, Project> hboLoader,
                              @Named("aop.resource.loader") Loader<Resource, Project> resourceLoader,
                              @Named("aop.function.loader") Loader<Function, Project> functionLoader,
                              @Named("aop.shard.loader") Loader<Shard, Table> shardLoader,
                              @Named("aop.resource.script.loader") Loader<String, Resource> scriptLoader,
                              @Named("aop.cache.loader") Loader<Cache, Odps> cacheLoader,
                              @Named("aop.project.setting.loader") Loader<String, Project> settingLoader,
                              @Named("aop.metadata.byte.loader") Loader<Long, MetaData> byteLoader,
                              @Named("aop.metadata.has.data.loader") Loader<Boolean, MetaData> hasDataLoader,
                              @Named("aop.table.location.loader") Loader<String, Table> tableLocationLoader,
                              @Named("aop.partition.location.loader") Loader<String, Partition> partitionLocationLoader,
                              @Named("aop.table.data.loader") Loader<Boolean, Table> tableDataLoader,
                              @Named("aop.partition.data.loader") Loader<Boolean, Partition> partitionDataLoader,
                              @Named("aop.partition.inner.loader") Loader<org.apache.hadoop.hive.metastore.api.Partition, Partition> partitionInnerLoader,
                              @Named("aop.table.inner.loader") Loader<org.apache.hadoop.hive.metastore.api.Table, Table> tableInnerLoader,
                              @Named("aop.partition.check.loader") Loader<Object, Table> partitionCheckLoader,
                              @Named("aop.table.sinkpath.loader") Loader<String, Project> tableSinkpathLoader,
                              @Named("aop.table.statsize.loader") Loader<Long, Table> tableStatsizeLoader,
                              @Named("aop.partition.statsize.loader") Loader<Long, Partition> partitionStatsizeLoader,
                              @Named("aop.aligned.boundary.loader") Loader<Cluster.BucketBoundaryList, Cluster> alignedBoundaryLoader) {
        // Guava's builder rejects a null loader at put and a repeated key at build. Registering a
        // second loader under an existing key, or a binding that yields null, therefore fails when
        // this provider is constructed.
        loaders = ImmutableMap.<String, Loader>builder()
                .put("project", projectLoader)
                .put("table", tableLoader)
                .put("metadata.column", cmLoader)
                .put("cluster", clusterLoader)
                .put("partition", partitionLoader)
                .put("hboplan", hboLoader)
                .put("resource", resourceLoader)
                .put("function", functionLoader)
                .put("shard", shardLoader)
                .put("resource.script", scriptLoader)
                .put("cache", cacheLoader)
                .put("project.setting", settingLoader)
                .put("metadata.byte", byteLoader)
                .put("metadata.has.data", hasDataLoader)
                .put("table.location", tableLocationLoader)
                .put("partition.location", partitionLocationLoader)
                .put("table.data", tableDataLoader)
                .put("partition.data", partitionDataLoader)
                .put("partition.inner", partitionInnerLoader)
                .put("table.inner", tableInnerLoader)
                .put("partition.check", partitionCheckLoader)
                .put("table.sinkpath", tableSinkpathLoader)
                .put("table.statsize", tableStatsizeLoader)
                .put("partition.statsize", partitionStatsizeLoader)
                .put("aligned.boundary", alignedBoundaryLoader)
                .build();
    }

    @Override
    public Loader getOperation(String type) {
        // Keys match exactly and case-sensitively. An unregistered type such as "tables" returns
        // null instead of throwing, so callers must handle that.
        return loaders.get(type);
    }

}
