/*
 * Adapts MetaHiveClient calls to the Loader contract for the partitions of a table. It can list
 * partition names, build lightweight partition models from those names, fetch one partition with
 * statistics, fetch a named set of partitions, or fetch partitions within a min/max range. Each
 * client call runs inside a MetaProfiling scope that records latency under a metric. Any exception
 * from the client is wrapped as MetaException, so callers deal with a single checked type. Range
 * loading can be turned off through an injected flag, and then it fails before the client is ever
 * called.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.meta2.model.PartitionModel;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaPartitionLoader implements Loader<Partition, Table> {

    private static final Log LOG = LogFactory.getLog(MetaPartitionLoader.class);

    private MetaHiveClient client;
    private Provider<Partition> partitionProvider;

    /**
     * With optional injection, Guice leaves the default of true when no binding with this name
     * exists, so range loading stays enabled unless it is configured off.
     */
    @Inject(optional = true)
    @Named("odps.meta.partition.load.bypredicate.enable")
    private boolean loadByPredicateEnable = true;

    @Inject
    public MetaPartitionLoader(MetaHiveClient client,
                               Provider<Partition> partitionProvider) {
        this.client = client;
        this.partitionProvider = partitionProvider;
    }

    @Override
    public Iterable<String> listNames(Table parent, Predicate<String> predicate)
            throws MetaException {
        // Try-with-resources closes the profiling scope on both success and failure, so latency is
        // recorded even when the client throws.
        try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_PARTITIONS_LATENCY, LOG)) {
            return client.getPartitionNames(parent.getProject(), parent.getName());
        } catch (Exception e) {
            throw new MetaException(e);
        }
    }

    @Override
    public Iterable<Partition> list(Table parent, Predicate<Partition> predicate)
            throws MetaException {
        try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_PARTITIONS_LATENCY, LOG)) {
            Iterable<String> partNames = client.getPartitionNames(parent.getProject(), parent.getName());
            // Each name becomes a model without a further client call; only project, table and
            // spec string are filled in here.
            List<Partition> partitions = Lists.newArrayList();
            for (String partName : partNames) {
                // The provider must yield a PartitionModel; any other type throws
                // ClassCastException, which the catch below wraps as MetaException.
                PartitionModel part = (PartitionModel) partitionProvider.get();
                // For example, the names "ds=1" and "ds=2" give two models whose spec strings are
                // "ds=1" and "ds=2", while an empty name list gives an empty list.
                part.setProjectName(parent.getProject());
                part.setTableName(parent.getName());
                part.setPartSpecStr(partName);
                partitions.add(part);
            }
            return partitions;
        } catch (Exception e) {
            throw new MetaException(e);
        }
    }

    @Override
    public Partition load(Table parent, String id) throws MetaException {
        // The id is passed to the client as the partition spec, and the returned partition
        // includes statistics.
        try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_GET_PARTITION, LOG)) {
            return client
                    .getPartitionWithStat(parent.getProject(), parent.getName(), id);
        } catch (Exception e) {
            throw new MetaException(e);
        }
    }

    @Override
    public Iterable<Partition> list(Table parent, Predicate<Partition> predicate,
                                    Iterable<String> partitionSpecs) throws MetaException {
        try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_PARTITIONS_LATENCY, LOG)) {
            // The specs are copied into a List because the client takes a list; an empty input is
            // passed through as an empty list.
            List<String> newPartitionSpecs = new ArrayList<String>();
            for (String p : partitionSpecs) {
                newPartitionSpecs.add(p);
            }

            return client
                    .getPartitionsByNames(parent.getProject(), parent.getName(),
                                          newPartitionSpecs);
        } catch (Exception e) {
            throw new MetaException(e);
        }
    }

    @Override
    public Iterable<Partition> list(Table parent, Predicate<Partition> predicate, String min,
                                    String max) throws MetaException {
        // This check runs before the profiling scope opens, so a disabled call records no latency;
        // it logs the table and then fails with MetaException.
        if (!loadByPredicateEnable) {
            LOG.warn(String.format("Disable the partition of %s.%s loaded by the predicate.",
                                   parent.getProject(),
                                   parent.getName()));
            throw new MetaException("Disable the partition loaded by the predicate.");
        }

        try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_PARTITIONS_LATENCY, LOG)) {
            // The min and max bounds go to the client unchanged, together with fixed extra
            // arguments.
            return client
                    .getPartitionsByRange(parent.getProject(), parent.getName(), min, max,
                                          (short) 90, true);
        } catch (Exception e) {
            // The table and the range bounds are logged before wrapping, so the failure can be
            // traced to a specific query.
            LOG.warn("Get partition by range fail:" +
                             parent.getProject() + "." + parent.getName() + "(" + min + "," + max
                             + ")");
            throw new MetaException(e);
        }
    }
}
