/*
 * Turns one directory event into DataInfo entries. It asks a new HiveBridgeWrapper for the input
 * splits of the event path, using the plan settings and table properties fixed at construction. It
 * then appends each split's DataInfo list to infos, in split order. subDirs is never filled, so
 * this client reports no subdirectories, and any failure while loading or calling the bridge is
 * rethrown unchecked.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.impl.HiveBridge;

import com.aliyun.odps.lot.cbo.plan.splitting.DataClient;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.DataInfo;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.PathEvent;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HiveBridgeClient implements DataClient {
    private static final Log LOG = LogFactory.getLog(HiveBridgeClient.class);
    private final ImmutableMap<String, String> planSettings;
    private final ImmutableMap<String, String> tableProperties;

    public HiveBridgeClient(ImmutableMap<String, String> planSettings,
                            ImmutableMap<String, String> tableProperties) {
        this.planSettings = planSettings;
        this.tableProperties = tableProperties;
    }

    @Override
    public void list(PathEvent dir, List<DataInfo> infos, List<PathEvent> subDirs)
            throws IOException {
        List<HiveBridgeSplit> splits = null;
        try {
            // Each call builds a new wrapper and therefore a new class loader over the bridge
            // jars.
            splits = new HiveBridgeWrapper().getInputSplits(planSettings, tableProperties,
                                                           dir.getPath());
        } catch (Exception ex) {
            // Wrapping lets reflection and class-loading exceptions pass through list, whose
            // signature declares only IOException.
            throw new RuntimeException(ex);
        }
        generateDataInfoList(splits, infos);
    }

    private void generateDataInfoList(List<HiveBridgeSplit> splits, List<DataInfo> infos) {
        for(HiveBridgeSplit split: splits) {
            infos.addAll(split.generateDataInfoList());
        }
    }
}
