package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

import com.aliyun.odps.lot.cbo.plan.splitting.DataClient;
import com.aliyun.odps.lot.cbo.plan.splitting.SplittingUtils;
import com.google.common.collect.Lists;
import com.lmax.disruptor.InsufficientCapacityException;
import com.lmax.disruptor.LifecycleAware;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.WorkHandler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Walks a group's paths. Each path event is listed through the DataClient into data infos and
 * subpaths. The data infos go to the data ring buffer, and the subpaths go back onto the path ring
 * buffer tagged with the same group. Each group's path count goes up for every subpath queued and
 * down once per finished path event. When it reaches 0, a poison marker for the group is produced
 * and the group's latch is released. currentGroup is set per event and used throughout the
 * recursive walk.
 */
public class DisruptorExplorer implements DataExplorer, WorkHandler<PathEvent>,
        LifecycleAware {

    private static final Log LOG = LogFactory.getLog(DisruptorExplorer.class);

    private RingBuffer<PathEvent> pathBuffer;
    private RingBuffer<DataInfo> dataBuffer;

    private DataClient client;
    private DataGroup currentGroup;

    private AtomicInteger counter = new AtomicInteger(0);

    public DisruptorExplorer(RingBuffer<PathEvent> pathBuffer, RingBuffer<DataInfo> dataBuffer,
                             DataClient client) {
        this.pathBuffer = pathBuffer;
        this.dataBuffer = dataBuffer;
        this.client = client;
    }
    
    private void onExplore(PathEvent path) throws IOException {
        List<PathEvent> paths = Lists.newArrayList();
        List<DataInfo> dataInfos = Lists.newArrayList();
        // client.list fills both lists: data infos for the data buffer and subpaths to explore
        // next.
        client.list(path, dataInfos, paths);

        for (DataInfo di : dataInfos) {
            produce(di);
        }

        for (PathEvent subpath : paths) {
            try {
                // tryNext throws InsufficientCapacityException when the ring buffer is full
                long seq = pathBuffer.tryNext();
                try {
                    PathEvent pe = pathBuffer.get(seq);
                    pe.setPath(subpath.getPath());
                    pe.setGroup(currentGroup);
                } finally {
                    // Raised before publishing, so the subpath is counted before any other
                    // explorer can handle it and decrement. Example: the count is 1; listing finds
                    // 2 subpaths, so it becomes 3; this event's own decrement brings it to 2, and
                    // it reaches 0 only after both subpaths finish.
                    currentGroup.increasenPath();
                    pathBuffer.publish(seq);
                }
            } catch (InsufficientCapacityException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Insufficient capacity when: " + path, e);
                }
                // ring buffer is full, use current thread to process recursively
                onExplore(subpath);
            }
        }
    }

    @Override
    public void produce(DataInfo dataInfo) {
        // Blocks until the data buffer has room.
        long seq = dataBuffer.next();
        try {
            DataInfo event = dataBuffer.get(seq);
            // A record without its own group takes the name of the group being explored.
            event.setGroup(dataInfo.getGroup() == null ? currentGroup.getGroup()
                    : dataInfo.getGroup());
            event.setSize(dataInfo.getSize());
            event.setUri(dataInfo.getUri());
        } finally {
            dataBuffer.publish(seq);
        }
    }

    @Override
    public void consume(PathEvent path) {

        try {
            onExplore(path);
        } catch (IOException e) {
            // Consumer does not allow a checked IOException here, so it is wrapped.
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onEvent(PathEvent event) throws Exception {
        // Counts path events handled; only logged at shutdown.
        counter.incrementAndGet();
        currentGroup = event.getGroup();

        onExplore(event);

        // Balances the increment made when this path was queued, either by the grouper for a root
        // or by an explorer for a subpath.
        int nPath = currentGroup.decreasenPath();
        if (nPath == 0) {
            // finished all paths, produce POISON_DATA_INFO
            produce(SplittingUtils.getPoisonDataInfo(currentGroup.getGroup()));

            // signal
            currentGroup.getFinishedLatch().countDown();
        }
    }

    @Override
    public void onStart() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("onStart explorer");
        }
    }

    @Override
    public void onShutdown() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("onShutDown explorer: " + counter.get());
        }
    }
}
