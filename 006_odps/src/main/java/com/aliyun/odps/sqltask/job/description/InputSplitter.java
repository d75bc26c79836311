/*
 * Lists the files under each task's input directories on a thread pool, then cuts them into splits
 * grouped per task. The workers share pathList as a work queue, appending subdirectories as they
 * find them, and record file sizes into fileMetas under one lock. run waits up to an hour and
 * rethrows any failure a worker recorded. split then cuts large files into fixed-size pieces and
 * packs small files and tails into groups, so the result maps each task to a list of groups, each
 * group being a list of SplitInfo.
 */
package com.aliyun.odps.sqltask.job.description;

import com.aliyun.odps.fs.FileStatus;
import com.aliyun.odps.fs.FileSystem;
import com.aliyun.odps.fs.Path;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.GlobalDependencyFactory;
import com.aliyun.odps.sqltask.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class InputSplitter {
    private Logger logger;
    private GlobalDependencyFactory df;
    private int threadNum;
    private Map<String, LinkedList<String>> pathList;
    private Map<String, Map<String, Long>> fileMetas;
    private Map<String, Long> splitSize;
    private Map<String, List<List<SplitInfo>>> splitInfos;
    /**
     * Written by a worker that throws, and read after the pool has terminated, so a listing error
     * in any thread aborts the whole run.
     */
    private volatile Throwable failure;

    /**
     * splitSize is in MB per task. The lists in paths are consumed by the workers, which poll
     * them, so the caller's map is emptied. Each task gets an empty meta map up front so that
     * workers only ever putAll into an existing map.
     */
    public InputSplitter(int threadNum, Map<String, Long> splitSize, Map<String, LinkedList<String>> paths) {
        logger = DependencyProvider.getDependencyFactory().getLogger();
        df = DependencyProvider.getDependencyFactory();
        splitInfos = new HashMap<String, List<List<SplitInfo>>>();
        fileMetas = new HashMap<String, Map<String, Long>>();
        this.threadNum = threadNum;
        this.pathList = paths;
        this.splitSize = splitSize;

        for (String taskName : paths.keySet()) {
            fileMetas.put(taskName, new HashMap<String, Long>());
        }
    }

    public Map<String, List<List<SplitInfo>>> run() {
        ExecutorService pool = Executors.newFixedThreadPool(threadNum);
        // Each worker keeps pulling directories until none is left, so the threadNum workers share
        // a single queue.
        for (int i = 0; i < threadNum; ++i) {
            pool.execute(new GetFileMeta());
        }
        try {
            // shutdown accepts no new work but lets the submitted workers finish; awaitTermination
            // then blocks until they do or the hour runs out.
            pool.shutdown();
            // After an hour the workers are interrupted and the listing fails rather than
            // splitting on incomplete metadata.
            if (!pool.awaitTermination(3600, TimeUnit.SECONDS)) {
                pool.shutdownNow();
                logger.logError("Failed to get file meta.");
                throw new RuntimeException("Timed out getting file meta.");
            }
        } catch (InterruptedException e) {
            logger.logError("Failed to get file meta.");
            pool.shutdownNow();
            throw new RuntimeException(e);
        }
        // Exceptions thrown inside execute() never reach this thread, so the worker stores the
        // exception in failure and it is rethrown here.
        if (failure != null) {
            logger.logError("Failed to get file meta.");
            throw new RuntimeException(failure);
        }

        split();

        return splitInfos;
    }

    /**
     * Pieces too small to stand alone collect in remains, and mergeRemains packs them only after
     * every large file has been cut.
     */
    private void split() {
        Map<String, List<SplitInfo>> remains = new HashMap<String, List<SplitInfo>>();
        logger.logDiag("Start split inputs");

        splitBigFile(remains);

        mergeRemains(remains);

    }

    private void splitBigFile(Map<String, List<SplitInfo>> remains) {
        for (Map.Entry<String, Map<String, Long>> entry : fileMetas.entrySet()) {
            String taskName = entry.getKey();
            // Every task in paths needs an entry in splitSize, or unboxing throws. With 256 MB,
            // sSize is 268435456 bytes and mergeLimit is half of that.
            long sSize = splitSize.get(taskName) * 1024 * 1024; //MB to byte
            long mergeLimit = sSize / 2;
            splitInfos.put(taskName, new ArrayList<List<SplitInfo>>());
            remains.put(taskName, new LinkedList<SplitInfo>());

            Map<String, Long> metas = entry.getValue();
            for (Map.Entry<String, Long> meta : metas.entrySet()) {
                long fileSize = meta.getValue();
                String fileName = meta.getKey();

                if (fileSize == 0) {
                    SplitInfo info = new SplitInfo(fileName, fileSize, 0, fileSize);
                    remains.get(taskName).add(info);
                    continue;
                }
                // Files under half a split are left whole to be merged; anything larger is cut.
                if (fileSize < mergeLimit) {
                    SplitInfo info = new SplitInfo(fileName, fileSize, 0, fileSize);
                    remains.get(taskName).add(info);
                } else {
                    long offset = 0;
                    double slop = 0.1;// if the rest size is smaller than sSize + slop*sSize, don't split it any more
                    // With a 256 MB split and a 600 MB file the bound is 318.4 MB. This gives
                    // splits [0, 256 MB) and [256 MB, 512 MB), then stops at offset 512 MB with an
                    // 88 MB tail. A 280 MB file yields no split at all and goes whole to remains.
                    while (offset <= fileSize - sSize * (1 + slop)) {
                        List<SplitInfo> info = new ArrayList<SplitInfo>();
                        info.add(new SplitInfo(fileName, fileSize, offset, offset+sSize-1));
                        splitInfos.get(taskName).add(info);
                        // end is inclusive, so the next split starts right after the previous
                        // split's last byte; the tail below starts at offset for the same reason.
                        offset = info.get(0).end + 1;
                    }
                    // After the loop the remaining bytes are under 1.1 times the split size; they
                    // become one piece in remains rather than a split of their own.
                    if (offset < fileSize) { //add last split
                        SplitInfo info = new SplitInfo(fileName,fileSize,offset,fileSize-1);
                        remains.get(taskName).add(info);
                    }
                }
            }
        }
    }

    private void mergeRemains(Map<String, List<SplitInfo>> remains) {
        long maxFileCount = 12*10;
        for (Map.Entry<String, List<SplitInfo>> entry : remains.entrySet()) {
            // The cast holds because splitBigFile stores a LinkedList for every task, which lets
            // poll drain it in order.
            LinkedList<SplitInfo> remainder = (LinkedList) entry.getValue();
            if (remainder.isEmpty()) { continue; }

            String taskName = entry.getKey();
            long mergeLimit = splitSize.get(taskName) * 1024 * 1024; //MB to byte
            List<SplitInfo> pie = null;
            long currSize = 0;
            long currNum = 0;
            while (!remainder.isEmpty()) {
                if (pie == null) {
                    pie = new ArrayList<SplitInfo>();
                }
                SplitInfo info = remainder.poll();
                // A piece joins the current group while the running size stays under the split
                // size and the group holds fewer than 12 pieces; otherwise the current group is
                // emitted and the piece starts a new one. Pieces of 100, 100 and 100 MB under a
                // 256 MB limit give [100, 100] and then [100]. Sizes are counted as end minus
                // start.
                if (info.end-info.start + currSize < mergeLimit && currNum < 12) {
                    currNum++;
                    currSize += info.end-info.start;
                } else {
                    splitInfos.get(taskName).add(pie);
                    pie = new ArrayList<SplitInfo>();
                    currNum = 1;
                    currSize = info.end-info.start;
                }
                pie.add(info);
            }
            // Emits the last open group, which the loop itself never flushes.
            if (!pie.isEmpty()) {
                splitInfos.get(taskName).add(pie);
            }
        }
    }

    /**
     * Worker that repeatedly takes one queued directory, lists it, and records its files and
     * subdirectories.
     */
    class GetFileMeta implements Runnable {
        // shared by all workers so that access to pathList and fileMetas is serialized
        Object lock = InputSplitter.this;

        public void run() {
            try {
                getMetasForAllFiles();
            } catch (RuntimeException e) {
                failure = e;
                throw e;
            }
        }

        private void getMetasForAllFiles() {
            // The scan below ends the loop by returning once no task has a queued directory. A
            // subdirectory queued later by a busy worker is still picked up by that worker on its
            // next pass.
            while (!pathList.isEmpty()) {
                String dir = null;
                String taskName = null;
                // Tasks are scanned in map order, and the head of the first non-empty directory
                // queue is taken.
                synchronized (lock) {
                    for (Map.Entry<String, LinkedList<String>> es : pathList.entrySet()) {
                        LinkedList<String> dirs = es.getValue();
                        taskName = es.getKey();
                        if (!dirs.isEmpty()) {
                            dir = dirs.poll();
                            break;
                        }
                    }
                }
                if (dir == null) {
                    return;
                }
                getMetaFromFileSystem(taskName, dir);
            }
        }

        private void getMetaFromFileSystem(String taskName, String dir) {
            logger.logDiag("Get files meta from dir:" + dir);
            FileSystem fs = df.getPanguFileSystem();

            // The trailing slash lets child names be appended directly to form subdirectory paths.
            if (!dir.endsWith("/")) { dir += "/"; }
            Path path = new Path(dir);
            FileStatus[] stList;

            try {
                // A listing failure becomes a RuntimeException, which run() in this class records
                // in failure.
                stList = fs.listStatus(path);
            } catch (IOException e) {
                logger.logWarning("Failed to get meta for:" + dir + ". " + e.getMessage());
                throw new RuntimeException(e);
            }

            logger.logDiag("Got meta num:" + stList.length);

            Map<String, Long> metas = new HashMap<String, Long>();
            // Subdirectories are queued under the same task, so the traversal recurses through the
            // whole tree. Files are keyed by full path with their length, gathered locally and
            // merged under the lock in one step.
            for (FileStatus st : stList) {
                if (st.isDir()) {
                    synchronized (lock) {
                        pathList.get(taskName).add(dir + st.getPath().getName());
                    }
                } else {
                    metas.put(st.getPath().toString(), st.getLen());
                }
            }
            if (!metas.isEmpty()) {
                synchronized (lock) {
                    fileMetas.get(taskName).putAll(metas);
                }
            }
        }
    }

}
