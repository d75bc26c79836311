/*
 * Stand-in for the service SDK's table tunnel (bulk upload and download of table rows). On the
 * local service stand-in an upload session keeps its blocks under the warehouse's uploads folder
 * until commit, which appends them to the table or partition; a download session reads a snapshot
 * of the rows taken when it is created; a stream upload session writes each flushed pack at once.
 */
package com.aliyun.odps.tunnel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.Warehouse;
import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.tunnel.io.CompressOption;
import com.aliyun.odps.tunnel.io.ProtobufRecordPack;
import com.aliyun.odps.tunnel.io.TunnelBufferedWriter;
import com.aliyun.odps.tunnel.io.TunnelRecordReader;
import com.aliyun.odps.tunnel.io.TunnelRecordWriter;

public class TableTunnel {

  private static final Map<String, DownloadSession> DOWNLOADS = new ConcurrentHashMap<>();

  private final Odps odps;
  private String endpoint;

  public TableTunnel(Odps odps) {
    this.odps = odps;
  }

  /**
   * The endpoint is stored but never read in this stub, while the SDK's tunnel sends its requests
   * to the endpoint set here.
   */
  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  private static PartitionSpec orEmpty(PartitionSpec spec) {
    return spec == null ? new PartitionSpec() : spec;
  }

  private static TableSchema schema(String project, String table) throws TunnelException {
    try {
      if (!Warehouse.tableExists(project, table)) {
        throw new TunnelException("NoSuchTable", "Table not found: " + project + "." + table);
      }
      return Warehouse.readSchema(project, table);
    } catch (TunnelException e) {
      throw e;
    } catch (OdpsException e) {
      throw new TunnelException(e.getMessage(), e);
    }
  }

  private static TunnelException wrap(Exception e) {
    return e instanceof TunnelException ? (TunnelException) e
                                        : new TunnelException(e.getMessage(), e);
  }

  public UploadSession createUploadSession(String project, String table) throws TunnelException {
    return createUploadSession(project, table, null);
  }

  public UploadSession createUploadSession(String project, String table, PartitionSpec spec)
      throws TunnelException {
    return new UploadSession(project, table, orEmpty(spec), UUID.randomUUID().toString(), true);
  }

  public UploadSession getUploadSession(String project, String table, String id)
      throws TunnelException {
    return getUploadSession(project, table, null, id);
  }

  public UploadSession getUploadSession(String project, String table, PartitionSpec spec,
                                        String id) throws TunnelException {
    return new UploadSession(project, table, orEmpty(spec), id, false);
  }

  public DownloadSession createDownloadSession(String project, String table)
      throws TunnelException {
    return createDownloadSession(project, table, null);
  }

  public DownloadSession createDownloadSession(String project, String table, PartitionSpec spec)
      throws TunnelException {
    DownloadSession s = new DownloadSession(project, table, orEmpty(spec));
    // Download sessions live only in this static map, so getDownloadSession finds an id only in
    // the same JVM, unlike the SDK, which looks the session up on the service.
    DOWNLOADS.put(s.getId(), s);
    return s;
  }

  public DownloadSession getDownloadSession(String project, String table, String id)
      throws TunnelException {
    return getDownloadSession(project, table, null, id);
  }

  public DownloadSession getDownloadSession(String project, String table, PartitionSpec spec,
                                            String id) throws TunnelException {
    DownloadSession s = DOWNLOADS.get(id);
    if (s == null || !s.table.equals(table) || !s.spec.equals(orEmpty(spec))) {
      throw new TunnelException("NoSuchDownload", "Download session not found: " + id);
    }
    return s;
  }

  public StreamUploadSession createStreamUploadSession(String project, String table)
      throws TunnelException {
    return createStreamUploadSession(project, table, null, false);
  }

  public StreamUploadSession createStreamUploadSession(String project, String table,
                                                       PartitionSpec spec) throws TunnelException {
    return createStreamUploadSession(project, table, spec, false);
  }

  public StreamUploadSession createStreamUploadSession(String project, String table,
                                                       PartitionSpec spec,
                                                       boolean createPartition)
      throws TunnelException {
    StreamUploadSession s = new StreamUploadSession(project, table, orEmpty(spec));
    try {
      if (createPartition && !s.spec.isEmpty()) {
        Warehouse.createPartition(project, table, s.spec, true);
      } else {
        s.checkPartition();
      }
    } catch (OdpsException e) {
      throw wrap(e);
    }
    return s;
  }

