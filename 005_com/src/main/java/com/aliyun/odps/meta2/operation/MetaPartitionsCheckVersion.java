/*
 * Version-checks partitions that the parent table already holds, then copies each partition's
 * storage-descriptor location into its own location field. Spec strings are resolved against the
 * parent table and filtered into one batch, which is passed to the client in a single call.
 * Results are carried by mutating the partition objects in place.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.meta2.model.PartitionModel;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaPartitionsCheckVersion implements Loader<Partition, Table> {
    private MetaHiveClient client;

    private static final Log LOG = LogFactory.getLog(MetaPartitionsCheckVersion.class);

    @Inject
    public MetaPartitionsCheckVersion(MetaHiveClient client) {
        this.client = client;
    }

    @Override
    public Iterable<Partition> list(Table parent, Predicate<Partition> predicate,
                                    Iterable<String> partitionSpecs) throws MetaException {
        try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_PARTITIONS_LATENCY, LOG)) {
            List<Partition> checkedPartitions = new ArrayList<>();
            for (String spec : partitionSpecs) {
                PartitionModel part = (PartitionModel) parent
                        .getPartition(PartitionUtils.getPartitionSpec(spec));
                // A partition is sent only if it exists, is not exstore according to
                // PartitionUtils, and has not been checked yet. For example, with specs "ds=1" and
                // "ds=2" where ds=2 is already checked, only ds=1 is sent.
                if (part != null
                    && !PartitionUtils.isExstore(part)
                    && !part.hasChecked()) {
                    checkedPartitions.add(part);
                }
            }

            // When nothing needs checking, the method returns an empty list without calling the
            // client.
            if (checkedPartitions.isEmpty()) {
                return ImmutableList.of();
            }

            client.checkPartitionsVersion(checkedPartitions);

            // update location in partition spec
            for (String spec : partitionSpecs) {
                PartitionModel part = (PartitionModel) parent
                        .getPartition(PartitionUtils.getPartitionSpec(spec));

                if (part != null && part.getStorageDescriptor() != null) {
                    part.setLocation(part.getStorageDescriptor().getLocation());
                }
            }
        }
        return null;
    }
}
