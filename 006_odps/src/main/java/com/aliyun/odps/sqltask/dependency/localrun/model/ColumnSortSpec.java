/*
 * Pairs a column meta with a sort direction, ascending unless stated. DataRow's comparators negate
 * a column's result when ascending is false. Two specs are equal only with the same direction and
 * equal metas, and meta equality checks only source and name.
 */
package com.aliyun.odps.sqltask.dependency.localrun.model;

import java.util.Objects;

public class ColumnSortSpec {
    public ColumnMeta colMeta;
    public boolean ascending;

    public ColumnSortSpec(ColumnMeta colMeta) {
        this(colMeta, true);
    }

    @Deprecated
    public ColumnSortSpec() {
    }

    public ColumnSortSpec(ColumnMeta colMeta, boolean ascending) {
        this.colMeta = colMeta;
        this.ascending = ascending;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ColumnSortSpec that = (ColumnSortSpec) o;
        return ascending == that.ascending && Objects.equals(colMeta, that.colMeta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(colMeta, ascending);
    }
}
