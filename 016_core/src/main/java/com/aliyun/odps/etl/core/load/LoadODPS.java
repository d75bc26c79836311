/*
 * Loads rows into an ODPS table through a Tunnel upload session, one block at a time. Each
 * incoming record is mapped onto one reused table record, either by the column names in the
 * context's spec or by position from fields c0, c1 and so on, converting each value to its
 * column's type. Every row is appended to an in-memory pack and also streamed through a record
 * writer for the current block. If the writer fails, the whole pack is written as that block, with
 * retries. Once the pack grows past the buffer size, the writer is closed and a new block, writer
 * and pack begin; close() finishes the last block.
 */
package com.aliyun.odps.etl.core.load;

import com.aliyun.odps.TableSchema;
import com.aliyun.odps.commons.util.RetryExceedLimitException;
import com.aliyun.odps.commons.util.RetryStrategy;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.etl.core.api.ETLCompilationException;
import com.aliyun.odps.etl.core.api.ETLRuntimeException;
import com.aliyun.odps.etl.core.api.Loadable;
import com.aliyun.odps.etl.core.data.Dataset;
import com.aliyun.odps.etl.core.data.DatasetException;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;
import com.aliyun.odps.tunnel.io.CompressOption;
import com.aliyun.odps.tunnel.io.ProtobufRecordPack;
import com.aliyun.odps.tunnel.io.TunnelRecordWriter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * loadable: upload to ODPS Tunnel.
 */
public class LoadODPS implements Loadable {
  private final Logger LOGGER = LoggerFactory.getLogger(LoadODPS.class);

  private TableSchema schema;
  /**
   * One record object is reused for every row; every field is set again by each row.
   */
  private Record odpsRecord;
  /**
   * A copy of the context's formatter: SimpleDateFormat is not thread-safe, and loaders run on
   * threads of their own.
   */
  private SimpleDateFormat dateFormatter;

  LoadODPSContext context;
  /**
   * May be shared with other loaders created from the same session; this loader writes only under
   * the block ids it gets from getAvailBlockId.
   */
  TableTunnel.UploadSession session;
  TunnelRecordWriter writer;
  /**
   * Holds a copy of every row written to the current block, so that uploadWithPack can rewrite the
   * block in one piece; it is emptied whenever a new block starts.
   */
  ProtobufRecordPack pack;
  /**
   * Block id of the current writer and pack; it changes only when the pack rolls over to a new
   * block.
   */
  Long currBlockId;
  /**
   * Byte limit taken from the context; a block rolls over only once the pack is strictly larger,
   * so with the default 10 * 1024 * 1024 = 10485760 the first row that takes the pack past that
   * size ends the block.
   */
  long packSizeMax;

  /**
   * Used both to open each block's writer and to create the pack, so reopening for a new block
   * keeps the same compression.
   */
  CompressOption option =
      new CompressOption(CompressOption.CompressAlgorithm.ODPS_SNAPPY, 1, 0);

  /**
   * Upload to ODPS Tunnel.
   */
  public LoadODPS(Dataset dataset, LoadODPSContext context, TableTunnel.UploadSession uploadSession) {
    // The first block is claimed and its writer opened here, so loadRecord can write at once; a
    // dataset or tunnel failure becomes ETLCompilationException.
    try {
      this.session = uploadSession;
      this.schema = dataset.getSchema();
      this.odpsRecord = dataset.newRecord();

      // Open block for first pack
      this.currBlockId = session.getAvailBlockId();
      this.packSizeMax = context.bufferSize;

      try {
        LOGGER.debug("Open writer for block: " + currBlockId);
        this.writer = (TunnelRecordWriter) session.openRecordWriter(currBlockId, option);
        this.pack = session.newRecordPack(option);
      } catch (TunnelException e) {
        throw new ETLCompilationException("Can not open writer for " + dataset.getDescriptor(), e);
      } catch (IOException e) {
        throw new ETLCompilationException("Can not open writer for " + dataset.getDescriptor(), e);
      }

      this.context = context;
      this.dateFormatter = (SimpleDateFormat) context.dateFormatter.clone();
    } catch (DatasetException e) {
      throw new ETLCompilationException("Can not load to " + dataset.getDescriptor(), e);
    }
  }

