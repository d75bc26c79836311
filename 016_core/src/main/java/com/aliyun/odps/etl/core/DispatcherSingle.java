/*
 * Feeds every dispatched record into one bounded output queue drained by a fixed number of Loader
 * workers. initialize spawns the loaders before the first record is taken, each with its own sink
 * from the factory. poisonDownstream ends them all with one empty record that the loaders pass
 * among themselves.
 */
package com.aliyun.odps.etl.core;

import com.aliyun.odps.etl.core.api.ETLRuntimeException;
import com.aliyun.odps.etl.core.api.Record;
import com.aliyun.odps.etl.core.api.SingleSinkFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispatcherSingle extends DispatcherBase {
    private final static Logger LOGGER = LoggerFactory.getLogger(DispatcherSingle.class);
    BlockingQueue<Record> output;
    SingleSinkFactory factory;
    int workers;

    public DispatcherSingle(SingleSinkFactory factory, int workers) {
        super();
        output = new ArrayBlockingQueue<Record>(50000);
        this.factory = factory;
        this.workers = workers;
    }

    @Override
    protected void initialize() {
        // Loader ids are the worker index, so the metrics are named "loader-0", "loader-1" and so
        // on.
        for (int i = 0; i < workers; i++) {
            Loader loader = new Loader(i + "", output, factory.getSink());
            wg.spawnWorker(loader);
        }
        String plurality = workers == 1 ? "" : "s";
        LOGGER.debug("Load single sink with " + workers + " worker" + plurality);
    }

    @Override
    protected void dispatchRecord(Record record) throws ETLRuntimeException {
        try {
            // Blocks while the queue is full, which holds the dispatcher to the loaders' pace.
            output.put(record);
        } catch (InterruptedException ignore) {
        }
    }

    @Override
    protected void poisonDownstream() {
        try {
            output.put(new Record());
        } catch (InterruptedException ignore) {
        }
    }

    public BlockingQueue<Record> getDownstream() {
        return  output;
    }
}
