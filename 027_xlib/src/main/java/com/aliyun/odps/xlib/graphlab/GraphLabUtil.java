/*
 * Helpers shared by the GraphLab apps: command encoding, output table layouts, option merging, row
 * counts and Lanczos rank choice.
 */
package com.aliyun.odps.xlib.graphlab;

import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.table.OdpsTable;

import java.util.HashMap;
import java.util.Map;

class GraphLabUtil {
    static final String encode(String str) {
        // Example: "--a 1  --b 2 " becomes "--a^1^--b^2".
        return str.trim().replaceAll("\\s+", "^");
    }

    /**
     *
     * n_col includes index columns
     *
     **/
    static final OdpsOutputData generateDTable(String tableName, int n_col, int n_index) throws Exception {

        // Fails when the table already exists, so each run needs a fresh output name.
        if (OdpsTable.exists(tableName)) {
            throw new RuntimeException("Table " + tableName + " already exists!");
        }

        if (n_index > n_col) {
            throw new RuntimeException("number of index columns exceed number of columns");
        }

        String[] nameCols = new String[n_col];
        @SuppressWarnings("rawtypes")
        Class[] types = new Class[n_col];
        // Index columns come first as Long, and the rest are Double. For example, n_col 4 with
        // n_index 2 gives col1 and col2 Long, col3 and col4 Double.
        for (int i = 0; i < n_index; i++) {
            nameCols[i] = "col" + (i + 1);
            types[i] = Long.class;
        }
        for (int i = n_index; i < n_col; i++) {
            nameCols[i] = "col" + (i + 1);
            types[i] = Double.class;
        }

        return new OdpsOutputData(tableName, null, nameCols, types);
    }

    /**
     * On shared keys the value from m2 wins. If either map is null, the other map itself is
     * returned, not a copy.
     */
    static Map<String, String> options_union(Map<String, String> m1, Map<String, String> m2) {
        if (m1 == null) {
            return m2;
        }
        if (m2 == null) {
            return m1;
        }
        Map<String, String> m = new HashMap<String, String>();
        m.putAll(m1);
        m.putAll(m2);
        return m;
    }

    static long nrow(String tableName) throws Exception {

        return (new OdpsInputData(tableName)).getRowSize();
    }

    /**
     * Get recommended Lanczos rank for spectral clustering.
     */
    static long get_lanczos_rank_for_spectral_clustering(long num_clusters, long num_data) {
        // Under 1000 rows the rank is num_clusters + 40, capped at num_data (10 clusters and 30
        // rows give 30). Larger tiers add 100, 150, 200 or 300.
        long rank = 1;
        if (num_data < 1000) {
            if (num_clusters + 40 <= num_data) {
                rank = num_clusters + 40;
            } else {
                rank = num_data;
            }
        } else if (num_data < 10000) {
            rank = num_clusters + 100;
        } else if (num_data < 100000) {
            rank = num_clusters + 150;
        } else if (num_data < 1000000) {
            rank = num_clusters + 200;
        } else {
            rank = num_clusters + 300;
        }
        return rank;
    }
    /**
     * Same scheme with margins of 10, 25, 50, 80 and 100. Example: 5 clusters and exactly 1000
     * rows fall in the second tier and give 30.
     */
    static long get_lanczos_rank_for_partitioning(long num_clusters, long num_data) {
        long rank = 1;
        if (num_data < 1000) {
            if (num_clusters + 10 <= num_data) {
                rank = num_clusters + 10;
            } else{
                rank = num_data;
            }
        } else if (num_data < 10000) {
            rank = num_clusters + 25;
        } else if (num_data < 100000) {
            rank = num_clusters + 50;
        } else if (num_data < 1000000) {
            rank = num_clusters + 80;
        } else {
            rank = num_clusters + 100;
        }
        return rank;
    }
}
