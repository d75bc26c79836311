/*
 * Holds one byte range of a file reported by the bridge and renders it as a range URI. Each
 * non-empty range becomes a data entry followed by a poison entry that shares its group.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.impl.HiveBridge;

import com.aliyun.odps.lot.cbo.plan.splitting.SplittingUtils;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.DataInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HiveBridgeFileSplit extends HiveBridgeSplit {
    private final String path;
    private final long start;
    private final long length;
    private final String groupName;

    public HiveBridgeFileSplit(String path, long start, long length) {
        this.path = path;
        this.start = start;
        this.length = length;
        // The group name comes from the identity hash code, because neither this class nor its
        // base overrides hashCode, and it ties the data entry to its poison entry.
        this.groupName = String.valueOf(hashCode());
    }

    @Override
    List<DataInfo> generateDataInfoList() {
        // A zero-length split yields nothing at all, not even a poison entry.
        if(this.length == 0) {
            return Collections.emptyList();
        } else {
            DataInfo di = new DataInfo();
            di.setUri(encodeInfo());
            di.setGroup(groupName);
            return Arrays.asList(new DataInfo[]{
                di,
                SplittingUtils.getPoisonDataInfo(groupName)
            });
        }
    }

    private String encodeInfo() {
        String location = path;
        if(location.toLowerCase().startsWith("mysql:")) {
            location = "jdbc:" + location;
        }
        return "range:" + location + ":" + length + ":" + start + "-" + (start + length - 1);
    }

}
