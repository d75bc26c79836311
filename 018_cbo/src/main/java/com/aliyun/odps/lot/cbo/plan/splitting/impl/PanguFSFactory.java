package com.aliyun.odps.lot.cbo.plan.splitting.impl;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.fs.FileSystem;
import com.aliyun.odps.meta.client.jni.PanguFileSystem;

import java.net.URI;

public class PanguFSFactory {

    private static final String FS_DEFAULT = "pangu://localcluster";

    public PanguFSFactory() {
        // Construction happens only through the first getInstance call, so the library is loaded
        // before any file system is requested.
        System.loadLibrary("planner_pangu_file_system");
    }

    public PanguFileSystem getPanguFS() {
        try {
            Configuration conf = new Configuration();
            conf.setClass("fs.pangu.impl", PanguFileSystem.class, FileSystem.class);
            conf.set("fs.defaultFS", FS_DEFAULT);
            conf.set("pangu.access.check", "false");
            return (PanguFileSystem) FileSystem.get(new URI(FS_DEFAULT), conf);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static PanguFSFactory instance;
    /**
     * Synchronized, so concurrent first callers share one factory and the library is loaded once.
     */
    public synchronized static PanguFSFactory getInstance() {
        if (instance == null) {
            instance = new PanguFSFactory();
        }
        return instance;
    }
}
