package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

import com.google.common.collect.Lists;
import com.lmax.disruptor.ExceptionHandler;
import com.lmax.disruptor.dsl.Disruptor;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shared failure point for the pipeline. It records the first error, counts down the shutdown
 * latch and halts every registered Disruptor when an event handler throws. The caller later calls
 * checkException to rethrow the stored error.
 */
public class DisruptorExceptionHandler implements ExceptionHandler {

    private static final Log LOG = LogFactory.getLog(DisruptorExceptionHandler.class);

    private List<Disruptor> disruptors = Lists.newArrayList();
    private volatile RuntimeException cause;
    private CountDownLatch shutdownLatch;

    public DisruptorExceptionHandler(CountDownLatch shutdownLatch) {
        this.shutdownLatch = shutdownLatch;
    }

    @Override
    public void handleEventException(Throwable ex, long sequence, Object event) {
        // if occur, force shutdown
        LOG.error(ExceptionUtils.getStackTrace(ex));
        // Recorded before halting, so the cause is in place by the time any waiter is released.
        setCause(ex);
        // Only Disruptors registered through addDisruptor before the failure are halted.
        for (Disruptor disruptor : disruptors) {
            disruptor.halt();
        }
    }

    @Override
    public void handleOnStartException(Throwable ex) {
    }

    @Override
    public void handleOnShutdownException(Throwable ex) {
        // ignore
    }

    /**
     * Only the first cause is kept; a checked Throwable is wrapped in a RuntimeException. The
     * latch is still counted down on every call, including later ones.
     */
    public void setCause(Throwable ex) {
        if (cause == null) {
            if (ex instanceof RuntimeException) {
                cause = (RuntimeException) ex;
            } else {
                cause = new RuntimeException(ex);
            }
        }
        shutdownLatch.countDown();
    }

    public void checkException() {
        if (cause != null) {
            // Rethrows the same stored instance each time it is called.
            throw cause;
        }
    }

    public void addDisruptor(Disruptor disruptor) {
        disruptors.add(disruptor);
    }
}
