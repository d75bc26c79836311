package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

import com.aliyun.odps.lot.cbo.plan.splitting.io.SplitWriter;
import com.lmax.disruptor.LifecycleAware;
import com.lmax.disruptor.WorkHandler;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Final stage: writes each InputSplit taken from the ring buffer through the SplitWriter. The
 * counter is only logged at shutdown.
 */
public class DisruptorDumper implements Dumper, WorkHandler<InputSplit>, LifecycleAware {

    private static final Log LOG = LogFactory.getLog(DisruptorDumper.class);

    private final SplitWriter writer;
    private AtomicInteger counter = new AtomicInteger(0);

    public DisruptorDumper(SplitWriter writer) {
        this.writer = writer;
    }

    @Override
    public void onEvent(InputSplit event) throws Exception {
        consume(event);
        // Only reached if the write did not throw, so the count covers successful writes only.
        counter.incrementAndGet();
    }

    @Override
    public void consume(InputSplit inputSplit) throws Exception {
        writer.write(inputSplit);
    }

    @Override
    public void onStart() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("onStart Dumper");
        }
    }

    @Override
    public void onShutdown() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("onShutdown Dumper: " + counter.get());
        }
    }
}
