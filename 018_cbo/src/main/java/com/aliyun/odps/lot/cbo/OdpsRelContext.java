/*
 * Holds per-optimization state that planner components reach through the planner context;
 * getInstance unwraps it from a cluster's planner. It maps RelNode ids to operator ids and to
 * output ids. It carries services registered from outside, and it creates the timer, provenance
 * tracer and metrics listener lazily on first request. The constructor builds the UDF class loader
 * under a privileged action, along with a sequential canonizer, a column stat reference and a data
 * version exception manager. close releases the class loader, and getters for anything never
 * registered return null.
 */
package com.aliyun.odps.lot.cbo;

import com.aliyun.odps.compiler.exception.DataVersionExceptoinManager;
import com.aliyun.odps.compiler.function.FunctionResolver;
import com.aliyun.odps.compiler.hint.Hint;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.lot.cbo.converter.pot.handler.hbo.HBOTaskPlan;
import com.aliyun.odps.lot.cbo.freeride.ColumnStatRef;
import com.aliyun.odps.lot.cbo.log.OptimizerLogger;
import com.aliyun.odps.lot.cbo.monitor.MetricsMonitor;
import com.aliyun.odps.lot.cbo.plan.CreateTableAs;
import com.aliyun.odps.lot.cbo.provenance.ProvenanceTracer;
import com.aliyun.odps.lot.cbo.udf.UDFClassLoader;
import com.aliyun.odps.lot.cbo.utils.Canonizer;
import com.aliyun.odps.lot.cbo.utils.OdpsTimer;
import com.aliyun.odps.lot.cbo.utils.SequentialCanonizer;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.volcano.PlannerMetricsListener;
import org.apache.calcite.rel.RelNode;

/**
 * Optimizer state shared through the planner context.
 */
public class OdpsRelContext implements Closeable {
    /**
     * Keyed by RelNode.getId() rather than by the node itself. Registering the same id again
     * replaces the earlier operator id.
     */
    private Map<Integer, String> nodeId2OpId = Maps.newHashMap();
    private Map<Integer, String> nodeId2OpOutputId = Maps.newHashMap();
    private boolean localMode;
    /**
     * getTimer reads its timeout from this config when it first builds the timer.
     */
    private OptimizerConfig config = new OptimizerConfig();
    private boolean unsafeCast;

    private UDFClassLoader udfClassLoader;
    private TypeConversion typeConversion;
    private OptimizerLogger logger;

    /**
     * Names passed to cached(); a set is used so that repeats can be detected.
     */
    private Set<String> cached = new HashSet<>();

    private FunctionResolver functionResolver;

    private Map<RelNode, RelNode> freerideAdhocSinks;

    private MetricsMonitor monitor;

    private OdpsTimer timer;

    private Canonizer<Integer> canonizer;

    private PlannerMetricsListener listener;

    private ProvenanceTracer tracer;

    private Map<String, Integer> opIdCounter;

    private Map<String, List<Hint>> hints;

    private HBOTaskPlan hboTaskPlan;

    private Map<RelNode, String> relNode2TaskId;

    private ColumnStatRef columnStatRef;

    private CreateTableAs createTableAs;

    private DataVersionExceptoinManager dataVersionExceptionManager;

    public CreateTableAs getCtas() {
        return createTableAs;
    }

    public ColumnStatRef getColumnStatRef() {
        return columnStatRef;
    }

    public Map<String, Integer> getOpIdCounter() {
        return opIdCounter;
    }

    public OdpsRelContext() {
        // The class loader is created inside doPrivileged, with this class's own loader as its
        // parent.
        udfClassLoader = AccessController.doPrivileged(
            (PrivilegedAction<UDFClassLoader>)
                () -> new UDFClassLoader(OdpsRelContext.class.getClassLoader())
        );
        canonizer = new SequentialCanonizer(1024L);
        columnStatRef = new ColumnStatRef();
        dataVersionExceptionManager = new DataVersionExceptoinManager();
    }

    public MetricsMonitor getMonitor() {
        return monitor;
    }

    public void registerTypeConversion(TypeConversion typeConversion) {
        this.typeConversion = typeConversion;
    }

    public TypeConversion getTypeConversion() { return typeConversion; }

    /**
     * Each call wraps the given compiler logger in a new OptimizerLogger, replacing the previous
     * one.
     */
    public void registerLogger(Logger logger) { this.logger = new OptimizerLogger(logger); }

    public OptimizerLogger getLogger() { return logger; }

    public void registerFunctionResolver(FunctionResolver functionResolver) {
        this.functionResolver = functionResolver;
    }

    public OdpsTimer getTimer() {
        // The timer is built once from odps.optimizer.cbo.timeout.millis, and defaults to
        // Long.MAX_VALUE when that key is unset. Config changes made after the first call do not
        // reach the timer.
        if (null == timer) {
            timer = new OdpsTimer(config.getLong("odps.optimizer.cbo.timeout.millis", Long.MAX_VALUE));
        }
        return timer;
    }

