/*
 * Loads the hive bridge and execution engine jars through a URLClassLoader with no parent and
 * resolves every needed class and method once, in the constructor. getInputSplits then works only
 * through reflection. It builds a bridge Configuration from the plan settings, the table
 * properties and the input path, asks the wrapper for splits, and converts each FileSplit into a
 * HiveBridgeFileSplit. Because the loader is isolated, bridge classes are distinct from same-named
 * classes on the application class path, so values cross only as JDK types.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.impl.HiveBridge;

import com.google.common.collect.ImmutableMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 通过独立的URLClassLoader加载hive bridge相关jar, 以反射方式获取输入split
 */
class HiveBridgeWrapper {
    private final URLClassLoader loader;
    private final Class<?> hiveInputFormatWrapperClass;
    private final Method getSplitMethod;
    private final Class<?> jobConfClass;
    private final Method jobConfSetKvMethod;
    private final Class<?> fileSplitClass;
    private final Method fileSplitGetPathMethod;
    private final Method fileSplitGetStartMethod;
    private final Method fileSplitGetLengthMethod;
    private final Class<?> pathClass;
    private final Method pathToStringMethod;

    public HiveBridgeWrapper()
            throws MalformedURLException, ClassNotFoundException, NoSuchMethodException {
        // These are relative file URLs, so the jars are resolved against the process working
        // directory.
        URL[] urlArrays = {
                new URL("file:./ctasker.odps/lib/odps-hive-bridge.jar"),
                new URL("file:./ctasker.odps/lib/odps-execution-engine-dist.jar")
        };
        // With a null parent only bootstrap classes are shared, so the com.aliyun.odps classes
        // come from these jars rather than from the application.
        loader = new URLClassLoader(urlArrays, null);
        hiveInputFormatWrapperClass = loader
                .loadClass("com.aliyun.odps.hive.wrapper.HiveInputFormatWrapper");
        jobConfClass = loader.loadClass("com.aliyun.odps.conf.Configuration");
        jobConfSetKvMethod = jobConfClass.getMethod("set", new Class<?>[] {String.class, String.class});
        // Loading Configuration again through the same loader returns the same Class object as
        // jobConfClass, so the parameter types match.
        getSplitMethod = hiveInputFormatWrapperClass
                .getMethod("getSplits", loader.loadClass("com.aliyun.odps.conf.Configuration"), int.class);

        fileSplitClass = loader.loadClass("com.aliyun.odps.udf.impl.FileSplit");
        fileSplitGetPathMethod = fileSplitClass.getMethod("getPath");
        fileSplitGetStartMethod = fileSplitClass.getMethod("getStart");
        fileSplitGetLengthMethod = fileSplitClass.getMethod("getLength");

        pathClass = loader.loadClass("com.aliyun.odps.fs.Path");
        pathToStringMethod = pathClass.getMethod("toString");
    }

    public List<HiveBridgeSplit> getInputSplits(
            ImmutableMap<String, String> planSettings,
            ImmutableMap<String, String> tableProperties, String path)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // the bridge loader is the context ClassLoader while calling into the bridge
        ClassLoader oriClassLoader = Thread.currentThread().getContextClassLoader();
        List<HiveBridgeSplit> splits = new ArrayList<>();
        try {
            Thread.currentThread().setContextClassLoader(loader);
            // The storage_handler table property is passed to the wrapper constructor; if the key
            // is absent, null is passed.
            Object hiveInputFormatWrapper = hiveInputFormatWrapperClass
                    .getDeclaredConstructor(String.class)
                    .newInstance(tableProperties.get("storage_handler"));
            Object jobConf = jobConfClass.newInstance();
            for(Map.Entry<String, String> kv: planSettings.entrySet()) {
                jobConfSetKvMethod.invoke(jobConf, kv.getKey(), kv.getValue());
            }
            // Table properties are set after plan settings, so on a shared key the later set call
            // is the one applied last.
            for(Map.Entry<String, String> kv: tableProperties.entrySet()) {
                jobConfSetKvMethod.invoke(jobConf, kv.getKey(), kv.getValue());
            }
            // The input directory is set last, after both maps, from the event path.
            jobConfSetKvMethod
                    .invoke(jobConf, "mapreduce.input.fileinputformat.inputdir", path);

            // The result is cast to Object[] because the bridge's split type is visible only
            // through the bridge loader.
            Object[] bridgeSplits = (Object[])getSplitMethod.invoke(hiveInputFormatWrapper, jobConf,
                                                                    getSplitsNum(planSettings, path));
            for (Object bridgeSplit : bridgeSplits) {
                splits.add(ConvertSplit(bridgeSplit));
            }
        } finally {
            // Restoring the loader in finally means a failed bridge call doesn't leave this thread
            // on the bridge loader.
            Thread.currentThread().setContextClassLoader(oriClassLoader);
        }
        return splits;
    }

    private HiveBridgeSplit ConvertSplit(Object bridgeSplit)
            throws InvocationTargetException, IllegalAccessException {
        // The check requires an exact class match, so a subclass of FileSplit is rejected like any
        // other type.
        if(bridgeSplit.getClass() == fileSplitClass) {
            Object path = fileSplitGetPathMethod.invoke(bridgeSplit);
            String pathStr = (String)pathToStringMethod.invoke(path);
            // The casts rely on getStart and getLength returning long, which invoke boxes to Long.
            long start = (Long)fileSplitGetStartMethod.invoke(bridgeSplit);
            long length = (Long)fileSplitGetLengthMethod.invoke(bridgeSplit);
            return new HiveBridgeFileSplit(pathStr, start, length);
        } else {
            throw new RuntimeException("not support the hive bridge split type.");
        }
    }

    private int getSplitsNum(ImmutableMap planSettings, String path) {
        // For example, a jdbc path with odps.sql.jdbc.splits.num set to 4 requests 4 splits, the
        // same path without the key requests 1, and any other path passes 0; a non-numeric value
        // throws NumberFormatException.
        if(path.toLowerCase().startsWith("jdbc")) {
            return (Integer.valueOf((String)planSettings.getOrDefault("odps.sql.jdbc.splits" +
                                                                              ".num", "1")));
        } else {
            return 0;
        }
    }
}
