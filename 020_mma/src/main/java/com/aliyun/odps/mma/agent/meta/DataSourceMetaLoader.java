package com.aliyun.odps.mma.agent.meta;

import com.aliyun.odps.mma.config.SourceConfig;
import com.aliyun.odps.mma.meta.MetaLoader;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Walks a whole data source with a MetaLoader: every database, every table with its columns and
 * every partition, keeping the results and the share done so far.
 */
@Component
public class DataSourceMetaLoader {
    private MetaLoader loader;
    private List<String> dataBases = new ArrayList<>();
    private List<MetaLoader.TableMeta> tables = new ArrayList<>();
    private List<MetaLoader.PartitionMeta> partitions = new ArrayList<>();
    /**
     * Read by other threads while load() runs, so it is volatile.
     */
    private volatile double progress;

    public void setLoader(MetaLoader loader) {
        this.loader = loader;
    }

    public void open(SourceConfig config) throws Exception {
        // Fresh lists, so a second scan doesn't append to the first one.
        dataBases = new ArrayList<>();
        tables = new ArrayList<>();
        partitions = new ArrayList<>();
        progress = 0;
        loader.open(config);
    }

    /**
     * Each database is an equal share of the progress, split evenly over its tables.
     */
    public void load() throws Exception {
        try {
            dataBases = loader.listDatabases();
            int dbNum = dataBases.size();
            for (int i = 0; i < dbNum; i++) {
                String db = dataBases.get(i);
                List<String> tableNames = loader.listTables(db);
                for (int j = 0; j < tableNames.size(); j++) {
                    tables.add(loader.getTableMeta(db, tableNames.get(j)));
                    partitions.addAll(loader.listPartitions(db, tableNames.get(j)));
                    // E.g. with 2 databases, the second having 4 tables, after its 2nd table: (1 +
                    // 2/4) * 100 / 2 = 75.
                    progress = (i + (j + 1.0) / tableNames.size()) * 100 / dbNum;
                }
                // Also covers a database with no tables, whose inner loop never runs.
                progress = (i + 1) * 100.0 / dbNum;
            }
            // With no databases the loop body never runs, so nothing divides by zero and this is
            // the only update.
            progress = 100;
        } finally {
            // The loader is closed even when a step fails; progress then stays where it stopped.
            loader.close();
        }
    }

    public int getProgressInt() {
        // Truncates, so 99.9 reads as 99 until the end.
        return (int) progress;
    }

    public List<String> getDataBases() {
        return dataBases;
    }

    public List<MetaLoader.TableMeta> getTables() {
        return tables;
    }

    public List<MetaLoader.PartitionMeta> getPartitions() {
        return partitions;
    }
}
