/*
 * Wraps a compiler-meta table so the studio can show it and read its schema, fetching metadata
 * from the server lazily. Most getters call sync(false). When the table has not been synced, that
 * starts an async fetch through StudioOdps.syncOdpsEntity and waits up to the project's table
 * timeout. Once synced, the cached table is reused. The synced and syncing flags plus a listener
 * set let one running fetch serve every waiter. Columns are cached in one list with partition
 * columns first, and a null table after a sync marks the table as deleted on the server.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.ColumnType;
import com.aliyun.odps.compiler.TableTypeInfo;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Shard;
import com.aliyun.odps.compiler.meta.StatisticCounter;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.TableSchema;
import com.aliyun.odps.compiler.meta.provider.fs.FileSystemTable;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.RemoteProxy;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.project.meta.MetaSyncType;
import com.aliyun.odps.studio.project.odps.local.LocalRunProjectUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;

import org.apache.commons.io.IOUtils;

public class StudioOdpsTable extends StudioOdpsEntityBase implements Table, TableSchema {
    private String tableName;
    private String project;
    /**
     * Number of partition columns at the front of columnList; getPartitionColumns and getColumns
     * split the list at this index, so partitions ds, hr and columns a, b, c give the list [ds,
     * hr, a, b, c] with keys 2.
     */
    private int keys = 0;
    private List<Column> columnList = new ArrayList<>();
    /**
     * Backing table, replaced by each sync result, where a null result means the table no longer
     * exists; tables built from type info have none.
     */
    private com.aliyun.odps.compiler.meta.Table table;
    private StudioOdps studioOdps;
    /**
     * synced and syncing are written by the sync callback and read by getters without locking,
     * hence volatile.
     */
    private volatile boolean synced = false;
    private volatile boolean syncing = false;
    private String errorMsg;
    /**
     * Callers waiting on a running sync; guarded by synchronizing on the set itself and emptied
     * after each result or error is delivered.
     */
    private Set<AsyncFinishListener> listeners = new HashSet<>();
    /**
     * Listener used by async(boolean): on finish with a null table it shows a deleted-table
     * notification, and on error it records the error message and notifies StudioOdps listeners.
     */
    private AsyncFinishListener defaultListener = new AsyncFinishListener() {
        @Override
        public void taskFinished(Object result) {
            if (table == null) {
                StudioUIManager.getInstance().getUI().showInfoNotification(
                        StudioBundle.msg("projectExplorer.odpsEntity.info.deleted.title", "table", project, tableName),
                        StudioBundle.msg("projectExplorer.odpsEntity.info.deleted.msg", "table", project, tableName),
                        null);
            }
        }

        @Override
        public void taskError(Exception e) {
            setErrorMsg(e);
            studioOdps.notifyListener(table, false);
        }
    };

    public StudioOdpsTable(Table table, StudioOdps studioOdps) {
        this.studioOdps = studioOdps;
        this.table = table;
        if (null != table) {
            tableName = table.getName();
            project = table.getProject();
            try {
                // A view, or a table that already carries a schema, counts as synced, so getters
                // won't start a server fetch for it; if reading these throws, the error is logged
                // and synced stays false.
                synced = table.isVirtualView() || table.getSchema() != null;
            } catch (Exception e) {
                StudioManager.getInstance().getStudioLogger().error(
                        StudioOdpsTable.class,
                        "table init exception, project = " + project + ", tableName=" + tableName, e);
            }
        }
    }

    /**
     * Looks up the studio project registered for this endpoint and the table's project and wraps
     * the table with that project's meta; the lookup result is dereferenced, so the project must
     * be registered.
     */
    public static StudioOdpsTable newTable(String endpoint, Table table) {
        ServiceProject serviceP = new ServiceProject(endpoint, table.getProject());
        StudioOdpsProject project = StudioManager.getInstance().getStudioOdpsProjects().get(serviceP);
        return new StudioOdpsTable(table, project.getMeta());
    }

    /**
     * Syncs if needed, then builds the column cache only while it is still empty, so repeated
     * schema reads reuse the list.
     */
    void loadSchema() {
        sync(false);
        if (columnList.isEmpty()) {
            if (table != null) {
                loadColumn();
            }
        }
    }

    /**
     * Rebuilds the column cache from the table's schema, partition columns first and counted in
     * keys; a null schema leaves the cache empty with keys 0. Requires a non-null table.
     */
    void loadColumn() {
        keys = 0;
        columnList.clear();
        TableSchema sc = table.getSchema();
        if (sc != null) {
            List<Column> partitions = sc.getPartitionColumns();
            if (partitions != null) {
                for (Column c : partitions) {
                    StudioOdpsColumn column = new StudioOdpsColumn(c, true);
                    columnList.add(column);
                    keys++;
                }
            }
            List<Column> columns = sc.getColumns();
            if (columns != null) {
                for (Column c : columns) {
                    StudioOdpsColumn column = new StudioOdpsColumn(c, false);
                    columnList.add(column);
                }
            }
        }
    }

    /**
     * Builds a table from type info alone, with no backing table and no StudioOdps, so its sync
     * calls never reach the server; a null info leaves it without columns.
     */
    public StudioOdpsTable(String tableName, String project, TableTypeInfo info) {
        this.tableName = tableName;
        this.project = project;
        if (info == null) {
            return;
        }
        for (ColumnType ct : info.getPartitionsType()) {
            columnList.add(new StudioOdpsColumn(ct, true));
            keys++;
        }
        for (ColumnType ct : info.getColumnsType()) {
            columnList.add(new StudioOdpsColumn(ct, false));
        }
    }

    @Override
    public String toString() {
        return this.tableName;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public String getProject() {
        return project;
    }

    public Date getLastModifiedTime() {
        return null;
    }

    @Override
    public Icon getIcon() {
        // Checks synced first because isVirtualView calls sync(false), which on an unsynced table
        // would start a fetch and block the caller; unsynced tables get the plain table icon.
        if (synced) {
            return isVirtualView() ?
                    StudioManager.icons().TABLE_VIEW() :
                    StudioManager.icons().TABLE();
        } else {
            return StudioManager.icons().TABLE();
        }
    }

    @Override
    public String getTooltip() {
        // Same guard as getIcon: unsynced tables show an empty tooltip instead of forcing a fetch.
        if (synced) {
            return isVirtualView() ? getViewText() : getComment();
        } else {
            return "";
        }
    }

    @Override
    public Category getCategory() {
        // Tables without a backing object report OFFLINE; this getter does not sync.
        return table == null ? Category.OFFLINE : table.getCategory();
    }

    @Override
    public String getComment() {
        sync(false);
        return table == null ? null : table.getComment();
    }

    @Override
    public String getTableId() {
        sync(false);
        return table == null ? null : table.getTableId();
    }

    @Override
    public Shard getShard() {
        sync(false);
        return table == null ? null : table.getShard();
    }

    @Override
    public boolean isVirtualView() {
        sync(false);
        return table != null && table.isVirtualView();
    }

    @Override
    public String getViewText() {
        sync(false);
        return table == null ? null : table.getViewText();
    }

    @Override
    public String getName() {
        return table == null ? getTableName() : table.getName();
    }

    @Override
    public TableSchema getSchema() {
        sync(false);
        return table == null ? null : table.getSchema();
    }

    @Override
    public StorageDescriptor getStorageDescriptor() {
        // This getter, and the size, retention, parameter, stats and location getters below, read
        // the current table without syncing and return null or 0 when it is absent.
        return table == null ? null : table.getStorageDescriptor();
    }

    @Override
    public long getSize() {
        return table == null ? 0 : table.getSize();
    }

    @Override
    public long countSize() {
        return table == null ? 0 : table.countSize();
    }

    @Override
    public int getRetention() {
        return table == null ? 0 : table.getRetention();
    }

    @Override
    public Iterable<Partition> getPartitions() {
        if (table == null) {
            return null;
        }
        // Starts a background partition load when needed, then returns the partitions known right
        // now, wrapped as StudioOdpsPartition, without waiting for that load.
        asyncLoadPartitions();

        List<Partition> partitions = new ArrayList<>();
        for (Partition p : table.getPartitions()) {
            partitions.add(new StudioOdpsPartition(p));
        }
        return partitions;
    }

    @Override
    public Partition getPartition(PartitionSpec partitionSpec) {
        if (table == null) {
            return null;
        }
        asyncLoadPartitions();
        Partition cp = table.getPartition(partitionSpec);
        return cp == null ? null : new StudioOdpsPartition(cp);
    }

    @Override
    public List<Column> getPartitionColumns() {
        loadSchema();
        // Sublist view of the first keys cached columns, e.g. indices 0 up to 2 when there are two
        // partition columns.
        return columnList.subList(0, keys);
    }

    @Override
    public List<Column> getColumns() {
        loadSchema();
        // The entries after the partition columns are the regular columns.
        return columnList.subList(keys, columnList.size());
    }

    @Override
    public String getViewExpandedText() {
        sync(false);
        return table == null ? null : table.getViewExpandedText();
    }

    @Override
    public Map<String, String> getParameters() {
        return table == null ? null : table.getParameters();
    }

    @Override
    public boolean isExternal() {
        sync(false);
        return table != null && table.isExternal();
    }

    @Override
    public boolean isExstorePhysical() {
        sync(false);
        return table != null && table.isExstorePhysical();
    }

    @Override
    public List<StatisticCounter> getUserStats() {
        return table == null ? null : table.getUserStats();
    }

    @Override
    public String getLocation4Read() {
        return table == null ? null : table.getLocation4Read();
    }

    public MetaData getMetaData() {return MetaData.DUMMY;}

    @Override
    public Cluster getCluster() {
        return table == null ? Cluster.DUMMY : table.getCluster();
    }

    public void checkDataVersion() {
    }

    public void reset() {
    }

    public Boolean updateUserStatValue(String userStatKey, String value) {
        return null;
    }

    /**
     * Blocks on the pending fetch for up to the project's table timeout in seconds and returns
     * true only when it yields a non-null table. Returns false when async starts no fetch, which
     * also happens for an already synced table when force is false, and when waiting fails or
     * times out, which is logged.
     */
    public boolean sync(boolean force) {
        Future future = this.async(force, null);

        try {
            if (null == future) {
                return false;
            }

            int tableTimeout = OdpsUtil.getOdpsProjectSetting(studioOdps.getEndpoint(), project).getTableTimeout();
            Table t = (Table)future.get(tableTimeout, TimeUnit.SECONDS);
            return (t != null);
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().warn(StudioOdpsTable.class, "sync table exception", e);
            return false;
        }
    }

    public Future async(boolean forceSync) {
        return this.async(forceSync, defaultListener);
    }

    /**
     * Handles three cases. When force is set, or nothing has been fetched or started, it marks
     * syncing, queues the listener and starts a fetch whose Future it returns. When a fetch is
     * already running, it only queues the listener. When already synced, it calls the listener at
     * once with the cached table. The last two cases return null. A first call starts a fetch, a
     * second call during it just waits in listeners, and both get the same result.
     */
    public Future async(boolean forceSync, AsyncFinishListener<Table> finishListener) {
        boolean shouldSync = forceSync;

        if (!this.synced && !this.syncing) {
            shouldSync = true;
        }

        if (shouldSync) {
            this.syncing = true;
            if (finishListener != null) {
                synchronized (listeners) {
                    listeners.add(finishListener);
                }
            }
        }
        else if (!this.synced) {
            if (finishListener != null) {
                synchronized (listeners) {
                    listeners.add(finishListener);
                }
            }
        }
        else if (finishListener != null) {
            finishListener.taskFinished(this.table);
        }

        // Without StudioOdps, as for tables built from type info, no fetch is started.
        if (shouldSync && this.studioOdps != null) {
            return this.studioOdps.syncOdpsEntity(this.table, new AsyncFinishListener<OdpsEntity>() {
                @Override
                public void taskFinished(OdpsEntity res) {
                    Table t = (Table) res;
                    // A null result means the table is gone on the server; StudioOdps listeners
                    // are told using the old table reference before it is overwritten.
                    if (t == null) {
                        studioOdps.notifyListener(table, true);
                    }

                    table = t;
                    synced = true;
                    syncing = false;

                    // Only a forced sync rebuilds columns and reloads partitions synchronously,
                    // then notifies StudioOdps listeners of the refreshed table.
                    if (forceSync && table != null) {
                        loadColumn();
                        forceLoadPartitions();
                        studioOdps.notifyListener(table, false);
                    }

                    // Every queued listener, including ones that joined while the fetch ran,
                    // receives the new table, and the queue is then emptied.
                    synchronized (listeners) {
                        Iterator<AsyncFinishListener> iter = listeners.iterator();
                        while (iter.hasNext()) {
                            AsyncFinishListener f = iter.next();
                            f.taskFinished(table);
                        }
                        listeners.clear();
                    }
                }

                @Override
                public void taskError(Exception e) {
                    // Clearing both flags lets the next getter start a fresh fetch.
                    synced = false;
                    syncing = false;

                    StudioManager.getInstance().getStudioLogger().warn(
                            StudioOdpsTable.class,
                            StudioBundle.msg("projectExplorer.odpsEntity.error.title",
                                    "table", project, tableName),
                            e);

                    synchronized (listeners) {
                        Iterator<AsyncFinishListener> iter = listeners.iterator();
                        while (iter.hasNext()) {
                            AsyncFinishListener f = iter.next();
                            f.taskError(e);
                        }
                        listeners.clear();
                    }
                }
            }, MetaSyncType.ASYNC);
        }

        return null;
    }

    public boolean isSynced() { return synced; }
    /**
     * Deleted means a sync finished and returned no table; a table never synced is not deleted.
     */
    public boolean isDeleted() { return synced && (table == null); }

    @Override
    public boolean equals(Object obj) {
        // Two wrappers are equal when name and project match, regardless of their backing tables.
        if (obj == null || !(obj instanceof StudioOdpsTable)) {
            return false;
        }

        StudioOdpsTable t = (StudioOdpsTable) obj;
        return this.getName().equals(t.getName())
                && this.getProject().equals(t.getProject());
    }

    /**
     * Prefers the ODPS error code, taken from the exception itself or its direct cause, and
     * otherwise falls back to the exception message.
     */
    public void setErrorMsg(Exception e) {
        if (e instanceof OdpsException) {
            errorMsg = ((OdpsException) e).getErrorCode();
        } else if (e.getCause() instanceof OdpsException) {
            errorMsg = ((OdpsException) e.getCause()).getErrorCode();
        } else {
            errorMsg = e.getMessage();
        }
    }

    public String getErrorMsg() { return errorMsg; }

    public String calcMetaTableUrl() {
        // The guid has the form odps.<project>.<tableName> and is inserted into a fixed
        // detail-page URL template.
        String guid = "odps." + project + "." + tableName;
        return String.format("https://meta.example/store/table/table_detail.html?guid=%s#/tableDetails/columnInfo", guid);
    }

    public String getCreateTableStatement() {
        // Syncing first lets isVirtualView choose between view.ddl and schema.ddl; any failure
        // reading the file as UTF-8 is logged and yields null.
        sync(false);

        String path = getLocalDdlPath();
        try {
            return IOUtils.toString(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().error(StudioOdpsTable.class, "read ddl fail", e);
            return null;
        }
    }

    public StudioOdpsProject getOdpsProject() {
        return StudioManager.getInstance().getStudioOdpsProjects().get(studioOdps.getEndpoint(), project);
    }

    public boolean isSyncedView() {
        return isSynced() && isVirtualView();
    }

    /**
     * Builds a DDL suffix from partition columns and clustering, e.g. partitions ds and hr give "
     * PARTITION (ds, hr)"; with clustering it appends the cluster type's string form and the key
     * column names in parentheses. Returns an empty string when there are neither.
     */
    public String getPartitionClusterSpec() {
        StringBuilder sb = new StringBuilder();

        List<Column> partitions = getPartitionColumns();
        if (partitions != null && !partitions.isEmpty()) {
            sb.append(" PARTITION (");
            boolean head = true;
            for (Column p : partitions) {
                if (head) {
                    head = false;
                } else {
                    sb.append(", ");
                }
                sb.append(p.getName());
            }
            sb.append(")");
        }

        Cluster cluster = getCluster();
        if (cluster == null ||
                Cluster.ClusterType.NONE.equals(cluster.getClusterType())) {
            return sb.toString();
        }

        sb.append(" ").append(cluster.getClusterType()).append(" (");
        boolean head = true;
        List<Column> columns = getColumns();
        for (Cluster.Key key : cluster.getClusterKeys()) {
            if (head) {
                head = false;
            } else {
                sb.append(", ");
            }

            // Cluster key indexes select from the regular columns, not the partition columns, so
            // index 1 with columns [a, b, c] names b.
            Column column = columns.get(key.getColumnIndex());
            sb.append(column.getName());
        }
        sb.append(")");

        return sb.toString();
    }

    /**
     * Resolves <metaRoot>/<project>/tables/<tableName>/view.ddl for views and schema.ddl
     * otherwise; local-run projects use the local-run meta path instead of the project's meta
     * root.
     */
    private String getLocalDdlPath() {
        StudioOdpsProject p = getOdpsProject();
        String dir = p != null ? p.ensureMetaRoot(false) : null;

        if (p != null && p.isLocalRun()) {
            dir = LocalRunProjectUtil.getMetaPath();
        }

        if (isVirtualView()) {
            return dir + File.separator + project
                    + File.separator + "tables"
                    + File.separator + tableName
                    + File.separator + "view.ddl";
        }
        return dir + File.separator + project
                + File.separator + "tables"
                + File.separator + tableName
                + File.separator + "schema.ddl";
    }

    /**
     * Only file-system tables that report missing partition data get a background task that
     * fetches the SDK table and fills partitions with the non-forced flag.
     */
    private void asyncLoadPartitions() {
        if (table instanceof FileSystemTable && studioOdps != null) {
            final FileSystemTable fsTable = (FileSystemTable) table;
            if (fsTable.needLoadPartitionData()) {
                RemoteProxy.asynLoadTask(
                        () -> {
                            Table cacheTable = studioOdps.getSdkTable(table.getProject(), table.getName());
                            fsTable.loadPartitions(cacheTable, false);
                        });
            }
        }
    }

    /**
     * Synchronous counterpart used after a forced sync; it loads partitions with the forced flag
     * set.
     */
    private void forceLoadPartitions() {
        if (table instanceof FileSystemTable && studioOdps != null) {
            FileSystemTable fsTable = (FileSystemTable) table;
            Table cacheTable = studioOdps.getSdkTable(table.getProject(), table.getName());
            fsTable.loadPartitions(cacheTable, true);
        }
    }
}
