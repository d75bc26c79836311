/*
 * Builds a Pot execution plan by running an optimizer over a relational tree that the caller's
 * builder callback supplies. create() copies the logger, rule settings, type conversion, function
 * resolver, metadata and query context out of a CompilerContext, so initialize must run before
 * generate. generate times the call to toPot and rethrows four exception types unchanged. Any
 * other failure is either merged into the data-version manager or escaped and logged as a fatal
 * item, after which the manager is asked to throw. toPot picks the metrics monitors, asks
 * OptimizerFactory for an optimizer, registers the listeners and optimizes.
 */
package com.aliyun.odps.compiler;

import alsario.odps.midlot.Midlottask;
import alsario.odps.pot.Pot;

import com.aliyun.odps.compiler.compiler.CompilerComponent;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.exception.DataVersionException;
import com.aliyun.odps.compiler.exception.DataVersionExceptoinManager;
import com.aliyun.odps.compiler.exception.PlanMismatchException;
import com.aliyun.odps.compiler.function.FunctionResolver;
import com.aliyun.odps.compiler.log.CompilerLogItem;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.log.PerformanceCounter;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.QueryContext;
import com.aliyun.odps.compiler.meta.ScratchDir;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.lot.cbo.monitor.MetricsMonitor;
import com.aliyun.odps.lot.cbo.monitor.MulticastMetricsMonitor;
import com.aliyun.odps.lot.cbo.monitor.PlaybackMetricsMonitor;
import com.aliyun.odps.lot.cbo.monitor.ShenNongCounterJni;
import com.aliyun.odps.lot.cbo.monitor.ShennongMetricsMonitor;
import com.aliyun.odps.lot.cbo.plan.splitting.OdpsSplittingException;
import com.aliyun.odps.optimizer.Optimizer;
import com.aliyun.odps.optimizer.OptimizerFactory;
import com.aliyun.odps.optimizer.OptimizerListener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Properties;
import java.util.function.BiFunction;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.tools.FrameworkConfig;

public class PotGenerator implements CompilerComponent {
    Logger logger;
    Properties ruleSettings;
    TypeConversion typeConversion;
    FunctionResolver functionResolver;
    Odps odps;
    ScratchDir scratchDir;
    QueryContext queryContext;

    /**
     * Created fresh by each initialize and handed to the optimizer in toPot, so both the optimizer
     * and the catch block in generate record data-version causes into the same instance.
     */
    DataVersionExceptoinManager dataVersionExceptoinManager;

    public static PotGenerator create(CompilerContext context) {
        PotGenerator potGenerator = new PotGenerator();
        potGenerator.initialize(context);
        return potGenerator;
    }

    @Override
    public void initialize(CompilerContext context) {
        logger = context.getLogger();
        ruleSettings = context.getCompileCommand().getProperties();
        typeConversion = context.getTypeConversion();
        functionResolver = context.getFunctionResolver();
        odps = context.getOdps();
        scratchDir = context.getCompileCommand().getScratchDir();
        queryContext = context.getCompileCommand().getQueryContext();
        this.dataVersionExceptoinManager = new DataVersionExceptoinManager();
    }

    /**
     * Returns null when the optimizer failed with an exception that was logged as fatal and the
     * manager raised nothing; verify picks a full stack trace over e.toString() for the logged
     * detail.
     */
    Pot.ExecutionPlan generate(
        BiFunction<FrameworkConfig, RelOptCluster, RelNode> relNodeBuilder,
        boolean verify, /* whether to log the full stack trace */
        CompilerContext context
    ) {
        Pot.ExecutionPlan executionPlan = null;

        PerformanceCounter watch = new PerformanceCounter(logger);
        watch.start();

        try {
            logger.log(new CompilerLogItem(LogLevel.DIAG, "SubStatusLogger", "Optimizer.Start"));
            executionPlan = this.toPot(relNodeBuilder, context.getOptimizerListeners(), context.getMetricsMonitors());
        } catch (final DataVersionException | OutOfMemoryError | PlanMismatchException | OdpsSplittingException e) {
            throw e;
        } catch (final Exception | Error e) {
            // When the manager recognises a data-version cause it keeps it and nothing is logged
            // here; doThrow below is where that cause surfaces.
            if (!dataVersionExceptoinManager.tryFindDataVersionCauseAndMerge(e)) {
                String detail = null;

                if (verify) {
                    StringWriter buf = new StringWriter();
                    try (PrintWriter sw = new PrintWriter(buf)) {
                        e.printStackTrace(sw);
                    }
                    detail = buf.toString();
                } else {
                    detail = e.toString();
                }

                if (detail != null)
                    detail = escapeDetail(detail);

                // treat all other exceptions as fatal
                logger.log(new CompilerLogItem(
                    LogLevel.FATAL,
                    Token.EOF.pos(),
                    "PotGen",
                    "pot.gen.failed",
                    detail));
            }
        } finally {
            watch.logLatency("optimizer");
        }

        // Runs after both a successful optimize and a logged failure, so causes gathered by the
        // optimizer or the catch above are raised before any plan is returned.
        dataVersionExceptoinManager.doThrow();

        return executionPlan;
    }

