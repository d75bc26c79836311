/*
 * Feeds the pipeline by copying each data source description's group and location into a
 * DataGroupEvent slot and publishing it. Any failure is recorded through the shared exception
 * handler. The shutdown latch is counted down however the loop ends.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

import com.aliyun.odps.lot.cbo.plan.splitting.DataSourceDesc;
import com.lmax.disruptor.RingBuffer;

import java.util.concurrent.CountDownLatch;

public class DataSourcePublisher implements Runnable {

    private Iterable<DataSourceDesc> dataSourceDescs;
    private RingBuffer<DataGroupEvent> dataGroups;
    private CountDownLatch shutdownLatch;
    private DisruptorExceptionHandler exceptionHandler;

    public DataSourcePublisher(Iterable<DataSourceDesc> dataSourceDescs,
                               RingBuffer<DataGroupEvent> dgBuffer,
                               CountDownLatch shutdownLatch,
                               DisruptorExceptionHandler exceptionHandler) {
        this.dataSourceDescs = dataSourceDescs;
        this.dataGroups = dgBuffer;
        this.shutdownLatch = shutdownLatch;
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public void run() {
        try {
            for (DataSourceDesc dataSourceDesc : dataSourceDescs) {
                // Blocks until the ring buffer has a free slot, so a slow downstream stage
                // throttles this loop.
                long seq = dataGroups.next();

                try {
                    DataGroupEvent dgEvent = dataGroups.get(seq);
                    dgEvent.setGroup(dataSourceDesc.getGroup());
                    dgEvent.setUri(dataSourceDesc.getLocation());
                } finally {
                    // Publishing in finally releases the claimed sequence even if filling the slot
                    // throws; an unpublished sequence would stall every consumer behind it.
                    dataGroups.publish(seq);
                }
            }
        } catch (Exception e) {
            // The exception is stored rather than rethrown so the waiting caller can raise it
            // later through checkException.
            exceptionHandler.setCause(e);
        } finally {
            // Runs on success and on failure, so the caller waiting on this latch is always
            // released.
            shutdownLatch.countDown();
        }
    }
}
