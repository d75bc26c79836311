/*
 * Turns the table-scan data sources of an execution plan into input splits written under a dump
 * directory. The plan-level generate loads the data sources of each task and builds one settings
 * map from the plan environment. For each task and data source pair it opens a writer and builds a
 * Context, then hands every description to the per-description overload. That overload picks a
 * streamable splitter by scheme, feeds it a lazy iterator of data infos from the factory, and
 * streams each split into the writer. Context copies the settings and overrides the split size and
 * file-count limit for TABLESTORE and MEMORY schemes.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.PerformanceDuration;
import com.aliyun.odps.lot.cbo.plan.splitting.impl.DataSourceFactoryImpl;
import com.aliyun.odps.lot.cbo.plan.splitting.io.SplitWriter;
import com.aliyun.odps.lot.cbo.plan.splitting.io.SplitWriterFactory;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SplitInfoGenerator {
    private static final Log LOG = LogFactory.getLog(SplitInfoGenerator.class);

    /**
     * Handed to every Context built in generate(plan), which is where the per-description overload
     * gets the DataSource for a scheme.
     */
    protected DataSourceFactory dataSourceFactory;
    private static final long TIME_OUT_MINUTES = 10;
    private static final int THREAD_NUMBER = 20;

    public SplitInfoGenerator() {
        // Uses the shared factory singleton.
        this(DataSourceFactoryImpl.INSTANCE);
    }
    public SplitInfoGenerator(DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * Per-data-source settings plus either a client or a factory; each constructor sets at most
     * one of them, leaving the other null.
     */
    public static class Context {
        private Map<String,String> settings;
        DataSourceFactory dataSourceFactory;
        DataClient dataClient;
        private DataSourceDesc.Scheme scheme;

        public Context(DataSourceDesc.Scheme schemeOfLocation, Map<String, String> settings) {
            scheme = schemeOfLocation;
            // Copied so the scheme overrides below never write into the caller's map;
            // generate(plan) passes an ImmutableMap, which would reject put.
            this.settings = Maps.newHashMap(settings);
            switch (schemeOfLocation) {
                case TABLESTORE:
                    setSingleSplitSingleFile();
                    break;
                case MEMORY:
                    // 按页缓存时切成一个split，多个文件；否则每个split一个文件
                    if (Boolean.parseBoolean(settings.getOrDefault("odps.sql.session.split.cache.by.page", "false"))) {
                        setSingleSplitAllFiles();
                    } else {
                        setSingleSplitSingleFile();
                    }
                    break;
                // Other schemes keep the settings exactly as given.
                default:
                    break;
            }
        }

        /**
         * Differs from setSingleSplitSingleFile only in the file-count limit, -1 instead of 1.
         */
        private void setSingleSplitAllFiles() {
            settings.put("odps.sql.mapper.split.size", String.valueOf(-1));
            settings.put("odps.input.file.num.limit", String.valueOf(-1));
        }

        /**
         * Leaves dataSourceFactory null, and the per-description generate reads only the factory.
         */
        public Context(DataSourceDesc.Scheme schemeOfLocation, Map<String, String> settings, DataClient client) {
            this(schemeOfLocation, settings);
            this.dataClient = client;
        }

        public Context(DataSourceDesc.Scheme schemeOfLocation, Map<String, String> settings, DataSourceFactory dataSourceFactory) {
            this(schemeOfLocation, settings);
            this.dataSourceFactory = dataSourceFactory;
        }

        public Map<String, String> getSettings() { return settings;}

        public DataSourceFactory getDataSourceFactory() {
            return dataSourceFactory;
        }

        public DataClient getDataClient() {
            return dataClient;
        }

        private void setSingleSplitSingleFile() {
            settings.put("odps.sql.mapper.split.size", String.valueOf(-1));
            settings.put("odps.input.file.num.limit", String.valueOf(1));
        }
    }

    /**
     * Throws RuntimeException if dumpDir is missing and cannot be created; an IOException during
     * splitting is logged with its full stack trace and rethrown wrapped.
     */
    public void generate(Pot.ExecutionPlan plan, File dumpDir) {
        if (!dumpDir.exists() && !dumpDir.mkdirs()) {
            throw new RuntimeException(String.format("Make dir %s failed.", dumpDir));
        }
        SplitWriter splitWriter = null;
        try {
            Multimap<Pot.Task, DataSourceProtos.DataSource> dataSources = SplittingUtils.loadDataSources(plan);
            long startTime = System.currentTimeMillis();

            ImmutableMap.Builder<String, String> planSettingBuilder = ImmutableMap.builder();
            // Guava's ImmutableMap builder rejects duplicate keys on build, so an environment that
            // repeats a key fails here.
            plan.getEnvironmentList().stream().forEach(env -> planSettingBuilder.put(env.getKey(),env.getValue()));
            ImmutableMap<String, String> settings = planSettingBuilder.build();

            for (Map.Entry<Pot.Task, DataSourceProtos.DataSource> entry : dataSources.entries()) {

                Pot.Task task = entry.getKey();
                String taskId = task.getId();
                DataSourceProtos.DataSource dataSource = entry.getValue();
                List<DataSourceDesc> dataSourceDescs = DataSourceDescAnalyzer.INSTANCE.analyze(dataSource.getTableScan());
                // Only checked when assertions are enabled; otherwise an empty list fails at
                // get(0) below.
                assert dataSourceDescs.size() > 0;

                LOG.info(String.format("Task(%s) with %d DataSourceDescs.", taskId, dataSourceDescs.size()));

                // splitWriter is reassigned for each entry, so every task and data source pair
                // gets its own writer and output.
                try (PerformanceDuration ignored = new PerformanceDuration("Splitting.multi-datasourcedesc", LOG)) {
                    splitWriter = getSplitWriter(taskId, dataSource.getId(), dumpDir.getPath(),dataSourceDescs.get(0).getSchemeOfLocation());
                    // The first description's scheme chooses both the writer and the context
                    // overrides for all descriptions of this data source.
                    SplitInfoGenerator.Context context = generateContext(dataSourceDescs.get(0).getSchemeOfLocation(),
                        settings, dataSourceFactory);
                    generate(dataSourceDescs, splitWriter, context);
                    splitWriter.close();
                }
            }
            LOG.info("Generate input split time elapsed: " + (System.currentTimeMillis() - startTime));
        } catch (IOException e) {
            LOG.error(ExceptionUtils.getFullStackTrace(e));
            throw new RuntimeException(e);
        }
    }

    /**
     * Descriptions are processed in order and share the writer; an exception stops the rest, but
     * splits already written stay written.
     */
    public void generate(Iterable<DataSourceDesc> dataSourceDescs, SplitWriter writer, SplitInfoGenerator.Context context) throws IOException {
        Iterator<DataSourceDesc> dsIter = dataSourceDescs.iterator();
        while (dsIter.hasNext()) {
            generate(dsIter.next(), writer, context);
        }
    }

    /**
     * Returns TRUE or throws; an IOException from the writer is wrapped in a RuntimeException.
     */
    public Boolean generate(DataSourceDesc dataSourceDesc, SplitWriter writer, SplitInfoGenerator.Context generatorContext) {
        LOG.info("Processing " + dataSourceDesc.getLocation());

        SplitterContext context = SplitterContext.create(
                ImmutableMap.<String, String>builder().putAll(generatorContext.getSettings()).build());

        // A MEMORY scheme gets the cache splitter, and every other scheme gets the plain one.
        StreamableSplitter splitter = SplitterFactory.getStreamableSplitter(dataSourceDesc.getSchemeOfLocation(), context);

        // A null predicate disables filtering, so every data info from the source passes.
        Iterable<DataInfo> dataInfos = getDataInfos(dataSourceDesc, generatorContext.getDataSourceFactory(), null);

        // Splits are produced lazily: the splitter consumes data infos only as the writer loop
        // pulls the next split.
        Iterator<InputSplit> splitIter = splitter.getSplits(dataInfos).iterator();
        try {
            while (splitIter.hasNext()) {
                writer.write(splitIter.next());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        LOG.info(String.format("Process %s succeed.", dataSourceDesc.getLocation()));
        return Boolean.TRUE;
    }

    protected SplitInfoGenerator.Context generateContext(DataSourceDesc.Scheme schemeOfLocation, Map<String, String> settings, DataClient client) {
        return new Context(schemeOfLocation, settings, client);
    }

    protected SplitInfoGenerator.Context generateContext(DataSourceDesc.Scheme schemeOfLocation, Map<String, String> settings, DataSourceFactory dataSourceFactory) {
        return new Context(schemeOfLocation, settings, dataSourceFactory);
    }

    /**
     * Overridable hook for the output writer; FileNotFoundException is an IOException, so
     * generate(plan) handles it in its catch.
     */
    protected SplitWriter getSplitWriter(String taskId, String opId, String dumpDir, DataSourceDesc.Scheme scheme) throws FileNotFoundException {
        return SplitWriterFactory.create(taskId, opId,dumpDir,scheme);
    }

    /**
     * The source iterator is fetched once, when this method is called. The returned Iterable
     * builds a new wrapper each time, but all wrappers share that iterator, so iterating a second
     * time does not restart from the beginning.
     */
    private Iterable<DataInfo> getDataInfos(final DataSourceDesc dataSourceDesc, final DataSourceFactory dataSourceFactory, final Function<DataInfo, Boolean> predicate) {
        // Compared by identity, so only the EMPTY instance itself short-circuits to an iterable
        // with no elements.
        if (dataSourceDesc == DataSourceDesc.EMPTY) {
            return () -> new Iterator<DataInfo>() {
                public boolean hasNext() {return false; }
                public DataInfo next() { throw new NoSuchElementException("No more file."); }
            };
        }

        final DataSource fs = dataSourceFactory.get(dataSourceDesc.getSchemeOfLocation());
        final Iterator<DataInfo> iter = fs.getDataInfos(dataSourceDesc).iterator();

        return () -> new Iterator<DataInfo>() {
            // Holds three states: null means nothing has been looked ahead, true means dataInfo
            // holds the next match, and false means the source is exhausted.
            Boolean hasDataInfo = null;
            DataInfo dataInfo = null;

            public boolean hasNext() {
                if (hasDataInfo == null) {
                    // Looks ahead by skipping items the predicate rejects. For example, with
                    // sources A and B and A rejected, A is read and dropped, then B is kept and
                    // the state becomes true.
                    while (iter.hasNext()) {
                        dataInfo = iter.next();
                        if (predicate == null || predicate.apply(dataInfo)) {
                            hasDataInfo = true;
                            break;
                        }
                    }
                    if (hasDataInfo == null) {
                        // Once false, it stays false: hasNext no longer checks the source, and
                        // next throws before it could reset the state.
                        hasDataInfo = false;
                    }
                }
                return hasDataInfo;
            }

            public DataInfo next() {
                if (hasDataInfo == null) {
                    hasNext();
                }
                if (hasDataInfo == false) {
                    throw new NoSuchElementException("No more file.");
                }
                // Reset so the following hasNext advances past the item returned here; after
                // returning B in the example, hasNext finds nothing and reports false.
                hasDataInfo = null;
                return dataInfo;
            }
        };
    }
}