    public static String escapeDetail(String detail) {
        if (detail == null)
            return null;

        StringBuilder buf = null;

        for (int i = 0; i < detail.length(); i++) {
            char c = detail.charAt(i);
            if (c > 127 || Character.isISOControl(c)) {
                // do not escape \r, \n, \t
                if (c != '\r' && c != '\n' && c != '\t') {
                    if (buf == null) {
                        // The builder is created only at the first char that needs escaping,
                        // copying the untouched prefix, so input without such chars comes back as
                        // the same instance.
                        buf = new StringBuilder(detail.length() + 10);
                        buf.append(detail, 0, i);
                    }
                    buf.append("\\u");
                    String hex = Integer.toHexString(c);
                    // Zero-pads to four digits; a Java char is at most 0xFFFF, so the hex never
                    // exceeds four digits.
                    for (int j = 0; j < 4 - hex.length(); j++) {
                        buf.append('0');
                    }
                    buf.append(hex);
                } else if (buf != null) {
                    buf.append(c);
                }
            } else if (buf != null) {
                buf.append(c);
            }
        }

        return buf == null ? detail : buf.toString();
    }

    private Pot.ExecutionPlan toPot(
        BiFunction<FrameworkConfig, RelOptCluster, RelNode> relNodeBuilder,
        List<OptimizerListener> listeners,
        List<MetricsMonitor> metrics
        ) {
        MulticastMetricsMonitor monitor = null;
        // Case-insensitive match on the run mode; the "" default means an unset property never
        // enables service monitoring.
        if (this.ruleSettings.getProperty("odps.compiler.runmode", "").equalsIgnoreCase("Service")) {
            monitor = new MulticastMetricsMonitor();
            try {
                // fails with an Error when the native counter library is unavailable
                new ShenNongCounterJni();
                monitor.addMonitor(new ShennongMetricsMonitor());
            } catch (java.lang.Error e) {
            }
            monitor.addMonitor(new PlaybackMetricsMonitor(logger));
        }
        // Caller-supplied monitors replace the service-mode monitor with a new instance rather
        // than joining it; with neither source, null is passed to the factory.
        if (metrics != null && !metrics.isEmpty()) {
            monitor = new MulticastMetricsMonitor();
            for (MetricsMonitor m: metrics) {
                monitor.addMonitor(m);
            }
        }

        Optimizer opt = OptimizerFactory.getOptimizer(
            this.typeConversion,
            this.logger,
            monitor,
            this.functionResolver,
            this.odps,
            this.ruleSettings,
            this.scratchDir,
            this.queryContext,
            this.dataVersionExceptoinManager);

        // listeners must be non-null, since forEach is called on it directly.
        listeners.forEach(l -> opt.registerListener(l));

        return opt.optimize(relNodeBuilder);
    }

    /**
     * && binds tighter than ||, so this is true when the task has a lot, or when it has at least
     * one DDL and the first is a create-table-as; the count check keeps getDdls(0) from running on
     * an empty list.
     */
    static boolean isDml(Midlottask.MidLotTask midLotTask) {
        return midLotTask.hasLot() || midLotTask.getDdlsCount() > 0
        && midLotTask.getDdls(0).hasCreateTableAs();
    }
}
