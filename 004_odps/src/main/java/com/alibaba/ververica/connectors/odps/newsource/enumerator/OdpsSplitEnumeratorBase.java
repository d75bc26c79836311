/*
 * Shared split-cutting logic for ODPS source enumerators. It keeps a queue of split states handed
 * back by readers, a queue of partition names still to be cut, the set of partitions already fully
 * cut, and the offset reached inside the head partition. nextSplit drains handed-back splits
 * first, then cuts partitions in queue order, looking up each partition's record count and
 * download session id once through a lazily filled cache. Subclasses decide when nextSplit is
 * called and how splits reach readers. snapshotState saves the two queues, the finished set and
 * the offset, but not the cache or the waiting readers.
 */
package com.alibaba.ververica.connectors.odps.newsource.enumerator;

import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplitState;
import com.alibaba.ververica.connectors.odps.util.OdpsMetadataProvider;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.tunnel.TableTunnel;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.api.java.tuple.Tuple2;

/**
 * odps split enumerator.
 */
public abstract class OdpsSplitEnumeratorBase implements SplitEnumerator<OdpsSourceSplit, OdpsSplitEnumState> {

  /**
   * Used only to open download sessions when a partition's record count is first needed.
   */
  private final TableTunnel tableTunnel;
  protected final OdpsConf odpsConf;
  protected final String odpsTable;
  protected final SplitEnumeratorContext<OdpsSourceSplit> context;
  /**
   * odps split state of which split is not totally assigned.
   */
  protected Queue<OdpsSourceSplitState> pendingSplits;
  /**
   * odps partition name.
   */
  protected Queue<String> pendingPartitions;
  /**
   * Partitions whose records have all been cut into splits, or that had no records at all.
   */
  protected Set<String> finishedPartitions;
  /**
   * Start of the next split inside the head of pendingPartitions; it is reset to 0 whenever that
   * partition moves to finishedPartitions.
   */
  protected long currentOffset;
  // ------------------------------------------------------------------------
  // cached record count and download session id per partition
  // ------------------------------------------------------------------------
  protected Map<String, Tuple2<Long, String>> partitionToRecordsCountAndSessionId;

  // ------------------------------------------------------------------------
  // pending reader request
  // ------------------------------------------------------------------------
  protected Set<Integer> readersAwaitingSplit;

  /**
   * Restores from a checkpoint: the queues, finished set and offset come from the enumerator
   * state, while the cache and the waiting readers start empty, so download sessions are opened
   * again on demand.
   */
  public OdpsSplitEnumeratorBase(
      final SplitEnumeratorContext<OdpsSourceSplit> context,
      final OdpsConf odpsConf,
      final String odpsTable,
      final OdpsSplitEnumState enumState) {
    this.odpsConf = odpsConf;
    this.tableTunnel = OdpsUtils.createTableTunnel(odpsConf);
    this.odpsTable = odpsTable;
    this.context = context;
    this.partitionToRecordsCountAndSessionId = new HashMap<>();
    this.readersAwaitingSplit = new HashSet<>();
    this.pendingSplits = enumState.getPendingSplits();
    this.pendingPartitions = enumState.getPendingPartitions();
    this.finishedPartitions = enumState.getFinishedPartitions();
    this.currentOffset = enumState.getCurrentOffset();
  }

  /**
   * Fresh start with nothing pending; a subclass must fill pendingPartitions before nextSplit can
   * return anything.
   */
  public OdpsSplitEnumeratorBase(
      final SplitEnumeratorContext<OdpsSourceSplit> context,
      final OdpsConf odpsConf,
      final String odpsTable) {
    this.odpsConf = odpsConf;
    this.tableTunnel = OdpsUtils.createTableTunnel(odpsConf);
    this.odpsTable = odpsTable;
    this.context = context;
    this.partitionToRecordsCountAndSessionId = new HashMap<>();
    this.readersAwaitingSplit = new HashSet<>();
    this.pendingSplits = new ArrayDeque<>();
    this.pendingPartitions = new ArrayDeque<>();
    this.finishedPartitions = new HashSet<>();
    this.currentOffset = 0L;
  }