  /**
   * Slot count and z-order columns shape the service's storage layout; the local store keeps the
   * rows as they are flushed.
   */
  public StreamUploadSession createStreamUploadSession(String project, String table,
                                                       PartitionSpec spec, int slotNum,
                                                       boolean createPartition,
                                                       List<Column> zorderColumns)
      throws TunnelException {
    return createStreamUploadSession(project, table, spec, createPartition);
  }

  /** An upload session: blocks are written by id and become table rows on commit. */
  public class UploadSession {
    private final String project;
    private final String table;
    private final PartitionSpec spec;
    private final String id;
    private final TableSchema schema;
    private final Path dir;
    private long nextBlock;

    UploadSession(String project, String table, PartitionSpec spec, String id, boolean create)
        throws TunnelException {
      this.project = project;
      this.table = table;
      this.spec = spec;
      this.id = id;
      this.schema = schema(project, table);
      try {
        if (!spec.isEmpty() && !Warehouse.partitionExists(project, table, spec)) {
          throw new TunnelException("NoSuchPartition", "Partition not found: " + spec);
        } else if (spec.isEmpty() && !schema.getPartitionColumns().isEmpty()) {
          throw new TunnelException("MissingPartitionSpec",
                                    "Table " + table + " is partitioned; a partition is required");
        }
        dir = Warehouse.uploadDir(project, id);
        Path meta = dir.resolve("session");
        String text = project + "." + table + "/" + spec;
        if (create) {
          Files.createDirectories(dir);
          Files.write(meta, text.getBytes(StandardCharsets.UTF_8));
        } else if (!Files.isRegularFile(meta)
                   || !new String(Files.readAllBytes(meta), StandardCharsets.UTF_8).equals(text)) {
          throw new TunnelException("NoSuchUpload", "Upload session not found: " + id);
        }
        for (Long b : blocks()) {
          nextBlock = Math.max(nextBlock, b + 1);
        }
      } catch (OdpsException | IOException e) {
        throw wrap(e);
      }
    }

    public String getId() {
      return id;
    }

    public TableSchema getSchema() {
      return schema;
    }

    public String getStatus() {
      return Files.isDirectory(dir) ? "NORMAL" : "CLOSED";
    }

    public Record newRecord() {
      return new ArrayRecord(schema.getColumns().toArray(new Column[0]));
    }

    /** The next block id no writer of this session has used. */
    public synchronized long getAvailBlockId() {
      return nextBlock++;
    }

    private Path block(long blockId) {
      return dir.resolve(blockId + ".rows");
    }

    private synchronized void use(long blockId) {
      nextBlock = Math.max(nextBlock, blockId + 1);
    }

    public RecordWriter openRecordWriter(long blockId) throws TunnelException {
      return openRecordWriter(blockId, false);
    }

    /**
     * In this stub the compress flag is dropped and rows are stored uncompressed; in the SDK, true
     * selects the default compression.
     */
    public RecordWriter openRecordWriter(long blockId, boolean compress) throws TunnelException {
      return openRecordWriter(blockId, (CompressOption) null);
    }

    /**
     * The option is ignored and the block file holds plain rows, while the SDK writer compresses
     * the stream with it.
     */
    public RecordWriter openRecordWriter(long blockId, CompressOption option)
        throws TunnelException {
      if (!Files.isDirectory(dir)) {
        throw new TunnelException("StatusConflict", "Upload session " + id + " is closed");
      }
      use(blockId);
      try {
        Files.deleteIfExists(block(blockId));
      } catch (IOException e) {
        throw wrap(e);
      }
      return new TunnelRecordWriter(schema, block(blockId));
    }

    public ProtobufRecordPack newRecordPack() throws IOException {
      return newRecordPack(null);
    }

    public ProtobufRecordPack newRecordPack(CompressOption option) throws IOException {
      return new ProtobufRecordPack(schema, option);
    }

