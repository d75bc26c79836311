/*
 * Base for bridge splits, each of which yields its DataInfo list with a poison entry included.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.impl.HiveBridge;

import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.DataInfo;

import java.util.List;

public abstract class HiveBridgeSplit {
    /**
     * 本类对应的DataInfo列表，含毒丸
     */
    abstract List<DataInfo> generateDataInfoList();
}
