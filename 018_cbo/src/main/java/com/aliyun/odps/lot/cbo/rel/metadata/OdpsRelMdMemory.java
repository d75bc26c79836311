package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.core.AdhocSink;
import com.aliyun.odps.lot.cbo.rel.core.TableSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.optimizer.OptimizerConfig;

import java.lang.reflect.Method;

import org.apache.calcite.linq4j.tree.Types;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Memory estimates in bytes per node type; -1 means the estimate is unknown, and Calcite
 * dispatches to the most specific overload by node class.
 */
public class OdpsRelMdMemory implements MetadataHandler<OdpsMetadata.Memory> {
  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(
          new OdpsRelMdMemory(),
          new Method[]{
              Types.lookupMethod(OdpsMetadata.Memory.class, "memory"),
              Types.lookupMethod(OdpsMetadata.Memory.class, "cumulativeMemoryWithinPhase")});

  // worker里有很多线程，每个线程处理一个record
  // 所以相当于每个线程fetch了一个row
  private static final double EXPANSION_RATE = 4.0;
  private static final double BATCH_ROW_COUNT = 1000.0;
  private static final double TEMPORARY_VARIABLE_SIZE = 10.0 * 1024;
  private static final double COMPRESS_SIZE = 1.0 * 1024 * 1024;

  private static final int MAX_ROW_COUNT_IN_AGGREGATE = 100 * 1000;

  private static final double STORAGE_ORC_STRIPE_SIZE = 128.0 * 1024 * 1024;
  private static final double STORAGE_ORC_DYNAMIC_PARTITION_STRIP_SIZE = 16.0 * 1024 * 1024;
  private static final double STORAGE_ORC_WRITER_MEMORY_BLOCK_SIZE_PER_STRING_COL = 192.0 * 1024;
  private static final double STORAGE_COMPRESSION_PAGE_SIZE = 3.0 * 1024 * 1024;
  private static final double STORAGE_ORC_DICTIONARY_SIZE_THRESHOLD = 4.0 * 1024 * 1024;

  public Double memory(TableScan rel, RelMetadataQuery mq) {
    double rowSize = mq.getAverageRowSize(rel);
    // Example: a 100-byte row becomes 400 bytes after expansion, so a batch of 1000 rows is 400000
    // bytes before the fixed buffers are added.
    double perExpansionRecordSize = rowSize * EXPANSION_RATE;
    double fetchExpansionRecordSize = perExpansionRecordSize * BATCH_ROW_COUNT;
    // fixed buffers of the row fetcher and the shared memory
    return fetchExpansionRecordSize + TEMPORARY_VARIABLE_SIZE
           + 256000.0
           + 150.0 * 1024 * 1024;
  }

  /**
   * Values holds all its rows in memory, so the row count is the multiplier instead of a fixed
   * batch size.
   */
  public Double memory(Values rel, RelMetadataQuery mq) {
    double rowSize = mq.getAverageRowSize(rel);
    double expansionRate = mq.getRowCount(rel);
    return rowSize * expansionRate + TEMPORARY_VARIABLE_SIZE;
  }

  public Double memory(Project rel, RelMetadataQuery mq) {
    for (RexNode rexNode : rel.getProjects()) {
      // Any projection using a non-builtin function makes the whole estimate unknown (-1).
      if (!OdpsRelOptUtils.onlyBuiltinFunction(rexNode)) {
        return -1.0;
      }
    }
    double projectRowSize = mq.getAverageRowSize(rel);
    // The record after project the old record could be removed immediately,
    // therefore, we can achieve memory usage on output.
    double perExpansionRecordSize = projectRowSize * EXPANSION_RATE;
    double fetchExpansionRecordSize = perExpansionRecordSize * BATCH_ROW_COUNT;
    return fetchExpansionRecordSize;
  }

  public Double memory(Filter rel, RelMetadataQuery mq) {
    // Non-builtin functions in the condition make the estimate unknown (-1).
    if (!OdpsRelOptUtils.onlyBuiltinFunction(rel.getCondition())) {
      return -1.0;
    }
    // Row size comes from the row type alone, not from the average row size of the input.
    double rowSize = OdpsRelMdUtils.getTypeValueSizeOfFilter(rel.getRowType());

    double preRowExpansionSize = rowSize * EXPANSION_RATE;
    double localExpansionRecordSize = preRowExpansionSize * BATCH_ROW_COUNT;
    return localExpansionRecordSize + TEMPORARY_VARIABLE_SIZE;
  }

  public Double memory(OdpsPhysicalStreamlineWrite rel, RelMetadataQuery mq) {
    OdpsRelContext context = OdpsRelContext.getInstance(rel.getCluster());
    OptimizerConfig config = context.getConfig();
    // 512 is the queue size of the sender
    double queue_size =  config.getSwOutput() * 512 * 1024.0;
    return queue_size;
  }

  public Double memory(OdpsPhysicalHashAggregate rel, RelMetadataQuery mq) {
    // the expand of group by is used for each distinct column.
    int distinctNumber = Math.max(rel.getDistinctColumnMap().size(), 1);
    double tempStorageSize = TEMPORARY_VARIABLE_SIZE;
    double aggNumber = mq.getRowCount(rel);

    // Group count is capped at MAX_ROW_COUNT_IN_AGGREGATE; e.g. 1e6 estimated groups of 50 bytes
    // with one distinct give 10240 + 4 * 50 * 100000 bytes.
    return tempStorageSize
           + EXPANSION_RATE * mq.getAverageRowSize(rel)
             * (aggNumber <= MAX_ROW_COUNT_IN_AGGREGATE ? aggNumber
                                                        : MAX_ROW_COUNT_IN_AGGREGATE)
             * distinctNumber;
  }

