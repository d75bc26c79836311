/*
 * Moves records from a bounded input queue through an ordered chain of transformers and hands each
 * surviving record to a subclass for delivery. run works on its own thread, taking records until
 * the poison pill from suicide arrives. It then asks the subclass to signal its downstream queues
 * and waits for every loader spawned into the shared work group. Subclasses hook in through
 * initialize, dispatchRecord and poisonDownstream, and all three are called only from the run
 * thread.
 */
package com.aliyun.odps.etl.core;

import com.aliyun.odps.etl.core.api.ETLRuntimeException;
import com.aliyun.odps.etl.core.api.Record;
import com.aliyun.odps.etl.core.api.Transformable;
import com.aliyun.odps.etl.core.utils.HumanRead;
import com.aliyun.odps.etl.core.utils.WorkGroup;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispatcherBase implements Runnable {
    private final static Logger LOGGER = LoggerFactory.getLogger(DispatcherBase.class);
    /**
     * Matched by reference in run, so only this instance, put by suicide, stops the loop; an
     * ordinary empty Record from upstream never does.
     */
    private final static Record POISON_PILL = new Record();
    public final static Record DUMMY_PILL = new Record();
    private final static int INPUT_QUEUE_SIZE = 50000;

    protected List<Transformable> transformables;

    private final BlockingQueue<Record> input;
    /**
     * Collects the loader threads that subclasses spawn, so run can wait for all of them before
     * returning.
     */
    WorkGroup wg;

    public DispatcherBase() {
        transformables = new LinkedList<Transformable>();
        input = new ArrayBlockingQueue<Record>(INPUT_QUEUE_SIZE);
        wg = new WorkGroup();
    }

    protected BlockingQueue<Record> getUpstream() {
        return input;
    }

    /**
     * Replaces the whole list, so transformers added earlier through addTransformer are dropped.
     */
    public void registerTransformers(List<Transformable> transformables) {
        this.transformables = transformables;
    }

    public void addTransformer(Transformable t) {
        this.transformables.add(t);
    }

    public void suicide() {
        // put waits for room, so a full input queue still gets the pill after its records.
        try {
            getUpstream().put(POISON_PILL);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected void dispatchRecord(Record record) throws ETLRuntimeException {
        // to be overrided
    }

    protected void poisonDownstream() {
        // to be overrided
    }

    protected void initialize() {
        // to be overrided
    }

    @Override
    public void run() {
        initialize();

        try {
            Record record;
            long start = System.currentTimeMillis();
            long count = 0;
            while (true) {
                record = getUpstream().take();
                if (record == POISON_PILL) {
                    poisonDownstream();
                    // The added millisecond keeps the rate division from dividing by zero; for
                    // example 5000 records over 1999 ms gives 5000*1000/2000 = 2500 R/s.
                    long elapsedMillis = (System.currentTimeMillis() - start) + 1;
                    LOGGER.debug(String.format("Dispatcher retired. Dispatch %s records in %s, %s R/s", HumanRead.number(count), HumanRead.seconds(elapsedMillis / 1000), HumanRead.number(count * 1000 / elapsedMillis)));
                    try {
                        // Runs after poisonDownstream so the loaders can see their end markers and
                        // finish; a worker failure is logged and not rethrown.
                        wg.joinWorkers();
                    } catch (ExecutionException e) {
                        LOGGER.error("Error occured in dispatcher: " + e.getMessage());
                        if (LOGGER.isDebugEnabled())
                            e.printStackTrace();
                    }
                    return;
                }
                try {
                    // Transformers edit the record in place, in list order, and one that empties
                    // it ends the chain.
                    for (Transformable tran : transformables) {
                        tran.transform(record);
                        if (record.isEmpty())
                            break;
                    }
                    // Empty records are never passed on, because downstream loaders read an empty
                    // record as the end marker.
                    if (!record.isEmpty()) {
                        dispatchRecord(record);
                        count++;
                    }
                } catch (ETLRuntimeException e) {
                    // A failing record is logged with the number dispatched so far and dropped,
                    // and the loop goes on with the next one.
                    LOGGER.warn("[" + count + "]" + record + ": " + e.getMessage());
                }
            }
        } catch (InterruptedException ignore) {
        }
    }
}
