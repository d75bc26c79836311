/*
 * Static entry point that turns URI strings into ODPS operations on tables and partitions: create,
 * load, reset, delete, list and existence checks. One process-wide Odps handle and tunnel endpoint
 * live in static fields, so an init overload must run before any other call, and setTunnelEndpoint
 * only affects Datasets loaded after it. Each operation parses the URI into a DatasetDescriptor,
 * fills a missing project from the handle's default project where it does so, and wraps
 * OdpsException in the unchecked DatasetException. Both create methods end by calling load, so
 * they return a Dataset whose schema was just reloaded from the table.
 */
package com.aliyun.odps.etl.core.data;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Partition;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Datasets {

    private static final Logger LOGGER = LoggerFactory.getLogger(Datasets.class);

    /**
     * Shared handle set by init and checked by checkOdps; calling init again replaces it for all
     * later calls.
     */
    private static Odps odps;
    /**
     * Passed to each Dataset built by load, where a null or empty value keeps the tunnel's own
     * endpoint.
     */
    private static String tunnelEndpoint;

    public static void setTunnelEndpoint(String s) {
        tunnelEndpoint = s;
    }

    public static void init(String id, String key, String endpoint, String project) {
        // Builds the handle from explicit credentials, endpoint and default project.
        odps = new OdpsHelper(id, key, endpoint, project).getODPS();
    }

    public static void init(String configPath) {
        try {
            // Reads the connection settings from a properties file through OdpsHelper; a read
            // failure becomes a DatasetException naming the path.
            odps = new OdpsHelper(configPath).getODPS();
        }
        catch (IOException e) {
            throw new DatasetException("Fail to init ODPS from: " + configPath, e);
        }
    }

    public static void init(Odps o) {
        odps = o;
    }

    /**
     * Guard called first by every URI operation, so a missing init fails with a clear message
     * rather than a NullPointerException.
     */
    private static void checkOdps() {
        if (odps == null)
            throw new DatasetException("ODPS must be initialized first");
    }

    /**
     * Only adds a partition to a table that must already exist; a URI without a partition is
     * refused, because a table cannot be made without a schema.
     */
    public static Dataset create(String uri) throws DatasetException {
        checkOdps();
        DatasetDescriptor desc = new DatasetDescriptor(uri);
        if (desc.getPartitionSpec() != null) {
            try {
                if (desc.getProject() != null) {
                    // ifNotExists is true here, so an existing partition is not an error.
                    odps.tables()
                        .get(desc.getProject(), desc.getTable())
                        .createPartition(desc.getPartitionSpec(), true);
                }
                else {
                    // Without a project the table is looked up by name alone and no default
                    // project is written into the descriptor.
                    odps.tables()
                        .get(desc.getTable())
                        .createPartition(desc.getPartitionSpec(), true);
                }
            }
            catch (OdpsException e) {
                throw new DatasetException("Fail to create: " + desc, e);
            }
            LOGGER.debug("Create partition: " + desc);
            // load parses the URI again, so it sees the original string rather than desc.
            return load(uri);
        }
        else {
            throw new DatasetException("Try to create table without schema");
        }
    }

    /**
     * With a partition in the URI, the schema is ignored and only the partition is created in the
     * existing table; otherwise a new table is made with the schema.
     */
    public static Dataset create(String uri, TableSchema schema) throws DatasetException {
        checkOdps();
        DatasetDescriptor desc = new DatasetDescriptor(uri);
        if (desc.getProject() == null)
            desc.setProject(odps.getDefaultProject());
        try {
            if (desc.getPartitionSpec() != null) {
                // ifNotExists is false, so the call fails if the partition already exists.
                odps.tables().get(desc.getProject(), desc.getTable()).createPartition(desc.getPartitionSpec(),
                    false);
                LOGGER.debug("Create partition: " + desc);
            }
            else {
                // Also strict: an existing table makes this call fail.
                odps.tables().create(desc.getProject(), desc.getTable(), schema, false);
                LOGGER.debug("Create table: " + desc);
            }
        }
        catch (OdpsException e) {
            throw new DatasetException("Fail to create " + desc, e);
        }
        return load(uri);
    }

    public static Dataset load(String uri) throws DatasetException {
        checkOdps();
        DatasetDescriptor desc = new DatasetDescriptor(uri);
        if (desc.getProject() == null)
            desc.setProject(odps.getDefaultProject());
        Table table = odps.tables().get(desc.getProject(), desc.getTable());
        try {
            table.reload();
        }
        catch (OdpsException e) {
            throw new DatasetException("Can not load ODPS table: " + desc, e);
        }
        return new Dataset(odps, tunnelEndpoint, table.getSchema(), desc);
    }

    /**
     * Empties a dataset but keeps it: a partition is dropped and created again, and a whole table
     * is truncated.
     */
    public static void reset(String uri) throws DatasetException {
        checkOdps();
        DatasetDescriptor desc = new DatasetDescriptor(uri);
        if (desc.getProject() == null)
            desc.setProject(odps.getDefaultProject());

        try {
            if (desc.getPartitionSpec() != null) {
                // Delete comes first, so the partition must already exist, and a failure between
                // the two calls leaves it gone.
                odps.tables().get(desc.getProject(), desc.getTable()).deletePartition(desc.getPartitionSpec());
                odps.tables().get(desc.getProject(), desc.getTable()).createPartition(desc.getPartitionSpec());
                LOGGER.debug("Reset partition " + desc);
            }
            else {
                odps.tables().get(desc.getProject(), desc.getTable()).truncate();
                LOGGER.debug("Reset table " + desc);
            }
        }
        catch (OdpsException e) {
            throw new DatasetException("Fail to reset " + desc, e);
        }

    }

    /**
     * Drops a single partition or the whole table; ifExists is false in both cases, so a missing
     * target makes the call fail.
     */
    public static void delete(String uri) throws DatasetException {
        checkOdps();
        DatasetDescriptor desc = new DatasetDescriptor(uri);
        if (desc.getProject() == null)
            desc.setProject(odps.getDefaultProject());
        try {
            if (desc.getPartitionSpec() != null) {
                odps.tables().get(desc.getProject(), desc.getTable()).deletePartition(desc.getPartitionSpec(),
                    false);
                LOGGER.debug("Delete partition: " + desc);
            }
            else {
                odps.tables().delete(desc.getProject(), desc.getTable(), false);
                LOGGER.debug("Drop table: " + desc);
            }
        }
        catch (OdpsException e) {
            // The message carries the raw URI rather than the filled-in descriptor.
            throw new DatasetException("Fail to delete: " + uri, e);
        }
    }

    /**
     * Returns one URI for an unpartitioned table, or one URI for each partition that matches the
     * URI's partition spec; a URI without a partition spec passes null as the filter.
     */
    public static Collection<String> list(String uri) throws DatasetException {
        checkOdps();
        DatasetDescriptor desc = new DatasetDescriptor(uri);
        if (desc.getProject() == null)
            desc.setProject(odps.getDefaultProject());

        // The table is reloaded before isPartitioned so the answer comes from the server.
        Table table = odps.tables().get(desc.getProject(), desc.getTable());
        boolean isPartitioned;
        try {
            table.reload();
            isPartitioned = table.isPartitioned();
        }
        catch (OdpsException e) {
            throw new DatasetException("Fail to load odps table: " + desc, e);
        }

        List<String> result = new LinkedList<String>();
        if (!isPartitioned) {
            // desc already holds the default project here, so the result is fully qualified.
            result.add(desc.toString());
        }
        else {
            Iterator<Partition> it = table.getPartitionIterator(desc.getPartitionSpec());
            try {
                while (it.hasNext()) {
                    // Each entry is parsed from the original URI and given the partition's spec,
                    // so a URI given without a project yields entries without one, for example
                    // "t/" followed by the spec.
                    DatasetDescriptor partitionDesc = new DatasetDescriptor(uri);
                    partitionDesc.setPartitionSpec(it.next().getPartitionSpec());
                    result.add(partitionDesc.toString());
                }
            }
            catch (RuntimeException e) {
                throw new DatasetException("Fail to list partitions for " + desc, e);
            }
        }

        return result;
    }

    public static boolean exists(String uri) throws DatasetException {
        checkOdps();
        DatasetDescriptor desc = new DatasetDescriptor(uri);
        if (desc.getProject() == null)
            desc.setProject(odps.getDefaultProject());
        try {
            if (desc.getPartitionSpec() != null) {
                // The table check runs first and short-circuits, so hasPartition is never asked
                // about a table that does not exist.
                return odps.tables().exists(desc.getProject(), desc.getTable()) &&
                    odps.tables().get(desc.getProject(), desc.getTable()).hasPartition(desc.getPartitionSpec());
            }
            else {
                return odps.tables().exists(desc.getProject(), desc.getTable());
            }
        }
        catch (OdpsException e) {
            throw new DatasetException("Fail to ask the existence of " + desc, e);
        }
    }

}
