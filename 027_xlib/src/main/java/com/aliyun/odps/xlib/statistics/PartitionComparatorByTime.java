/*
 * Orders table partitions ascending by their "time" partition value, using that value's compareTo.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.xlib.common.table.OdpsTablePartition;

import java.util.Comparator;

class PartitionComparatorByTime implements Comparator{
    public int compare(Object o1, Object o2) {
        OdpsTablePartition a = (OdpsTablePartition)o1;
        OdpsTablePartition b = (OdpsTablePartition)o2;
        return (a.getPartitionValue("time").compareTo(b.getPartitionValue("time")));
    }
}