  /**
   * Writes the whole pack as the current block, repeating writeBlock after each IOException until
   * RetryStrategy.onFailure throws its limit exception, which surfaces as ETLRuntimeException
   * carrying the last IOException. It is the fallback when the streaming writer fails to write or
   * to close.
   */
  public void uploadWithPack() {
    RetryStrategy retry = new RetryStrategy();
    while (true) {
      try {
        session.writeBlock(currBlockId, pack);
        return;
      } catch (IOException e) {
        try {
          retry.onFailure(e);
        } catch (RetryExceedLimitException exceedLimit) {
          throw new ETLRuntimeException("upload pack failure", e);
        }
      }
    }
  }

  /**
   * Load record into ODPS.
   */
  @Override
  public void loadRecord(com.aliyun.odps.etl.core.api.Record record) {
    // compose record by spec.
    if (context.columnSpec != null && context.columnSpec.size() > 0) {
      composeRecordBySpec(record);
    } else {
      composeRecordByOrder(record);
    }

    // write record
    try {
      // The row goes into the pack before the writer, so the pack already holds it if the writer's
      // write fails and the block has to be sent from the pack.
      pack.append(odpsRecord);
    } catch (IOException e) {
      throw new ETLRuntimeException("Append pack error: ", e);
    }

    try {
      writer.write(odpsRecord);
    } catch (IOException e) {
      LOGGER.warn("Trigger pack upload due to: " + e.getMessage());
      uploadWithPack();
    }

    long packSize;
    try {
      // The size is read after each row, so the rollover check includes this row's bytes.
      packSize = pack.getTotalBytes();
    } catch (IOException e) {
      throw new ETLRuntimeException("Can not get size of pack", e);
    }

    // pack is full
    if (packSize > packSizeMax) {
      LOGGER.debug("Pack is full: " + packSize);

      // close writer
      try {
        writer.close();
      } catch (IOException e) {
        LOGGER.info("Trigger pack upload due to: " + e.getMessage());
        uploadWithPack();
      }

      // update block Id, open new writer, reset pack
      currBlockId = session.getAvailBlockId();
      try {
        LOGGER.debug("Open writer for block: " + currBlockId);
        writer = (TunnelRecordWriter) session.openRecordWriter(currBlockId, option);
        pack.reset();
      } catch (TunnelException e) {
        throw new ETLRuntimeException("Reopen writer fail ", e);
      } catch (IOException e) {
        throw new ETLRuntimeException("Reopen writer fail ", e);
      }
    }
  }

  /**
   * Close the writer and complete the pack.
   */
  @Override
  public void close() throws IOException {
    try {
      // Finishes the last block even when it is below the buffer size; a close failure falls back
      // to sending the pack as that block.
      writer.close();
    } catch (IOException e) {
      LOGGER.info("Trigger pack upload due to: " + e.getMessage());
      uploadWithPack();
    }

    pack.complete();
  }

  /**
   * See if field exists in ODPS and if not exist, throws exception.
   */
  private void composeRecordBySpec(com.aliyun.odps.etl.core.api.Record record) {
    // columns not listed in the spec load as NULL
    for (int i = 0; i < schema.getColumns().size(); ++i) {
      // This clearing matters because odpsRecord is reused; without it, a column left out of the
      // spec would keep the previous row's value.
      odpsRecord.set(i, null);
    }
    for (String key : context.columnSpec) {
      // See if field exists.
      Object val = record.get(key);
      // A field that is present but null is treated the same as a missing one.
      if (val == null) {
        throw new ETLRuntimeException("Record has no such field: " + key);
      }

      // look up the column in the table; a missing column throws
      try {
        // getColumnIndex reports an unknown column by IllegalArgumentException, which is turned
        // into the missing-column error.
        int idx = schema.getColumnIndex(key);
        setFieldFromObject(idx, val);
      } catch (IllegalArgumentException e) {
        throw new ETLRuntimeException("Table has no such column: " + key);
      }
    }
  }

