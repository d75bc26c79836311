/*
 * Pulls records from a source on its own thread and puts each into the dispatcher's input queue,
 * counting them in a metric registered with the metrics printer under "extractor". It stops when
 * the source returns null or throws. It sends no end marker itself, so the caller must signal the
 * end to the dispatcher after this thread finishes.
 */
package com.aliyun.odps.etl.core;

import com.aliyun.odps.etl.core.api.ETLRuntimeException;
import com.aliyun.odps.etl.core.api.Extractable;
import com.aliyun.odps.etl.core.api.Record;
import com.aliyun.odps.etl.core.utils.HumanRead;
import com.aliyun.odps.etl.core.utils.Metric;
import com.aliyun.odps.etl.core.utils.MetricsPrinter;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Extractor implements Runnable {
    Extractable source;
    private BlockingQueue<Record> output;
    private final static Logger LOGGER = LoggerFactory.getLogger(Extractor.class);
    Metric count;

    public Extractor(Extractable source, BlockingQueue<Record> output) {
        this.source = source;
        this.output = output;
        this.count = new Metric(0);
        MetricsPrinter.addMetric("extractor", count);
    }

    @Override
    public void run() {
        Record record;
        try {
            long start = System.currentTimeMillis();
            while ((record = source.extractRecord()) != null) {
                // put blocks when the queue is full, so extraction never runs ahead of the
                // dispatcher by more than the queue's capacity.
                output.put(record);
                count.increment();
            }
            // One millisecond is added so the rate below cannot divide by zero.
            long elapsedMillis = (System.currentTimeMillis() - start) + 1;

            long cnt = this.count.getCurrent();
            LOGGER.debug(String.format("Extractor retired. extract %s records in %s, %s R/s", HumanRead.number(cnt), HumanRead.seconds(elapsedMillis / 1000), HumanRead.number(cnt * 1000 / elapsedMillis)));
        } catch (ETLRuntimeException e) {
            // A source error ends extraction early; records already queued still flow on, and the
            // thread ends normally.
            LOGGER.error("Runtime error occured in Extractor: " + e.getMessage());
            if (LOGGER.isDebugEnabled())
                e.printStackTrace();
        } catch (InterruptedException ignore) {
        }
    }
}