  /**
   * Returns the next split. Splits added back are served first, then the pending partitions are cut
   * into chunks of about (record count / parallelism) records, at least 1.
   *
   * @return the next split, or null if nothing is left
   */
  protected OdpsSourceSplit nextSplit() {

    // A handed-back split is served again in chunks sized by its partition's record count, so a
    // large returned split is cut up like a fresh partition; its split id is used as the partition
    // key.
    if (!pendingSplits.isEmpty()) {
      OdpsSourceSplitState sourceSplit = pendingSplits.peek();
      Tuple2<Long, String> partitionRecordCntAndSessionId =
          getPartitionRecordCountAndSessionId(sourceSplit.splitId());
      // Chunk size is the partition record count divided by parallelism, floored at 1: 10 records
      // over 4 readers gives 2, while 3 records over 4 gives 0, which is raised to 1.
      long minSplitCnt =
          Math.max(
              partitionRecordCntAndSessionId.f0 / context.currentParallelism(),
              1L);

      // If the split is short enough, the whole state is removed and returned. Otherwise the first
      // chunk is cut off and the state stays at the head of the queue with its offset moved past
      // the chunk, keeping the state's own session id.
      if (sourceSplit.getSplitLength() <= minSplitCnt) {
        return pendingSplits.poll();
      } else {
        long nextOffset = sourceSplit.getStartOffset() + minSplitCnt;
        OdpsSourceSplit split =
            new OdpsSourceSplit(
                sourceSplit.splitId(),
                sourceSplit.getStartOffset(),
                nextOffset,
                sourceSplit.getSessionId());
        sourceSplit.setCurrentOffset(nextOffset);
        return split;
      }
    }
    // The loop repeats only for empty or exhausted partitions; every other branch returns a split.
    // With 10 records and parallelism 4 the splits are [0,2), [2,4), [4,6), [6,8), then leftCnt 2
    // fits and [8,10) ends the partition.
    while (pendingPartitions.size() > 0) {
      String peekPartition = pendingPartitions.peek();
      Tuple2<Long, String> partitionRecordCntAndSessionId =
          getPartitionRecordCountAndSessionId(peekPartition);
      long leftCnt = partitionRecordCntAndSessionId.f0 - currentOffset;
      long minSplitCnt =
          Math.max(
              partitionRecordCntAndSessionId.f0 / context.currentParallelism(),
              1L);
      // A partition with zero records, or one already cut to its end, is finished without
      // producing a split.
      if (leftCnt == 0L) {
        finishedPartitions.add(pendingPartitions.poll());
        currentOffset = 0;
      } else if (leftCnt <= minSplitCnt) {
        OdpsSourceSplit sourceSplit =
            new OdpsSourceSplit(
                peekPartition,
                currentOffset,
                currentOffset + leftCnt,
                partitionRecordCntAndSessionId.f1);
        finishedPartitions.add(pendingPartitions.poll());
        currentOffset = 0;
        return sourceSplit;
      } else {
        // Cut one full chunk and stay on this partition for the next call.
        long endOffset = currentOffset + minSplitCnt;
        OdpsSourceSplit sourceSplit =
            new OdpsSourceSplit(
                peekPartition,
                currentOffset,
                endOffset,
                partitionRecordCntAndSessionId.f1);
        currentOffset = endOffset;
        return sourceSplit;
      }
    }

    // Null means both queues are empty; the subclass turns this into a no-more-splits signal or
    // the end of batch dealing.
    return null;
  }

  /**
   * computeIfAbsent opens a download session only on the first lookup per partition and caches its
   * record count and id, so later splits of that partition share the same session id.
   */
  private Tuple2<Long, String> getPartitionRecordCountAndSessionId(String partition) {
    return partitionToRecordsCountAndSessionId.computeIfAbsent(partition, p -> {
      TableTunnel.DownloadSession downloadSession = OdpsMetadataProvider.createDownloadSession(
          tableTunnel, odpsConf.getProject(), odpsTable, p);
      return Tuple2.of(downloadSession.getRecordCount(), downloadSession.getId());
    });
  }

  /**
   * Each split is wrapped in a new state and appended after any existing pending splits, so
   * nextSplit serves them before uncut partitions and may cut them further.
   */
  @Override
  // splits handed back by a reader are queued again
  public void addSplitsBack(
      final List<OdpsSourceSplit> splits, final int subtaskId) {
    pendingSplits.addAll(splits.stream().map(OdpsSourceSplitState::new).collect(Collectors.toList()));
  }

  /**
   * Nothing to do on registration; readers ask for splits through split requests.
   */
  @Override
  public void addReader(int subtaskId) {}

  /**
   * The record-count cache and readersAwaitingSplit are not saved, so a restored enumerator looks
   * counts up again through new download sessions.
   */
  @Override
  public OdpsSplitEnumState snapshotState(long checkpointId) throws Exception {
    return new OdpsSplitEnumState(
        pendingSplits,
        pendingPartitions,
        finishedPartitions,
        currentOffset);
  }

  @Override
  public void close() throws IOException {}
}