    public ProvenanceTracer getProvenanceTracer() {
        if (null == tracer) {
            // ProvenanceTracer.instance() is called once, and the result is kept for later calls.
            tracer = ProvenanceTracer.instance();
        }
        return tracer;
    }

    public FunctionResolver getFunctionResolver() {
        return functionResolver;
    }

    /**
     * Returns null for a node whose id was never registered.
     */
    public String getOpOutputId(RelNode node) { return nodeId2OpOutputId.get(node.getId()); }
    public void registerOutput(RelNode node, String opOutputId) {
        nodeId2OpOutputId.put(node.getId(), opOutputId);
    }

    public void register(RelNode node, String opId) {
        nodeId2OpId.put(node.getId(), opId);
    }
    public String getOpId(RelNode node) {
        return nodeId2OpId.get(node.getId());
    }

    /**
     * get created OdpsRelContext from RelOptCluster
     * @param cluster
     * @return OdpsRelContext
     */
    public static OdpsRelContext getInstance(RelOptCluster cluster) {
        // Calcite's unwrap yields null when the planner context holds no OdpsRelContext.
        return cluster.getPlanner().getContext().unwrap(OdpsRelContext.class);
    }

    public boolean hasCtas() {
        return (createTableAs != null);
    }

    public void setCtas(String prjName, String tblName, Map<String, String> props) {
        // Each call replaces the previous CTAS target, and hasCtas returns true afterwards.
        this.createTableAs = new CreateTableAs(prjName, tblName, props);
    }

    public boolean isLocalMode() {
        return localMode;
    }

    public void setLocalMode(boolean localMode) {
        this.localMode = localMode;
    }

    public OptimizerConfig getConfig() {
        return config;
    }

    /**
     * A one-way flag: nothing in this class resets it to false.
     */
    public void setUnsafeCast() {
        this.unsafeCast = true;
    }

    public boolean hasUnsafeCast() {
        return this.unsafeCast;
    }

    public UDFClassLoader getUDFClassLoader() {
        return this.udfClassLoader;
    }

    /**
     * Returns true the first time a name is seen and false on every repeat. For example,
     * cached("x") returns true, then false.
     */
    public boolean cached(String cacheName) {
        return cached.add(cacheName);
    }

    public Map<RelNode, RelNode> getFreerideAdhocSinks() {
        return freerideAdhocSinks;
    }

    public void setFreerideAdhocSinks(Map<RelNode, RelNode> freerideAdhocSinks) {
        this.freerideAdhocSinks = freerideAdhocSinks;
    }

    public PlannerMetricsListener getListener() {
        if (null == listener) {
            // Built with this context on first use, unless setListener supplied a listener
            // earlier.
            listener = new PlannerMetricsListener(this);
        }
        return listener;
    }

    public void setListener(PlannerMetricsListener listener) {
        this.listener = listener;
    }

    @Override
    public void close() {
        // Closes the loader only when it is not already closed, so repeated close calls do
        // nothing. An IOException from closing is rethrown as a RuntimeException.
        if (null != udfClassLoader && !udfClassLoader.isClosed()) {
             AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                 try {
                     udfClassLoader.close();
                     return null;
                 } catch (IOException e) {
                     throw new RuntimeException("failed to clear the RelContext: " + e);
                 }
             });
        }
    }

    public void registerMonitor(MetricsMonitor metricsMonitor) {
        this.monitor = metricsMonitor;
    }

    public Canonizer<Integer> getCanonizer() {
        return canonizer;
    }

    public void setCanonizer(Canonizer<Integer> canonizer) {
        this.canonizer = canonizer;
    }

    public void registerOpIdCounter(Map<String, Integer> opIdCounter) {
        this.opIdCounter = opIdCounter;
    }

    public Map<String, List<Hint>> getHints() {
        return hints;
    }

    public void setHints(Map<String, List<Hint>> hints) {
        this.hints = hints;
    }

    public void registerHBOTaskPlan(HBOTaskPlan hboTaskPlan) {
        this.hboTaskPlan = hboTaskPlan;
    }

    public HBOTaskPlan getHboTaskPlan() {
        return hboTaskPlan;
    }

    public void registerRelNode2TaskId(Map<RelNode, String> relNode2TaskId) {
        this.relNode2TaskId = relNode2TaskId;
    }

    public Map<RelNode, String> getRelnode2TaskId() {
        return relNode2TaskId;
    }

    public DataVersionExceptoinManager getDataVersionExceptionManager() {
        return dataVersionExceptionManager;
    }

    public void registerDataVersionExceptionManager(DataVersionExceptoinManager manager) {
        // Replaces the manager the constructor created.
        this.dataVersionExceptionManager = manager;
    }
}
