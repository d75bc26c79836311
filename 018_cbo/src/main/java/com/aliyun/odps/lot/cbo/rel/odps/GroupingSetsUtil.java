/*
 * Helpers for grouping-set aggregation: one returns a non-nullable BIGINT type, and the other
 * reports which grouping columns are left out of at least one grouping set.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;

public class GroupingSetsUtil {

    static public RelDataType getGroupingIdType(RelDataTypeFactory typeFactory) {
        return typeFactory.createTypeWithNullability(
                typeFactory.createSqlType(SqlTypeName.BIGINT), false);
    }

    /**
     * Unions groupSet minus each grouping set. For example, groupSet {0,1,2} with sets [{0,1},{0}]
     * gives {2} and then {1,2}, so the result is {1,2}. An empty groupSets list yields an empty
     * set.
     */
    static public Set<Integer> getForceNullableGroupColumns(ImmutableBitSet groupSet,
                                                            List<ImmutableBitSet> groupSets) {
        Set<Integer> groupColumns = Sets.newHashSet();
        ImmutableBitSet nullableColumns = ImmutableBitSet.of();
        for (ImmutableBitSet group : groupSets) {
            nullableColumns = nullableColumns.union(groupSet.except(group));
        }
        groupColumns.addAll(nullableColumns.asList());
        return groupColumns;
    }

}
