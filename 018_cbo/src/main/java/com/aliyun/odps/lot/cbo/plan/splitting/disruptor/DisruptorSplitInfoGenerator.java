/*
 * Turns an execution plan's data sources into input splits, one task data source at a time. For
 * each task and data source, an analyzer supplies descriptors, extra settings, a data client and a
 * split writer. The plan environment merged with the analyzer settings builds a Context, and its
 * scheme-specific overrides feed the pipeline. Unless the descriptor list is empty or its first
 * scheme is DUMMY, four Disruptor rings are chained: a publisher feeds grouper workers, which feed
 * explorer workers, which feed one splitter, which feeds one dumper writing through the split
 * writer. Stages start downstream-first and shut down upstream-first under one shared timeout.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.PerformanceDuration;
import com.aliyun.odps.lot.cbo.plan.splitting.DataClient;
import com.aliyun.odps.lot.cbo.plan.splitting.DataSourceAnalyzer;
import com.aliyun.odps.lot.cbo.plan.splitting.DataSourceAnalyzerFactory;
import com.aliyun.odps.lot.cbo.plan.splitting.DataSourceDesc;
import com.aliyun.odps.lot.cbo.plan.splitting.SplitterContext;
import com.aliyun.odps.lot.cbo.plan.splitting.SplittingUtils;
import com.aliyun.odps.lot.cbo.plan.splitting.io.SplitWriter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.TimeoutException;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DisruptorSplitInfoGenerator {

  private static final Log LOG = LogFactory.getLog(DisruptorSplitInfoGenerator.class);

  /**
   * Overridable hook that picks the analyzer for one task and data source. The default delegates
   * to the factory singleton, and generate calls it once per multimap entry.
   */
  protected DataSourceAnalyzer getDataSourceAnalyzer(ImmutableMap<String, String> planSettings,
                                                    Pot.Task task, DataSourceProtos.DataSource dataSource,
                                                    String dumpDir) {
    return DataSourceAnalyzerFactory.INSTANCE.getDataSourceAnalyzer(planSettings, task, dataSource, dumpDir);
  }

  public void generate(Pot.ExecutionPlan plan, String dump_dir) {
    // One wall-time tracker spans the whole plan, with a nested one per task data source. An
    // IOException from any analyzer step or writer close is logged and rethrown unchecked.
    try (PerformanceDuration wallTime = new PerformanceDuration("Splitting.plan", LOG)) {
      // A task can map to several data sources, and each entry is processed on its own with a
      // fresh analyzer and split writer.
      Multimap<Pot.Task, DataSourceProtos.DataSource> tasks = SplittingUtils.loadDataSources(plan);
      ImmutableMap.Builder<String, String> envBuilder = ImmutableMap.builder();
      // ImmutableMap.Builder rejects duplicate keys at build time, so a plan environment that
      // repeats a key fails here.
      plan.getEnvironmentList().stream().forEach(p -> envBuilder.put(p.getKey(), p.getValue()));
      ImmutableMap<String, String> settings = envBuilder.build();
      for (Map.Entry<Pot.Task, DataSourceProtos.DataSource> e : tasks.entries()) {
        Pot.Task task = e.getKey();
        DataSourceAnalyzer analyzer = getDataSourceAnalyzer(settings, task, e.getValue(), dump_dir);
        Map<String, String> taskSettings = Maps.newHashMap();
        taskSettings.putAll(settings);
        // Analyzer settings go in after the plan environment, so on a shared key the analyzer's
        // value wins.
        taskSettings.putAll(analyzer.getSettings());
        List<DataSourceDesc> dataSourceDescs = analyzer.getDataSourceDescs();
        LOG.info(String.format("Task(%s) with %d DataSourceDescs.", task.getId(), dataSourceDescs.size()));
        try (PerformanceDuration registerTime = new PerformanceDuration("Splitting.multi-datasourcedesc", LOG)) {
          // The first descriptor's scheme decides the handling for the whole task. An empty list
          // counts as DUMMY, so no pipeline starts and get(0) is never reached.
          final DataSourceDesc.Scheme schemeOfLocation;
          if (dataSourceDescs.isEmpty()) {
            schemeOfLocation = DataSourceDesc.Scheme.DUMMY;
          } else {
            schemeOfLocation = dataSourceDescs.get(0).getSchemeOfLocation();
          }
          SplitWriter splitWriter = analyzer.getSplitWriter();
          if (!DataSourceDesc.Scheme.DUMMY.equals(schemeOfLocation)) {
            Context gc = generateContext(dataSourceDescs.get(0).getSchemeOfLocation(), taskSettings, analyzer.getDataClient());
            generate(dataSourceDescs, splitWriter, gc);
          }
          // Both branches reach this close, so a task with no real data still has its writer
          // closed.
          splitWriter.close();
        }
      }
    } catch (IOException e) {
      LOG.error(ExceptionUtils.getFullStackTrace(e));
      throw new RuntimeException(e);
    }
  }

  /**
   * Holds a per-run copy of the settings plus the data client handed to the explorers. The
   * constructor adjusts the split-size and file-limit keys by scheme: JDBC gets the all-files pair
   * and TABLESTORE the single-file pair. MEMORY gets either one depending on the cache-by-page
   * flag, and every other scheme keeps the caller's values.
   */
  public static class Context {
    private Map<String, String> settings;
    /**
     * Null when the two-argument constructor is used.
     */
    DataClient dataClient;

    public Context(DataSourceDesc.Scheme schemeOfLocation, Map<String, String> settings) {
      // Copying keeps the scheme overrides out of the caller's map.
      this.settings = Maps.newHashMap(settings);
      switch (schemeOfLocation) {
        case JDBC:
          setSingleSplitAllFiles();
          break;
        case TABLESTORE:
          setSingleSplitSingleFile();
          break;
        case MEMORY:
          if (Boolean.parseBoolean(settings.getOrDefault("odps.sql.session.split.cache.by.page", "false"))) {
            setSingleSplitAllFiles();
            break;
          }
          // Falls through into default, which only breaks, so MEMORY without the flag ends with
          // the single-file pair.
          this.setSingleSplitSingleFile();
        default:
          break;
      }
    }

    /**
     * Writes -1 for both the split size and the input file limit; setSingleSplitSingleFile differs
     * only in a file limit of 1.
     */
    private void setSingleSplitAllFiles() {
      settings.put("odps.sql.mapper.split.size", String.valueOf(-1));
      settings.put("odps.input.file.num.limit", String.valueOf(-1));
    }

    public Context(DataSourceDesc.Scheme schemeOfLocation, Map<String, String> settings, DataClient dataClient) {
      this(schemeOfLocation, settings);
      this.dataClient = dataClient;
    }

    public Map<String, String> getSettings() {
      return settings;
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
   * Overridable hook for building the per-task context; generate passes the merged task settings
   * and the analyzer's data client.
   */
  protected Context generateContext(DataSourceDesc.Scheme schemeOfLocation,
                                                                  Map<String, String> settings, DataClient dataClient) {
    return new Context(schemeOfLocation, settings, dataClient);
  }


  /**
   * Runs the four-stage pipeline for one task and returns only after every stage has drained, or
   * throws. Data flows from the publisher through the grouper, path, data-info and split rings to
   * the writer. One exception handler and one latch are shared by all four disruptors. The writer
   * is not closed here; the caller closes it.
   */
  public void generate(Iterable<DataSourceDesc> dataSourceDescs, SplitWriter writer, Context generatorContext) throws IOException {
    LOG.info("In Disruptor");
    // Counted down once; shared by the publisher and the exception handler.
    CountDownLatch finished = new CountDownLatch(1);
    DisruptorExceptionHandler handler = new DisruptorExceptionHandler(finished);

    // All four disruptors draw their threads from this factory, which receives the trace instance
    // id, or null when the setting is absent.
    ThreadFactory threadFactory = new DisruptorThreadFactory(
        (String) generatorContext.getSettings().get("com.aliyun.odps.metastore.header.trace.instanceid"));
    // Ring sizes are powers of two, as Disruptor requires. SINGLE fits because only the publisher
    // thread writes grouper events.
    Disruptor<DataGroupEvent> dgDisrupter = new Disruptor<>(new DataGroupFactory(), 128, threadFactory,
        ProducerType.SINGLE, new BlockingWaitStrategy());
    dgDisrupter.setDefaultExceptionHandler(handler);

    // MULTI because several grouper workers publish path events concurrently, and the explorers
    // also hold this ring.
    Disruptor<PathEvent> peDisrupter = new Disruptor<>(PathEventFactory.INSTANCE,
        8192, threadFactory,
        ProducerType.MULTI, new BlockingWaitStrategy());
    peDisrupter.setDefaultExceptionHandler(handler);

    // MULTI because the explorer workers all publish data infos.
    Disruptor<DataInfo> diDisrupter = new Disruptor<>(new DataInfoFactory(),
        8192, threadFactory,
        ProducerType.MULTI, new BlockingWaitStrategy());
    diDisrupter.setDefaultExceptionHandler(handler);

    // SINGLE holds only while one splitter is the sole publisher of splits.
    Disruptor<InputSplit> isDisrupter = new Disruptor<>(new InputSplitFactory(),
        1024, threadFactory,
        ProducerType.SINGLE, new BlockingWaitStrategy());
    isDisrupter.setDefaultExceptionHandler(handler);
    handler.addDisruptor(dgDisrupter);
    handler.addDisruptor(peDisrupter);
    handler.addDisruptor(diDisrupter);
    handler.addDisruptor(isDisrupter);

    RingBuffer<DataGroupEvent> dgRb = dgDisrupter.getRingBuffer();
    RingBuffer<InputSplit> isRb = isDisrupter.getRingBuffer();
    RingBuffer<PathEvent> peRb = peDisrupter.getRingBuffer();
    RingBuffer<DataInfo> diRb = diDisrupter.getRingBuffer();

    // Worker counts come from settings with defaults 4 and 10; a non-numeric value throws
    // NumberFormatException before the try block.
    int groupers = Integer.parseInt(generatorContext.getSettings().getOrDefault("odps.sql.split.group.size", "4"));
    DisruptorDataGrouper[] dgs = new DisruptorDataGrouper[groupers];
    for (int i = 0; i < groupers; ++i) {
      dgs[i] = new DisruptorDataGrouper(peRb);
    }
    // A worker pool hands each grouper event to exactly one grouper, so the groupers share the
    // load rather than each seeing every event.
    dgDisrupter.handleEventsWithWorkerPool(dgs);

    int explorers = Integer.parseInt(generatorContext.getSettings().getOrDefault("odps.sql.split.explorer.size", "10"));
    DisruptorExplorer[] disruptorExplorers = new DisruptorExplorer[explorers];
    for (int i = 0; i < explorers; ++i) {
      // Every explorer shares the same data client and publishes into the data-info ring.
      disruptorExplorers[i] = new DisruptorExplorer(peRb, diRb, generatorContext.getDataClient());
    }
    peDisrupter.handleEventsWithWorkerPool(disruptorExplorers);

    DisruptorSplitter disruptorSplitter = new DisruptorSplitter(isRb, SplitterContext.create(generatorContext.getSettings()));
    // Exactly one splitter worker. It keeps unsynchronized per-group buffers, so every data info
    // must pass through the same instance, which also keeps the split ring single-producer.
    diDisrupter.handleEventsWithWorkerPool(disruptorSplitter);

    DisruptorDumper dumper = new DisruptorDumper(writer);
    // One dumper, so writes to the split writer come from a single thread.
    isDisrupter.handleEventsWithWorkerPool(dumper);
    try {
      // Stages start from the writer end back to the grouper, so each consumer is running before
      // anything upstream can publish to it.
      isDisrupter.start();
      LOG.info("start dumpper.");
      diDisrupter.start();
      LOG.info("start splitter.");
      peDisrupter.start();
      LOG.info("start explorer.");
      dgDisrupter.start();
      LOG.info("start grouper.");
      try {
        // The setting is in minutes, and the default 10 gives 600000 ms. This one budget covers
        // the publisher wait and all four shutdowns: after each step the elapsed time is
        // subtracted and clamped at zero. If publishing takes 7 minutes, the shutdowns share the
        // remaining 3.
        long timeout = 60 * 1000 * Long.parseLong(
            generatorContext.getSettings().getOrDefault("odps.sql.split.timeout", "10"));
        DataSourcePublisher dataPublisher = new DataSourcePublisher(dataSourceDescs, dgRb, finished, handler);
        // The publisher runs on a plain JDK thread, not one from the trace-aware factory, and
        // feeds the grouper ring from the descriptors.
        Executors.defaultThreadFactory().newThread(dataPublisher).start();

        long start = System.currentTimeMillis();
        // A timed-out await is reported here, since the following shutdowns may still succeed
        // with no budget left.
        if (!finished.await(timeout, TimeUnit.MILLISECONDS)) {
          // checkException runs before the timeout error so that, if it throws, the stage failure
          // is reported instead.
          handler.checkException();
          throw new RuntimeException("Disruptor publisher timeout.");
        }
        LOG.info("publisher end.");
        // A check follows every step so a failure in any stage stops the sequence before later
        // shutdowns.
        handler.checkException();
        timeout -= System.currentTimeMillis() - start;
        timeout = timeout < 0 ? 0 : timeout;
        start = System.currentTimeMillis();

        // Shutdown waits for the ring's backlog to be processed before halting. Going upstream
        // first means each stage has stopped publishing before the stage below it is drained.
        dgDisrupter.shutdown(timeout, TimeUnit.MILLISECONDS);
        LOG.info("shutdown grouper.");
        handler.checkException();
        timeout -= System.currentTimeMillis() - start;
        timeout = timeout < 0 ? 0 : timeout;
        start = System.currentTimeMillis();

        peDisrupter.shutdown(timeout, TimeUnit.MILLISECONDS);
        LOG.info("shutdown explorer.");
        handler.checkException();
        timeout -= System.currentTimeMillis() - start;
        timeout = timeout < 0 ? 0 : timeout;
        start = System.currentTimeMillis();

        diDisrupter.shutdown(timeout, TimeUnit.MILLISECONDS);
        LOG.info("shutdown splitter.");
        handler.checkException();
        timeout -= System.currentTimeMillis() - start;
        timeout = timeout < 0 ? 0 : timeout;

        isDisrupter.shutdown(timeout, TimeUnit.MILLISECONDS);
        LOG.info("shutdown dumpper.");
        handler.checkException();
        LOG.info("End generation.");
      } catch (TimeoutException e) {
        LOG.error("Disruptor shutdown timeout: " + ExceptionUtils.getFullStackTrace(e));
        throw new RuntimeException("Disruptor shutdown timeout.", e);
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