    /** Writes a pack's rows as the given block, replacing what the block held. */
    public void writeBlock(long blockId, ProtobufRecordPack pack) throws IOException {
      use(blockId);
      Files.deleteIfExists(block(blockId));
      Warehouse.writeRows(block(blockId), pack.rows());
    }

    public RecordWriter openBufferedWriter() throws TunnelException {
      return openBufferedWriter((CompressOption) null);
    }

    /**
     * As with openRecordWriter, the compress flag has no effect in this stub, though in the SDK
     * true turns on compression.
     */
    public RecordWriter openBufferedWriter(boolean compress) throws TunnelException {
      return openBufferedWriter((CompressOption) null);
    }

    public RecordWriter openBufferedWriter(CompressOption option) throws TunnelException {
      return new TunnelBufferedWriter(this, option);
    }

    /** The ids of the blocks written so far. */
    public Long[] getBlockList() throws TunnelException {
      return blocks().toArray(new Long[0]);
    }

    private TreeSet<Long> blocks() throws TunnelException {
      TreeSet<Long> ids = new TreeSet<>();
      if (!Files.isDirectory(dir)) {
        return ids;
      }
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.rows")) {
        for (Path p : ds) {
          String n = p.getFileName().toString();
          ids.add(Long.parseLong(n.substring(0, n.length() - ".rows".length())));
        }
      } catch (IOException e) {
        throw wrap(e);
      }
      return ids;
    }

    /** Commits every block written so far. */
    public void commit() throws TunnelException, IOException {
      commit(getBlockList());
    }

