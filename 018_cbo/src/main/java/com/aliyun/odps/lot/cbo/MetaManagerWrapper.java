/*
 * Keeps one metadata-access wrapper per thread in a ThreadLocal. setMetaManager first closes any
 * wrapper the thread already holds, logging where and when that wrapper was created. It then
 * adapts the given Odps to an OdpsWrapper if needed, reads the mode flags from the configuration,
 * and stores the new wrapper. getInstance returns the thread's wrapper, building one from the
 * System properties when none is set. close shuts the underlying Odps and clears the calling
 * thread's slot, while the embedded monitor adds up META_LATENCY increments that getLatency
 * reports.
 */
package com.aliyun.odps.lot.cbo;

import com.aliyun.odps.compiler.meta.Caches;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Projects;
import com.aliyun.odps.lot.cbo.monitor.MetricsMonitor;
import com.aliyun.odps.meta.client.MetaConf;
import com.aliyun.odps.meta2.OdpsProvider;
import com.aliyun.odps.meta2.OdpsWrapper;
import com.aliyun.odps.profiling.MetaMetrics;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaManagerWrapper {
    private static final Logger LOG = LoggerFactory.getLogger(MetaManagerWrapper.class);

    /**
     * Each thread sees only its own wrapper. unsetMetaManager drops the entry without closing it.
     */
    private static ThreadLocal<MetaManagerWrapper> metaManagers = new ThreadLocal<MetaManagerWrapper>();

    private OdpsWrapper odps;
    private Status status;
    private long latency = 0L;

    /**
     * This flag defaults to true and is only overwritten when the mode is OFFLINE.
     */
    private boolean isOfflineForceFetchSize = true;

    private boolean isOfflineMode = false;
    private boolean isStrictMode = false;

    /**
     * This monitor only sums META_LATENCY values into latency; every other metric is ignored, and
     * reset, report and close do nothing.
     */
    private MetricsMonitor monitor = new MetricsMonitor(){
        @Override
        public void increment(String name, long value) {
            if (MetaMetrics.META_LATENCY.name().equals(name)) {
                latency += value;
            }
        }

        @Override
        public void reset(String name, long value) {

        }

        public void report() throws IOException {

        }

        @Override
        public void close() throws IOException {

        }
    };

    public MetricsMonitor getMonitor() {
        return monitor;
    }

    /**
     * Captures a stack trace and a timestamp at construction, so that a wrapper found still
     * installed can report where and when it was made.
     */
    static class Status {
        Throwable createStackTrace = new Throwable("MetaManager Creation Exception");
        Date createTimeStamp = new Date();

        public Status() {
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("\ncreateStackTrace: \n");
            sb.append(ExceptionUtils.getFullStackTrace(createStackTrace));
            sb.append("\ncreateTimeStamp: \n");
            sb.append(createTimeStamp.toString());
            return sb.toString();
        }
    }

    /**
     * Runs before each install. A wrapper still held by this thread is logged with its creation
     * trace and then closed, and closing it also removes it from the ThreadLocal.
     */
    private static void checkThreadLocalMetaManager()
    {
        MetaManagerWrapper mm = metaManagers.get();
        if (mm != null) {
            LOG.warn(mm.getStatus().toString());
            mm.close();
        }
    }

    public static void unsetMetaManager()
    {
        metaManagers.remove();
    }

    private Status getStatus()
    {
        return status;
    }

    public static void setMetaManager(Odps odps, Properties properties)
    {
        checkThreadLocalMetaManager();
        OdpsWrapper odpsWrapper;
        if (odps instanceof OdpsWrapper) {
            odpsWrapper = (OdpsWrapper) odps;
        } else {
            // Adapter that forwards every call to the given Odps except write, which does nothing.
            odpsWrapper = new OdpsWrapper() {
                @Override
                public void write(OutputStream output) {

                }

                @Override
                public String getDefaultProject() {
                    return odps.getDefaultProject();
                }

                @Override
                public void setDefaultProject(String project) {
                    odps.setDefaultProject(project);
                }

                @Override
                public Projects getProjects() {
                    return odps.getProjects();
                }

                @Override
                public Caches getCaches() {
                    return odps.getCaches();
                }

                @Override
                public void close() {
                    odps.close();
                }
            };
        }
        // A null properties object gives a null MetaConf, which leaves all flags at their
        // defaults. A MetaConf is used as is, and any other Properties object is wrapped in a new
        // MetaConf.
        MetaConf metaConf =
                properties == null ?
                null :
                properties instanceof MetaConf ?
                        (MetaConf) properties :
                        new MetaConf(properties);
        metaManagers.set(new MetaManagerWrapper(odpsWrapper, metaConf));
    }

    public static void setMetaManager(Properties properties) {
        MetaConf metaConf =
                new MetaConf(properties);
        // The MetaConf built here is passed on as the properties, so the overload above reuses it
        // instead of wrapping it again.
        setMetaManager(OdpsProvider.provide(metaConf), metaConf);
    }

    public long getLatency() {
        return latency;
    }

    private MetaManagerWrapper(OdpsWrapper odps, MetaConf metaConf)
    {
        this.odps = odps;
        status = new Status();

        if (metaConf != null) {
            LOG.info("meta.mode: " + metaConf.getVar(MetaConf.ConfVar.META_MODE));
            // The mode is compared ignoring case, so "offline" also enables offline mode. The
            // force-fetch flag is read only in that mode.
            if ("OFFLINE".equalsIgnoreCase(metaConf.getVar(MetaConf.ConfVar.META_MODE))) {
                isOfflineMode = true;
                isOfflineForceFetchSize = metaConf.getBooleanVar(MetaConf.ConfVar.OFFLINE_FETCH_SIZE_FORCE);
            }

            // Strict mode is read whatever the meta mode is.
            isStrictMode = metaConf.getBooleanVar(MetaConf.ConfVar.META_EXCEPTION_THROW);
        }
    }

    public OdpsWrapper getOdps()
    {
        return odps;
    }

    public boolean isOfflineMode() {
        return isOfflineMode;
    }

    public boolean isStrictMode() {
        return isStrictMode;
    }


    public boolean isOfflineForceFetchSize() {
        return isOfflineForceFetchSize;
    }

    public static MetaManagerWrapper getInstance()
    {
        // When the thread has no wrapper yet, one is created from the System properties and then
        // read back from the ThreadLocal.
        MetaManagerWrapper metaManager =  metaManagers.get();
        if (metaManager == null) {
            LOG.warn("No existing meta manager found! Create the meta manager wrapper by default.");
            setMetaManager(System.getProperties());
            metaManager = metaManagers.get();
        }
        return metaManager;
    }

    /**
     * The entry removed is the calling thread's own, not necessarily the entry of the thread that
     * created this wrapper.
     */
    public void close() {
        odps.close();
        metaManagers.remove();
        LOG.info("The metaManager has been closed.");
    }
}
