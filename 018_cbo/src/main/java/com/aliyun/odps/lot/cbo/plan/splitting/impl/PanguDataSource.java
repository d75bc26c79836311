/*
 * Enumerates the data files under a Pangu location as a lazy sequence of DataInfo entries.
 * getDataInfos lists the top level eagerly onto a stack. The iterator then walks the tree
 * depth-first: it pops entries, expands "subdata_" directories by pushing their children, and
 * skips other directories and filtered-out files. Because the stack is LIFO, entries come out in
 * reverse listing order. The native file system is opened on first use through getFs, which loads
 * the native library once per class. I/O failures anywhere are rethrown as RuntimeException.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.impl;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.fs.FileStatus;
import com.aliyun.odps.fs.FileSystem;
import com.aliyun.odps.fs.Path;
import com.aliyun.odps.lot.cbo.plan.splitting.DataInfo;
import com.aliyun.odps.lot.cbo.plan.splitting.DataSource;
import com.aliyun.odps.lot.cbo.plan.splitting.DataSourceDesc;
import com.aliyun.odps.meta.client.jni.PanguFileSystem;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PanguDataSource implements DataSource {

    private static final Log LOG = LogFactory.getLog(PanguDataSource.class);

    private static final String FS_DEFAULT = "pangu://localcluster";

    private PanguFileSystem fs;

    /**
     * This is static, so the native library is loaded at most once per class, even though each
     * instance opens its own file system.
     */
    private static boolean isLibLoaded = false;

    protected PanguFileSystem getFs() {
        if (fs == null) {
            if (!isLibLoaded) {
                System.loadLibrary("planner_pangu_file_system");
                isLibLoaded = true;
            }

            try {
                Configuration conf = new Configuration();
                conf.setClass("fs.pangu.impl", PanguFileSystem.class, FileSystem.class);
                conf.set("fs.defaultFS", FS_DEFAULT);
                conf.set("pangu.access.check", "false");

                fs = (PanguFileSystem) FileSystem.get(new URI(FS_DEFAULT), conf);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            LOG.info("initial the pangu file system.");
        }
        return fs;
    }

    protected boolean isDirectory(String path) throws IOException {
        return getFs().isDirectory(path);
    }

    protected FileStatus[] listStatus(String path) throws IOException {
        return getFs().listStatus(new Path(path));
    }

    protected boolean isValidDirectory(String fileName) {
        // Only non-empty directory names with the "subdata_" prefix are descended: "subdata_1" is
        // expanded, while "tmp" is logged and skipped.
        return !StringUtils.isEmpty(fileName) && fileName.startsWith("subdata_");
    }

    protected boolean isValidFile(String fileName) {
        // Rejects empty names, the exact name "schema" and hidden names that start with '.'. For
        // example, "part-0" passes, while ".crc" and "schema" do not.
        return !StringUtils.isEmpty(fileName) && !"schema".equals(fileName)
            && !fileName.startsWith(".");
    }

    /**
     * Pushes every child of uri, with no filtering; filtering happens later, when the iterator
     * pops each entry.
     */
    private void loadFileStatus(String uri, Stack<FileStatus> fileStatuses) throws IOException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("load uri: " + uri);
        }

        for (FileStatus file: listStatus(uri)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("load file: " + file.getPath().getName());
            }
            fileStatuses.push(file);
        }
    }

    @Override
    public Iterable<DataInfo> getDataInfos(DataSourceDesc dataSourceDesc) {

        String uri = dataSourceDesc.getLocation();
        Stack<FileStatus> fileStack = new Stack<>();
        try {
            // The top-level listing happens before the Iterable is returned, so a bad location
            // fails right away, not on the first hasNext.
            loadFileStatus(uri, fileStack);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return () -> new Iterator<DataInfo>() {
            // Has three states: null means not yet looked ahead, true means dataInfo holds the
            // next entry, and false means the walk is finished.
            Boolean hasNextData;

            DataInfo dataInfo = null;

            @Override
            public boolean hasNext() {
                if (hasNextData == null) {
                    try {
                        // Each pass either yields one file or consumes one stack entry. A popped
                        // directory pushes its children, so the loop keeps going until a valid
                        // file appears or the stack is empty.
                        while (!fileStack.isEmpty()) {
                            FileStatus file = fileStack.pop();
                            String fileName = file.getPath().getName();
                            String path = file.getPath().toString();
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("consume file: " + path);
                            }
                            if (file.isDir()) {
                                if (!isValidDirectory(fileName)) {
                                    LOG.warn(String.format("Ignore dir: %s", path));
                                    continue;
                                }
                                // The children go on top of the stack, so this subtree is drained
                                // before the entries that were already waiting.
                                loadFileStatus(path, fileStack);
                                continue;
                            }
                            if (!isValidFile(fileName)) {
                                LOG.warn(String.format("Ignore file: %s", path));
                                continue;
                            }
                            // The entry captures the FileStatus, so getSize reads the length
                            // recorded when the directory was listed.
                            dataInfo = new DataInfo() {

                                @Override
                                public String getUri() {
                                    return path;
                                }

                                @Override
                                public long getSize() {
                                    return file.getLen();
                                }
                            };
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("one data info: " + path);
                            }
                            hasNextData = true;
                            return hasNextData;
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    // Reached only when the stack is empty. The value stays false, so later
                    // hasNext calls return false without touching the stack.
                    hasNextData = false;
                }
                return hasNextData;
            }

            @Override
            public DataInfo next() {
                // This lets next be called without a prior hasNext; it runs the same lookahead.
                if (hasNextData == null) {
                    hasNextData = hasNext();
                }
                if (!hasNextData) {
                    throw new NoSuchElementException("No more file info.");
                }
                DataInfo aDataInfo = dataInfo;
                dataInfo = null;
                // Resetting to null makes the next hasNext look ahead again instead of returning
                // the entry it just handed out.
                hasNextData = null;
                return aDataInfo;
            }
        };
    }
}