  /**
   * Maps by position: table column i takes the record field named "c" + i, so a three-column table
   * reads c0, c1 and c2, and any other record fields are ignored.
   */
  private void composeRecordByOrder(com.aliyun.odps.etl.core.api.Record record) {
    for (int i = 0; i < schema.getColumns().size(); ++i) {
      String key = "c" + i;
      Object val = record.get(key);
      // a missing or null field loads as NULL
      if (val != null) {
        setFieldFromObject(i, val);
      } else {
        odpsRecord.set(i, null);
      }
    }
  }

  /**
   * Converts one value to the type of column idx: a value already of the column's Java type is set
   * directly and a String is parsed. Any other value type, or a column type outside the six
   * handled, throws ETLRuntimeException.
   */
  private void setFieldFromObject(int idx, Object value) {
    try {
      switch (schema.getColumn(idx).getType()) {
        case BIGINT:
          if (value instanceof Long) {
            odpsRecord.setBigint(idx, (Long) value);
          } else if (value instanceof String) {
            // Long.valueOf("12") gives 12, while "12.5" throws NumberFormatException, an
            // IllegalArgumentException caught below.
            odpsRecord.setBigint(idx, Long.valueOf((String) value));
          } else {
            throw new ETLRuntimeException(value + " can not convert to Long");
          }
          break;
        case BOOLEAN:
          if (value instanceof Boolean) {
            odpsRecord.setBoolean(idx, (Boolean) value);
          } else if (value instanceof String) {
            // Boolean.valueOf never fails: only "true", in any letter case, gives true, so "yes"
            // or "1" loads as false.
            odpsRecord.setBoolean(idx, Boolean.valueOf((String) value));
          } else {
            throw new ETLRuntimeException(value + " can not convert to Boolean");
          }
          break;
        case DOUBLE:
          if (value instanceof Double) {
            odpsRecord.setDouble(idx, (Double) value);
          } else if (value instanceof String) {
            odpsRecord.setDouble(idx, Double.valueOf((String) value));
          } else {
            throw new ETLRuntimeException(value + " can not convert to Double");
          }
          break;
        case DATETIME:
          if (value instanceof Date) {
            odpsRecord.setDatetime(idx, (Date) value);
          } else if (value instanceof String) {
            // The cloned formatter is non-lenient, so text that doesn't match the pattern, or has
            // out-of-range fields, throws ParseException instead of rolling over.
            odpsRecord.setDatetime(idx, dateFormatter.parse((String) value));
          } else {
            throw new ETLRuntimeException(value + " can not convert to Date");
          }
          break;
        case DECIMAL:
          if (value instanceof BigDecimal) {
            odpsRecord.setDecimal(idx, (BigDecimal) value);
          } else if (value instanceof String) {
            odpsRecord.setDecimal(idx, new BigDecimal((String) value));
          } else {
            throw new ETLRuntimeException(value + " can not convert to BigDecimal");
          }
          break;
        case STRING:
          if (value instanceof byte[]) {
            odpsRecord.setString(idx, (byte[]) value);
          } else if (value instanceof String) {
            // The context charset decides the bytes; an unknown charset name throws
            // UnsupportedEncodingException.
            odpsRecord.setString(idx, ((String) value).getBytes(context.charset));
          } else {
            throw new ETLRuntimeException(value + " can not convert to byte[]");
          }
          break;
        default:
          throw new ETLRuntimeException("Unsupported ODPS type");
      }
    } catch (UnsupportedEncodingException e) {
      throw new ETLRuntimeException(e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new ETLRuntimeException(e.getMessage(), e);
    } catch (ParseException e) {
      throw new ETLRuntimeException(e.getMessage(), e);
    }
  }
}
