package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

import com.lmax.disruptor.EventFactory;

/**
 * Lets the Disruptor pre-fill its ring buffer with reusable empty DataGroupEvent slots.
 */
public class DataGroupFactory implements EventFactory<DataGroupEvent> {

    @Override
    public DataGroupEvent newInstance() {
        return new DataGroupEvent();
    }

}
