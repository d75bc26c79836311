/*
 * Models a table's clustering clause (hash or range clustering, bucket count, cluster columns and
 * optional sort columns) and renders it as DDL text through toString. compare is a structural
 * equality test rather than an ordering: it returns 0 when two clauses match field by field and -1
 * otherwise. The nested Cluster and Sort enums carry the keyword text that toString emits.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.entity;

import java.util.List;

public class IndexEntity {
    private Cluster cluster;
    private long buckets;
    private List<ColumnNameEntity> columns;
    private List<SortColumnEntity> sortColumns;

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public long getBuckets() {
        return buckets;
    }

    public void setBuckets(long buckets) {
        this.buckets = buckets;
    }

    public List<ColumnNameEntity> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnNameEntity> columns) {
        this.columns = columns;
    }

    public List<SortColumnEntity> getSortColumns() {
        return sortColumns;
    }

    public void setSortColumns(List<SortColumnEntity> sortColumns) {
        this.sortColumns = sortColumns;
    }


    /**
     * Gives 0 for two nulls or two equal clauses and -1 for everything else, so callers can only
     * test for zero. Columns and sort columns are compared position by position, so the same names
     * in a different order count as different. When both are non-null, both column lists and both
     * sort lists must be non-null.
     */
    public static int compare(IndexEntity o1, IndexEntity o2) {
        if (o1 == null && o2 == null) {
            return 0;
        } else if (o1 != null && o2 != null) {
            // Cluster is an enum, so reference comparison is exact equality here.
            if (o1.getCluster() != o2.getCluster()) {
                return -1;
            } else if (o1.getBuckets() != o2.getBuckets()) {
                return -1;
            }

            if (o1.getColumns().size() != o2.getColumns().size()) {
                return -1;
            }

            for (int i = 0; i < o1.getColumns().size(); i++) {
                if (!o1.getColumns().get(i).getName().equals(o2.getColumns().get(i).getName())) {
                    return -1;
                }
            }

            if (o1.getSortColumns().size() != o2.getSortColumns().size()) {
                return -1;
            }

            for (int i = 0; i < o1.getSortColumns().size(); i++) {
                SortColumnEntity s1 = o1.getSortColumns().get(i);
                SortColumnEntity s2 = o2.getSortColumns().get(i);
                // Sort values are compared with equals, so both entries need a non-null sort.
                if (!s1.getName().equals(s2.getName()) || !s1.getSort().equals(s2.getSort())) {
                    return -1;
                }
            }

            return 0;
        } else {
            return -1;
        }

    }

    /**
     * Builds the clause text; cluster and columns must be set, while sort columns may be null or
     * empty and then the SORTED BY part is omitted. Example: HashCluster, columns a and b, sort a
     * ASC, 4 buckets gives "CLUSTERED BY ( a,b ) SORTED BY ( a asc )  INTO 4 BUCKETS", with a
     * double space before INTO.
     */
    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer(cluster.toString());
        stringBuffer.append(" ( ");
        for (int i = 0; i < columns.size(); i++) {
            String colName = columns.get(i).getName();
            stringBuffer.append(colName);
            // Comma only between names, never after the last.
            if (i < columns.size() - 1) {
                stringBuffer.append(",");
            }
        }
        stringBuffer.append(" ) ");

        if (sortColumns != null && sortColumns.size() > 0) {
            stringBuffer.append("SORTED BY ( ");
            for (int i = 0; i < sortColumns.size(); i++) {
                SortColumnEntity sortCol = sortColumns.get(i);
                stringBuffer.append(sortCol.getName() + " " + sortCol.getSort());
                if (i < sortColumns.size() - 1) {
                    stringBuffer.append(",");
                }
            }
            stringBuffer.append(" ) ");
        }

        stringBuffer.append(" INTO " + buckets + " BUCKETS");

        return stringBuffer.toString();
    }


    /**
     * toString yields the DDL keyword phrase that starts the clause.
     */
    public enum Cluster {
        HashCluster("CLUSTERED BY"), RangeCluster("RANGE CLUSTERED BY");
        private String name;

        Cluster(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * toString yields the lowercase keyword placed after each sort column name; description is a
     * separate longer label.
     */
    public enum Sort {
        ASC("asc", "sorted asc"), DESC("desc", "sorted desc");
        private String name;
        private String description;

        Sort(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return name;
        }
    }

}
