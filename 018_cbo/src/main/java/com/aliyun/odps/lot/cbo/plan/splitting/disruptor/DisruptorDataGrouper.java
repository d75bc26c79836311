package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

import com.lmax.disruptor.LifecycleAware;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.WorkHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Turns each data group event into the root path event for the explorers. It then holds its worker
 * thread until that group's exploration finishes. Each event gets a fresh DataGroup whose path
 * count starts at 1 for the root path. The explorers count it back to 0 and trip the group's
 * latch. The counter records how many groups this handler finished and is only logged at shutdown.
 */
public class DisruptorDataGrouper implements WorkHandler<DataGroupEvent>, LifecycleAware {

    private static final Log LOG = LogFactory.getLog(DisruptorDataGrouper.class);
    private RingBuffer<PathEvent> pathBuffer;
    private AtomicInteger counter = new AtomicInteger(0);

    public DisruptorDataGrouper(RingBuffer<PathEvent> pathBuffer) {
        this.pathBuffer = pathBuffer;
    }

    @Override
    public void onEvent(DataGroupEvent event) throws Exception {

        long seq = pathBuffer.next();

        CountDownLatch finishedLatch;
        try {
            PathEvent pathEvent = pathBuffer.get(seq);
            DataGroup dataGroup = new DataGroup(event.getGroup());
            // The count is set to 1 before publishing, so no explorer can see the group with a
            // count of 0 and finish it early.
            dataGroup.increasenPath();
            pathEvent.setGroup(dataGroup);
            pathEvent.setPath(event.getUri());

            finishedLatch = dataGroup.getFinishedLatch();
        } finally {
            pathBuffer.publish(seq);
        }

        // Waits at most 10 minutes. The return value is not checked, so the method goes on either
        // way.
        finishedLatch.await(10L, TimeUnit.MINUTES);
        if (LOG.isDebugEnabled()) {
            LOG.debug("end: dataGroup: " + event.getGroup() + " - " + event.getUri());
        }

        counter.incrementAndGet();
    }

    @Override
    public void onStart() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("onStart grouper");
        }
    }

    @Override
    public void onShutdown() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("onShutDown grouper: " + counter.get());
        }
    }
}
