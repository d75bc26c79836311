/*
 * Enumerates a fixed list of pruned partitions in one of two modes. In batch runtime mode every
 * partition is cut at start through nextSplit and the splits are dealt round-robin into one list
 * per subtask. Each split request then polls that subtask's own list, and snapshots store these
 * lists. In streaming runtime mode the partitions are queued once and requesting readers are
 * recorded as waiting. Each waiting reader gets one split cut on demand, or a no-more-splits
 * signal, and no new partitions are discovered later.
 */
package com.alibaba.ververica.connectors.odps.newsource.enumerator;

import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticOdpsSplitEnumerator extends OdpsSplitEnumeratorBase {

  private static final Logger LOGGER = LoggerFactory.getLogger(StaticOdpsSplitEnumerator.class);

  private final List<String> prunedPartitions;
  private final boolean isBatchRuntimeMode;
  /**
   * One list per subtask index, filled once at start or restored from a batch state;
   * handleSplitRequest indexes it by subtask id.
   */
  private final ArrayList<LinkedList<OdpsSourceSplit>> batchAssignedSplits;

  public StaticOdpsSplitEnumerator(
          final SplitEnumeratorContext<OdpsSourceSplit> context,
          final OdpsConf odpsConf,
          final String odpsTable,
          final List<String> prunedPartitions,
          final boolean isBatchRuntimeMode) {
    super(context, odpsConf, odpsTable);
    this.prunedPartitions = prunedPartitions;
    this.isBatchRuntimeMode = isBatchRuntimeMode;
    this.batchAssignedSplits = new ArrayList<>();
  }

  public StaticOdpsSplitEnumerator(
          final SplitEnumeratorContext<OdpsSourceSplit> context,
          final OdpsConf odpsConf,
          final String odpsTable,
          final List<String> prunedPartitions,
          final OdpsSplitEnumState enumState,
          final boolean isBatchRuntimeMode) {
    super(context, odpsConf, odpsTable, enumState);
    this.prunedPartitions = prunedPartitions;
    this.isBatchRuntimeMode = isBatchRuntimeMode;
    // Only a batch-mode snapshot carries per-subtask lists; any other state starts with none,
    // which makes start deal splits again in batch mode.
    if (enumState instanceof OdpsSplitEnumBatchState) {
      this.batchAssignedSplits = ((OdpsSplitEnumBatchState) enumState).getBatchAssignedSplits();
      LOGGER.info(
              "Recovering state in batch runtime mode. "
                      + "Number of remaining splits to read are: "
                      + batchAssignedSplits.stream().map(l -> String.valueOf(l.size())).collect(Collectors.joining(", ")));
    } else {
      this.batchAssignedSplits = new ArrayList<>();
    }
  }

  @Override
  public void start() {
    if (isBatchRuntimeMode) {
      LOGGER.info("Starting the OdpsSplitEnumerator in batch runtime mode for table: {}", odpsTable);
      // Restored lists already hold the remaining splits, so they are not recomputed.
      if (batchAssignedSplits.isEmpty()) {
        LOGGER.info("Assigning splits for readers in batch runtime mode.");
        // The partition list is delivered through callAsync, so assignment happens later in the
        // handler rather than inside start.
        context.callAsync(() -> prunedPartitions,
                this::assignSplitsInBatchMode);
      }
    } else {
      LOGGER.info(
              "Starting the OdpsSplitEnumerator in streaming runtime mode for table: {} "
                      + "without periodic partition discovery.", odpsTable);
      context.callAsync(() -> prunedPartitions,
              this::processDiscoveredPartition);
    }
  }

  private void assignSplitsInBatchMode(
          List<String> partitions,
          Throwable t) {
    if (t != null) {
      LOGGER.error("Failed to list partitions.", t);
      return;
    }
    pendingPartitions.addAll(partitions);
    for (int i = 0; i < context.currentParallelism(); i++) {
      batchAssignedSplits.add(new LinkedList<>());
    }
    // Splits are dealt round-robin: 5 splits with parallelism 2 give subtask 0 splits 0, 2 and 4,
    // and subtask 1 splits 1 and 3.
    int count = 0;
    OdpsSourceSplit split = nextSplit();
    while (split != null) {
      batchAssignedSplits.get(count % context.currentParallelism()).add(split);
      count++;
      split = nextSplit();
    }
  }

  private void processDiscoveredPartition(List<String> partitions, Throwable t) {
    if (t != null) {
      LOGGER.error("Failed to list partitions.", t);
      return;
    }
    // Partitions are added only when nothing is pending or finished, so a restored queue is not
    // filled a second time.
    if (pendingPartitions.isEmpty() && finishedPartitions.isEmpty()) {
      pendingPartitions.addAll(partitions);
    }
    // Serves readers whose requests arrived before the partition list did.
    assignSplits();
  }

  private void assignSplits() {
    Iterator<Integer> readerIterator = readersAwaitingSplit.iterator();
    while (readerIterator.hasNext()) {
      final Integer reader = readerIterator.next();
      // Readers that are no longer registered are dropped without a split.
      if (!context.registeredReaders().containsKey(reader)) {
        readerIterator.remove();
      } else {
        final OdpsSourceSplit split = nextSplit();
        if (split != null) {
          context.assignSplit(split, reader);
        } else {
          LOGGER.info("No more splits available for subtask {}", reader);
          context.signalNoMoreSplits(reader);
        }
        // Each waiting reader is removed after one split or a no-more-splits signal; it waits
        // again only on its next request.
        readerIterator.remove();
      }
    }
  }

  @Override
  public void handleSplitRequest(
          final int subtaskId,
          @Nullable final String requesterHostname) {

    if (!context.registeredReaders().containsKey(subtaskId)) {
      // reader failed between sending the request and now. skip this request.
      return;
    }

    if (isBatchRuntimeMode) {
      final LinkedList<OdpsSourceSplit> splitsToAssign = batchAssignedSplits.get(subtaskId);
      // An empty list means this subtask has read its whole share; splits dealt to other subtasks
      // are never given to it.
      if (splitsToAssign.isEmpty()) {
        context.signalNoMoreSplits(subtaskId);
      } else {
        context.assignSplit(splitsToAssign.poll(), subtaskId);
      }
    } else {
      readersAwaitingSplit.add(subtaskId);
      assignSplits();
    }
  }

    @Override
    public void addSplitsBack(
            List<OdpsSourceSplit> splits, int subtaskId) {
      if (this.isBatchRuntimeMode) {
        // Returned splits go back to the same subtask's list, so only that subtask can read them
        // again.
        this.batchAssignedSplits.get(subtaskId).addAll(splits);
      } else {
        super.addSplitsBack(splits, subtaskId);
      }
    }

    @Override
    public OdpsSplitEnumState snapshotState(long checkpointId) throws Exception {
        if (isBatchRuntimeMode) {
          LOGGER.info(
                  "Snapshot state in batch runtime mode. "
                          + "Number of remaining splits to read are: "
                          + batchAssignedSplits.stream().map(l -> String.valueOf(l.size())).collect(Collectors.joining(", ")));
          // Only the per-subtask lists are stored; on restore the constructor recognizes this
          // state type and skips dealing.
          return new OdpsSplitEnumBatchState(batchAssignedSplits);
        }
        return super.snapshotState(checkpointId);
    }
}