  public Double memory(AdhocSink rel, RelMetadataQuery mq) {
    return OdpsRelMdUtils.getTypeValueSizeOfSink(rel.getRowType()) * EXPANSION_RATE * BATCH_ROW_COUNT
           + TEMPORARY_VARIABLE_SIZE + COMPRESS_SIZE;
  }

  public Double memory(TableSink rel, RelMetadataQuery mq) {
    double maxupsize = OdpsRelMdUtils.getTypeValueSizeOfSink(rel.getRowType()) * EXPANSION_RATE * BATCH_ROW_COUNT + TEMPORARY_VARIABLE_SIZE + COMPRESS_SIZE;

    // WriterBuffer exists in each writer
    int columnCount = rel.getRowType().getFieldCount();
    double writerBufferSize = 0;
    // Every column is charged a page and a string block, whatever its type.
    for (int i = 0; i < columnCount; i++) {
      writerBufferSize += STORAGE_COMPRESSION_PAGE_SIZE + STORAGE_ORC_WRITER_MEMORY_BLOCK_SIZE_PER_STRING_COL;
    }
    maxupsize += writerBufferSize;

    if (rel.getPartition() != null && rel.getPartition().getDynamicPartitionSpec() != null && rel.getPartition().getDynamicPartitionSpec().size() >= 1) {
      // When there are dynamic fields, the deliverd record will scatter to different partition writer.
      // In each partition writer, it will ListBlockWriter to store blocks.
      // Further, it will flush to buffer before it is full.
      // Therefore, to estimate memory usage, we focus on 1) dynamic partition_count and 2) stripe_size.
      ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
      for (Object rexNode : rel.getPartition().getDynamicPartitionSpec().values()) {
        // Dynamic partition values are expected to be input column references; with assertions off
        // a non-reference fails on the cast.
        assert(rexNode instanceof RexInputRef);
        builder.set(((RexInputRef)rexNode).getIndex());
      }
      // Distinct count of the partition columns approximates the number of open partition writers;
      // unknown yields -1.
      Double partitionNo = mq.getDistinctRowCount(rel.getInput(), builder.build(), null);
      if (partitionNo == null) {
        return -1.0;
      }
      return maxupsize + partitionNo * STORAGE_ORC_DYNAMIC_PARTITION_STRIP_SIZE;
    }

    // otherwise, this will execute under single thread, writer will ListBlockWriter to store blocks.
    // 1. Each asyncWriteRecordAsArray will hold a stripe
    // 2. When it comes to dictionary encoding-like string data type, assume its ratio is 4x.
    return maxupsize + STORAGE_ORC_STRIPE_SIZE + dictionaryEncodingBuffer(rel, mq.getAverageRowSize(rel));
  }

  private static boolean useDictionaryEncoding(RelDataType relDataType) {
    switch (relDataType.getSqlTypeName()) {
      case CHAR:
      case VARCHAR:
        return true;
    }
    return false;
  }

  /**
   * Per dictionary-encoded column, a stripe's worth of rows times the expansion rate plus the
   * dictionary threshold; the total never exceeds one stripe size.
   */
  private double dictionaryEncodingBuffer(TableSink rel, double averageRecordMemory) {
    int dictionaryEncodingColumnCount = 0;
    for (RelDataTypeField field : rel.getRowType().getFieldList()) {
      if (useDictionaryEncoding(field.getType())) {
        dictionaryEncodingColumnCount++;
      }
    }
    // An average record size of zero gives infinity, which the min then clamps to the stripe size.
    return Math.min(dictionaryEncodingColumnCount * (STORAGE_ORC_STRIPE_SIZE / averageRecordMemory * EXPANSION_RATE + STORAGE_ORC_DICTIONARY_SIZE_THRESHOLD), STORAGE_ORC_STRIPE_SIZE);
  }
  // since only the RelNode that implements the Odps Convention will be
  // visited, other RelNodes get an uncertain estimate (-1).
  public Double memory(RelNode rel, RelMetadataQuery mq) {
    return -1.0;
  }

  public Double memory(Union rel, RelMetadataQuery mq) {
    double rowSize = mq.getAverageRowSize(rel);
    double rowCount = mq.getRowCount(rel);

    // buffer size + table Sink thus table read size
    return rowSize * rowCount * EXPANSION_RATE + 256 * 2 * 1024 + COMPRESS_SIZE;
  }

  /**
   * Delegates to the best plan of the subset, falling back to the unknown (-1) estimate when no
   * best exists yet.
   */
  public Double memory(RelSubset rel, RelMetadataQuery mq) {
    // for mr jobs, relsubsets only exist in special cases and such case
    // will not compete for memory, therefore we suppose relsubset could
    // only performs in the manner of yellow pages.
    RelNode best = rel.getBest();
    assert mq instanceof OdpsRelMetadataQuery;
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    if (best != null) {
      return omq.memory(best);
    } else {
      return this.memory((RelNode) rel, mq);
    }
  }

  /**
   * Sums memory down the tree and stops at leaves and phase-transition nodes, which count only
   * themselves; an unknown -1 from any node is added in as is.
   */
  public Double cumulativeMemoryWithinPhase(RelNode rel, RelMetadataQuery mq) {
    assert mq instanceof OdpsRelMetadataQuery;
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    double memory = omq.memory(rel);

    if (rel.getInputs() == null || rel.getInputs().isEmpty() || mq.isPhaseTransition(rel)) {
      return memory;
    }

    for (RelNode n : rel.getInputs()) {
      memory += omq.cumulativeMemoryWithinPhase(n);
    }

    return memory;
  }

  @Override
  public MetadataDef<OdpsMetadata.Memory> getDef() {
    return OdpsMetadata.Memory.DEF;
  }
}
