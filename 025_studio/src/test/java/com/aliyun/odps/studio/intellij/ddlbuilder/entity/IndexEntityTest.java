/*
 * Checks the cluster clause that IndexEntity renders for a table's DDL, for hash and range
 * clustering, and checks compare, which gives 0 for matching indexes and -1 for any difference.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.entity;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class IndexEntityTest {

    /**
     * Sort columns are varargs, so leaving them out gives an empty sort list.
     */
    private static IndexEntity index(IndexEntity.Cluster cluster, long buckets, String[] columns, SortColumnEntity... sorts) {
        IndexEntity entity = new IndexEntity();
        entity.setCluster(cluster);
        entity.setBuckets(buckets);
        entity.setColumns(Arrays.stream(columns).map(ColumnNameEntity::new).collect(java.util.stream.Collectors.toList()));
        entity.setSortColumns(Arrays.asList(sorts));
        return entity;
    }

    @Test
    public void clusterClauseOfTheDdl() {
        IndexEntity hash = index(IndexEntity.Cluster.HashCluster, 4, new String[]{"a", "b"},
                new SortColumnEntity("a", IndexEntity.Sort.DESC));
        // Hash clustering gives a plain CLUSTERED BY followed by SORTED BY; the double space
        // before INTO is part of the expected text.
        assertEquals("CLUSTERED BY ( a,b ) SORTED BY ( a desc )  INTO 4 BUCKETS", hash.toString());

        IndexEntity range = index(IndexEntity.Cluster.RangeCluster, 8, new String[]{"c"});
        // With no sort columns the SORTED BY part is gone but the double space stays, and range
        // clustering adds the RANGE prefix.
        assertEquals("RANGE CLUSTERED BY ( c )  INTO 8 BUCKETS", range.toString());
    }

    @Test
    public void compareTellsAChangedIndexApart() {
        String[] cols = {"a", "b"};
        IndexEntity before = index(IndexEntity.Cluster.HashCluster, 4, cols, new SortColumnEntity("a", IndexEntity.Sort.ASC));
        assertEquals(0, IndexEntity.compare(before,
                index(IndexEntity.Cluster.HashCluster, 4, cols, new SortColumnEntity("a", IndexEntity.Sort.ASC))));
        // Only the sort direction differs, and that alone counts as a change.
        assertEquals(-1, IndexEntity.compare(before,
                index(IndexEntity.Cluster.HashCluster, 4, cols, new SortColumnEntity("a", IndexEntity.Sort.DESC))));
        // The same columns in another order also count as a change, so column order matters.
        assertEquals(-1, IndexEntity.compare(before,
                index(IndexEntity.Cluster.HashCluster, 4, new String[]{"b", "a"}, new SortColumnEntity("a", IndexEntity.Sort.ASC))));
        // A null on one side differs; two nulls compare equal.
        assertEquals(-1, IndexEntity.compare(before, null));
        assertEquals(0, IndexEntity.compare(null, null));
    }
}
