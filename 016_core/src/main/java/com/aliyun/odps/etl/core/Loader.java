/*
 * Drains one record queue into one sink on its own thread, counting loaded records in a metric
 * registered with the metrics printer. An empty record is the end marker: the loader puts a fresh
 * one back for any other loader reading the same queue, closes its sink and returns. Records the
 * sink rejects are logged and skipped. An I/O or runtime error outside a single record's load ends
 * the loader after logging.
 */
package com.aliyun.odps.etl.core;

import com.aliyun.odps.etl.core.api.ETLRuntimeException;
import com.aliyun.odps.etl.core.api.Loadable;
import com.aliyun.odps.etl.core.api.Record;
import com.aliyun.odps.etl.core.utils.HumanRead;
import com.aliyun.odps.etl.core.utils.Metric;
import com.aliyun.odps.etl.core.utils.MetricsPrinter;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Loader implements Runnable {
    private final Logger LOGGER = LoggerFactory.getLogger(Loader.class);
    private final BlockingQueue<Record> input;
    private final Loadable sink;
    Metric count;

    /**
     * The id goes into the metric name, so several loaders in one process report separately.
     */
    public Loader(String id, BlockingQueue<Record> input, Loadable sink) {
        this.input = input;
        this.sink = sink;
        this.count = new Metric(0);
        MetricsPrinter.addMetric("loader-" + id, count);
    }

    /**
     * Every loader built this way reports under the same metric name "loader".
     */
    public Loader(BlockingQueue<Record> input, Loadable sink) {
        this.input = input;
        this.sink = sink;
        this.count = new Metric(0);
        MetricsPrinter.addMetric("loader", count);
    }

    @Override
    public void run() {
        try {
            Record record;
            long start = System.currentTimeMillis();
            while (true) {
                record = input.take();
                // The marker is relayed before closing so that several loaders sharing one queue
                // each receive it; a single marker from the dispatcher thus stops all of them in
                // turn.
                if (record.isEmpty()) {
                    // reach the end
                    input.put(new Record());
                    // The sink is closed only after the end marker, so a record that failed does not
                    // keep the records before and after it from being committed.
                    sink.close();
                    // The extra millisecond keeps the rate division below from dividing by zero.
                    long elapsedMillis = (System.currentTimeMillis() - start) + 1;
                    long cnt = this.count.getCurrent();
                    LOGGER.debug(String.format("Loader retired. load %s records in %s, %s R/s", HumanRead.number(cnt), HumanRead.seconds(elapsedMillis / 1000), HumanRead.number(cnt * 1000 / elapsedMillis)));
                    return;
                }
                try {
                    sink.loadRecord(record);
                } catch (ETLRuntimeException e) {
                    // A failing record is logged and skipped, and the loader keeps running.
                    LOGGER.warn("[" + count.getCurrent() + "]" + record + ": " + e.getMessage());
                    continue;
                }
                // Reached only after a successful load, so the count leaves out skipped records.
                LOGGER.trace("write " + record.toString());
                count.increment();
            }
        } catch (IOException e) {
            LOGGER.error("IO error occurred in Loader: " + e.getMessage());
        } catch (ETLRuntimeException e) {
            // Only a runtime error from close lands here, since loadRecord failures are caught
            // inside the loop.
            LOGGER.error("Runtime error occurred in Loader: " + e.getMessage());
            if (LOGGER.isDebugEnabled())
                e.printStackTrace();
        } catch (InterruptedException ignore) {
        }
    }
}