    /** Appends the given blocks to the table; every block written must be named. */
    public void commit(Long[] blocks) throws TunnelException, IOException {
      if (!Files.isDirectory(dir)) {
        throw new TunnelException("StatusConflict", "Upload session " + id + " is closed");
      }
      TreeSet<Long> written = blocks();
      TreeSet<Long> named = new TreeSet<>(java.util.Arrays.asList(blocks));
      if (!written.equals(named)) {
        throw new TunnelException("BlockMismatch", "Blocks written " + written
                                                   + " differ from blocks committed " + named);
      }
      List<Object[]> rows = new ArrayList<>();
      for (Long b : named) {
        rows.addAll(Warehouse.readRowFile(block(b)));
      }
      try {
        Warehouse.appendRows(project, table, spec, rows);
        for (Long b : named) {
          Files.delete(block(b));
        }
        Files.delete(dir.resolve("session"));
        Files.delete(dir);
      } catch (OdpsException e) {
        throw wrap(e);
      }
    }
  }

  /** A download session over the rows the table or partition held when it was created. */
  public class DownloadSession {
    private final String table;
    private final PartitionSpec spec;
    private final String id = UUID.randomUUID().toString();
    private final TableSchema schema;
    private final List<Object[]> rows;

    DownloadSession(String project, String table, PartitionSpec spec) throws TunnelException {
      this.table = table;
      this.spec = spec;
      this.schema = schema(project, table);
      if (spec.isEmpty() && !schema.getPartitionColumns().isEmpty()) {
        throw new TunnelException("MissingPartitionSpec",
                                  "Table " + table + " is partitioned; a partition is required");
      }
      try {
        this.rows = Warehouse.readRows(project, table, spec);
      } catch (OdpsException e) {
        throw new TunnelException("NoSuchPartition", e.getMessage());
      }
    }

    public String getId() {
      return id;
    }

    public TableSchema getSchema() {
      return schema;
    }

    public long getRecordCount() {
      return rows.size();
    }

    /**
     * This is a fixed value in this stub, whereas the SDK reports the status the service holds for
     * the session.
     */
    public String getStatus() {
      return "NORMAL";
    }

    public TunnelRecordReader openRecordReader(long start, long count)
        throws TunnelException, IOException {
      return openRecordReader(start, count, null, null);
    }

    /**
     * In this stub the compress flag is dropped and rows are read as stored; in the SDK, true asks
     * for a compressed transfer.
     */
    public TunnelRecordReader openRecordReader(long start, long count, boolean compress)
        throws TunnelException, IOException {
      return openRecordReader(start, count, null, null);
    }

    public TunnelRecordReader openRecordReader(long start, long count, CompressOption option)
        throws TunnelException, IOException {
      return openRecordReader(start, count, option, null);
    }

    /**
     * Reads count rows from start, with the given columns (null: all data columns); a count past
     * the last row reads up to the last row.
     */
    public TunnelRecordReader openRecordReader(long start, long count, CompressOption option,
                                               List<Column> columns)
        throws TunnelException, IOException {
      if (start < 0 || count < 0 || start > rows.size()) {
        throw new TunnelException("InvalidArgument", "Range " + start + "+" + count
                                                     + " exceeds " + rows.size() + " records");
      }
      List<Column> cols = columns == null ? schema.getColumns() : columns;
      int[] pick = new int[cols.size()];
      Column[] out = new Column[cols.size()];
      for (int i = 0; i < pick.length; i++) {
        if (!schema.containsColumn(cols.get(i).getName())) {
          throw new TunnelException("InvalidColumn", "No column " + cols.get(i).getName());
        }
        pick[i] = schema.getColumnIndex(cols.get(i).getName());
        out[i] = schema.getColumn(pick[i]);
      }
      long end = Math.min(start + count, rows.size());
      return new TunnelRecordReader(out, pick, rows.subList((int) start, (int) end));
    }
  }

  /** A streaming upload session: each flushed pack is appended at once. */
  public class StreamUploadSession {
    private final String project;
    private final String table;
    private final PartitionSpec spec;
    private final String id = UUID.randomUUID().toString();
    private final TableSchema schema;

    StreamUploadSession(String project, String table, PartitionSpec spec) throws TunnelException {
      this.project = project;
      this.table = table;
      this.spec = spec;
      this.schema = schema(project, table);
    }

    void checkPartition() throws OdpsException {
      if (!Warehouse.partitionExists(project, table, spec)) {
        throw new TunnelException("NoSuchPartition", "Partition not found: " + spec);
      }
    }

    public String getId() {
      return id;
    }

    public TableSchema getSchema() {
      return schema;
    }

    public Record newRecord() {
      return new ArrayRecord(schema.getColumns().toArray(new Column[0]));
    }

    public StreamRecordPack newRecordPack() throws IOException {
      return newRecordPack(null);
    }

    /**
     * In this stub the option is not passed on to the pack, so flushed rows are stored
     * uncompressed.
     */
    public StreamRecordPack newRecordPack(CompressOption option) throws IOException {
      return new StreamRecordPack(this);
    }
  }

  /** Records of a stream upload session, appended to the table on flush. */
  public static class StreamRecordPack {
    private final StreamUploadSession session;
    private final ProtobufRecordPack pack;

    StreamRecordPack(StreamUploadSession session) {
      this.session = session;
      this.pack = new ProtobufRecordPack(session.schema);
    }

    public void append(Record r) throws IOException {
      pack.append(r);
    }

    public long getRecordCount() {
      return pack.getSize();
    }

    public long getDataSize() {
      return pack.rows().isEmpty() ? 0 : sizeOf();
    }

    private long sizeOf() {
      try {
        return pack.getTotalBytes();
      } catch (IOException e) {
        return 0;
      }
    }

    public String flush() throws IOException {
      return flush(new FlushOption()).getTraceId();
    }

    /** Appends the pack's records to the table, empties the pack and says what was written. */
    public FlushResult flush(FlushOption option) throws IOException {
      // The trace id is a random UUID made locally, not one reported by a service as in the SDK.
      FlushResult r = new FlushResult(UUID.randomUUID().toString(), sizeOf(), pack.getSize());
      try {
        Warehouse.appendRows(session.project, session.table, session.spec,
                             new ArrayList<>(pack.rows()));
      } catch (OdpsException e) {
        throw new IOException(e.getMessage(), e);
      }
      pack.reset();
      return r;
    }
  }

  public static class FlushOption {
  }

  public static class FlushResult {
    private final String traceId;
    private final long flushSize;
    private final long recordCount;

    FlushResult(String traceId, long flushSize, long recordCount) {
      this.traceId = traceId;
      this.flushSize = flushSize;
      this.recordCount = recordCount;
    }

    public String getTraceId() {
      return traceId;
    }

    public long getFlushSize() {
      return flushSize;
    }

    public long getRecordCount() {
      return recordCount;
    }
  }
}
