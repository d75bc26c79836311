package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

import com.lmax.disruptor.EventFactory;

/**
 * Lets the Disruptor pre-fill its ring buffer with reusable empty DataInfo slots.
 */
public class DataInfoFactory implements EventFactory<DataInfo> {

    @Override
    public DataInfo newInstance() {
        return new DataInfo();
    }
}
