/*
 * Routes each record to a per-name output queue chosen from one of its columns, creating the queue
 * and its loaders the first time a name is seen. Each queue is drained by a fixed number of Loader
 * workers, each with its own sink from the factory. All of them are registered in the inherited
 * work group, so the base run waits for them. At shutdown one empty record goes to each queue as
 * its end marker.
 */
package com.aliyun.odps.etl.core;

import com.aliyun.odps.etl.core.api.ETLRuntimeException;
import com.aliyun.odps.etl.core.api.MultiSinkFactory;
import com.aliyun.odps.etl.core.api.Record;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispatcherMult extends DispatcherBase {
    /**
     * Keyed by formatted sink name; read and written only from the dispatcher thread, never by the
     * loaders.
     */
    private final Map<String, BlockingQueue<Record>> outputs;
    int outputQueueSize = 50000;
    private final static Logger LOGGER = LoggerFactory.getLogger(DispatcherMult.class);
    String colname;
    String sinkNamePattern;
    MultiSinkFactory sinkFactory;
    int workers;

    public DispatcherMult(String colname, String sinkNamePattern, MultiSinkFactory sinkFactory, int workers) {
        outputs = new HashMap<String, BlockingQueue<Record>>();
        this.colname = colname;
        this.sinkNamePattern = sinkNamePattern;
        this.sinkFactory = sinkFactory;
        this.workers = workers;
    }

    @Override
    protected void poisonDownstream() {
        // One marker per queue is enough, because each Loader puts it back after reading it so the
        // other workers on that queue see it too.
        for (BlockingQueue<Record> output : outputs.values()) {
            try {
                output.put(new Record());
            } catch (InterruptedException ignore) {
            }
        }
    }

    @Override
    protected void dispatchRecord(Record record) throws ETLRuntimeException {
        // Throwing makes the base loop log and drop the record.
        if (!record.has(colname)) {
            LOGGER.warn("Target not found. Discard record: " + record);
            throw new ETLRuntimeException("Sink not found to dispatch: " + record);
        }
        // For example pattern "part_%s" with column value 7 gives the sink name "part_7".
        String sinkName = String.format(sinkNamePattern, record.get(colname));
        if (!outputs.containsKey(sinkName)) {
            //sink not registered, create a new sink and loader
            BlockingQueue<Record> output = new ArrayBlockingQueue<Record>(outputQueueSize);
            outputs.put(sinkName, output);
            // Every worker gets a fresh sink from newSink but reads the same queue, so the records
            // for one name are split among them.
            for (int i = 0; i < workers; i++)
                wg.spawnWorker(new Loader(sinkName + "-" + i, output, sinkFactory.newSink(sinkName)));
            LOGGER.info("Load new sink: " + sinkName + ", workers: " + workers);
        }
        try {
            outputs.get(sinkName).put(record);
        } catch (InterruptedException ignore) {
        }
    }
}
