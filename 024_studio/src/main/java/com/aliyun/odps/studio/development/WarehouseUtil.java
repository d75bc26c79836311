package com.aliyun.odps.studio.development;

import com.aliyun.odps.Column;
import com.aliyun.odps.local.common.TableMeta;
import com.aliyun.odps.local.common.WareHouse;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Looks up the tables of a project in the local warehouse, for panels that offer them when no
 * service project is chosen.
 */
public class WarehouseUtil {

    /**
     * The endpoint and keys a local run is given when no service project is connected: it then reads
     * the local warehouse only (the same name as Environment.DUMMY_ENDPOINT).
     */
    public static final String LOCAL_ODPS = "local";

    /**
     * The names of the project's tables in the warehouse, sorted; none when the project has no
     * tables there.
     */
    public static Object[] getWarehouseTables(WareHouse warehouse, String projectName) {
        // listFiles gives null when the folder is missing or can't be read, hence the empty
        // result.
        File[] tableDirs = warehouse.getTableDir(projectName, "").listFiles(File::isDirectory);
        if (tableDirs == null) {
            return new Object[0];
        }
        // Only folders the warehouse accepts as tables are kept; names sort in plain string order,
        // upper case before lower case.
        return Arrays.stream(tableDirs).map(File::getName)
            .filter(table -> warehouse.existsTable(projectName, table)).sorted().toArray();
    }

    /** The names of the columns, in their order; none for no columns. */
    public static Set<String> getColumns(Column[] columns) {
        // LinkedHashSet keeps the column order and drops a repeated name after its first
        // appearance.
        Set<String> names = new LinkedHashSet<>();
        if (columns != null) {
            for (Column column : columns) {
                names.add(column.getName());
            }
        }
        return names;
    }

    /** The table's description, or null when the warehouse doesn't hold it. */
    public static TableMeta getWarehouseTable(WareHouse warehouse, String projectName, String tableName) {
        return warehouse.getTableMeta(projectName, tableName);
    }
}
