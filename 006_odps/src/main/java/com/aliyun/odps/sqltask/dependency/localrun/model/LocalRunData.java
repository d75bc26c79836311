/*
 * Keeps a table-like row set on disk under the working directory, in a folder named by instance id
 * and run id, with three files: a text schema, a binary Kryo data file and a text index of row
 * blocks. Rows come in through writeDataView, which fills a fixed-size writer buffer and appends
 * each full buffer to the data file as a new block. saveLocalRunData then writes the schema, the
 * partly filled last block and the index. loadLocalRunData reads these back: schema, index, the
 * data file's header, the first block into the read buffer and the last block into the writer
 * buffer. The first block stays in memory for reading, and later blocks are read from disk on
 * demand by position.
 */
package com.aliyun.odps.sqltask.dependency.localrun.model;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class LocalRunData implements Iterable<DataRow>{

    public static Logger logger = ConsoleLogger.createLogger();

    /**
     * Column order the rows are declared to follow, stored in the data file header next to the
     * shared partition values.
     */
    private List<ColumnSortSpec> sortByCols = new ArrayList<>();
    /**
     * Total rows passed to writeDataView since creation or the last clearData; loadIndex restores
     * it from the index file's first line.
     */
    private long numRows = 0L;
    private String localRunId;
    /**
     * One entry per block saved in the data file, in block order; each holds the block's first row
     * number, row count, byte offset and byte length.
     */
    private List<IndexItem> indices = new ArrayList<>();
    /**
     * Block still being filled; its block index is either one past the last index entry (new
     * block) or equal to the last entry (block to rewrite in place).
     */
    private LocalRunDataView writerBuffer = new LocalRunDataView();
    /**
     * In-memory copy of the first rows written, up to one block's capacity, so block 0 is served
     * without reading the file.
     */
    private LocalRunDataView readBuffer = new LocalRunDataView();
    private DataSetMeta metaData;
    private String instanceId;
    private LocalRunWriteIterator writeIterator;
    private String dataPath;
    private Kryo kryo;

    private List<Object> partitionData; // partition columns that are at the view level
    private List<Object> attachments;

    public LocalRunData(String instanceId){
        this(instanceId, UUID.randomUUID().toString());
    }

    public LocalRunData(String instanceId, String localRunId){
        this.instanceId = instanceId;
        this.localRunId = localRunId;
        this.writeIterator = new LocalRunWriteIterator(this);
        String workSpace = new LocalRunConfigs(instanceId).getWorkingDir();
        // Root folder for this run's __schema__, data and index files; without a second argument
        // the run id is a random UUID, so each such instance gets its own folder.
        this.dataPath = Paths.get(workSpace, instanceId, localRunId).toString();
    }

    /**
     * Returns true when cols is a prefix of the stored sort columns: with a stored [a, b], [a] and
     * [] give true, while [a, c] or [a, b, c] give false because the loop ends before reaching
     * every entry of cols.
     */
    public boolean isSorted(List<ColumnSortSpec> cols) {
        int i;
        for (i = 0; i < cols.size() && i < this.sortByCols.size(); ++i) {
            ColumnSortSpec curCol = this.sortByCols.get(i);
            ColumnSortSpec col = cols.get(i);
            if (!curCol.equals(col)) {
                return false;
            }
        }
        return i == cols.size();
    }

    public void setSortByCols(List<ColumnSortSpec> cols){
        this.sortByCols = cols;
    }

    public List<ColumnSortSpec> getSortByCols() {
        return sortByCols;
    }

    public DataSetMeta getMetaData() {
        return metaData;
    }

    public void setMetaData(DataSetMeta metaData) {
        this.metaData = metaData;
    }

    public void saveLocalRunData(){
        saveLocalRunData(true);
    }

    /**
     * Order matters: saveDataView adds or updates the last index entry, so the index has to be
     * written after it. Calling this twice rewrites the same last block instead of adding one.
     */
    public void saveLocalRunData(boolean writeMeta){
        if(writeMeta) {
            saveMetaData(dataPath, metaData);
        }
        if(writerBuffer != null) {
            saveDataView(writerBuffer);
        }
        saveIndex();
    }


    public void loadLocalRunData(){
        loadLocalRunData(true);
    }

    // if loadMeta set to false, the metaData field should be a valid value already
    public void loadLocalRunData(boolean loadMeta){
        if(loadMeta) {
            metaData = loadMetaData(dataPath);
        }
        // The index gives every block's byte range, and the first entry's offset also marks where
        // the header ends.
        loadIndex();
        String dataPath = Paths.get(this.dataPath, "data").toString();
        // No index file or no entries means nothing was saved, so both buffers keep their current
        // contents.
        if(indices.isEmpty()){
            logger.logWarning("Empty local run data: " + instanceId + "." + localRunId);
            return;
        }

        // load meta data
        {
            IndexItem item = indices.get(0);
            // The header fills the data file from offset 0 up to the first block's start position,
            // so that offset doubles as its length.
            byte[] buffer = LocalRunFilesManager.getInstance().getFileContentBlock(dataPath, 0, (int) item.startRowPos, this);
            try (ByteArrayInputStream bytesIn = new ByteArrayInputStream(buffer);
                 Input input = new Input(bytesIn)) {
                if (kryo == null) {
                    kryo = new Kryo();
                    // the rows hold lists of plain Java values that are not registered ahead
                    kryo.setRegistrationRequired(false);
                }
                // These two reads must happen before any block is loaded, because loadDataView
                // checks partitionData to decide whether each row carries its own partition
                // values.
                sortByCols = kryo.readObjectOrNull(input, ArrayList.class);
                partitionData = kryo.readObjectOrNull(input, ArrayList.class);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If there is only one block, both buffers are filled from the same bytes but get separate
        // row lists.
        readBuffer = loadDataView(0);
        writerBuffer = loadDataView(indices.size()-1);
    }

    /**
     * Expects the layout saveMetaData writes: project line, table line, column line, then an
     * optional partition line. Returns null if the file is missing or cannot be read.
     */
    public static DataSetMeta loadMetaData(String dataPath){
        // read meta data
        File schemaFile = new File(dataPath, "__schema__");
        try (BufferedReader reader = new BufferedReader(new FileReader(schemaFile))) {
            String proj = reader.readLine();
            String table = reader.readLine();
            String colLine = reader.readLine();
            List<ColumnMeta> schmaCols = LocalRunUtils.parseColumnMeta(colLine);
            String partLine = reader.readLine();
            // Partition columns are re-tagged and added after the normal columns, giving the same
            // single list that saveMetaData splits by column type.
            if(partLine != null) {
                List<ColumnMeta> partCols = LocalRunUtils.parseColumnMeta(partLine);
                partCols.forEach(col -> col.colType = ColumnMeta.ColumnType.Partition);
                schmaCols.addAll(partCols);
            }
            return new DataSetMeta(schmaCols);

        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes only normal columns on the columns line and partition columns on a separate line;
     * each entry is name, or name@source, followed by a colon and the type text.
     */
    public static void saveMetaData(String dataPath, DataSetMeta metaData){
        // write meta data
        File schemaFile = new File(dataPath, "__schema__");
        if(!schemaFile.getParentFile().exists()){
            schemaFile.getParentFile().mkdirs();
        }
        try (PrintWriter writer = new PrintWriter(schemaFile)) {
            // Project and table lines are written with no value; loadMetaData reads them and does
            // not use them.
            writer.println("project=");
            writer.println("table=");
            writer.print("columns=");
            List<ColumnMeta> normalCols = metaData.columnMeta.stream().filter(col -> col.colType == ColumnMeta.ColumnType.Normal).collect(Collectors.toList());
            for(int i = 0; i < normalCols.size(); ++i){
                ColumnMeta col = normalCols.get(i);
                String colStr = col.from == null? col.colName : col.colName + "@" + col.from;
                writer.print(colStr + ":" + col.typeInfo.toString());
                if(i != normalCols.size()-1){
                    writer.print(",");
                }
            }
            List<ColumnMeta> partCols = metaData.columnMeta.stream().filter(col -> col.colType == ColumnMeta.ColumnType.Partition).collect(Collectors.toList());
            // With no partition columns the file ends after the columns line, so loadMetaData
            // reads null for the fourth line and adds no partition columns.
            if(!partCols.isEmpty()){
                writer.println();
                writer.print("partitions=");
                for(int i = 0; i < partCols.size(); ++i){
                    ColumnMeta col = partCols.get(i);
                    String colStr = col.from == null? col.colName : col.colName + "@" + col.from;
                    writer.print(colStr + ":" + col.typeInfo.toString());
                    if(i != partCols.size()-1){
                        writer.print(",");
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds one block from the bytes recorded in its index entry. An index one past the last
     * entry refers to the block not yet saved, which is the live writer buffer.
     */
    private LocalRunDataView loadDataView(int viewIdx){
        String dataPath = Paths.get(this.dataPath, "data").toString();

        if(viewIdx == indices.size()){
            return writerBuffer;
        }

        if(kryo == null) {
            kryo = new Kryo();
            // the rows hold lists of plain Java values that are not registered ahead
            kryo.setRegistrationRequired(false);
        }
        IndexItem item = indices.get(viewIdx);
        LocalRunDataView ret = new LocalRunDataView();
        ret.setBlockIdx(viewIdx);
        ret.setStartIdx(item.startRowIdx);

        // Non-empty shared partition values mean rows were written without their own partition
        // list, so each row gets the shared list. The value must match what it was when the block
        // was saved, or the reads lose alignment.
        boolean samePartValues = partitionData != null && !partitionData.isEmpty();

        // Reads exactly byteCount bytes from startRowPos and decodes rowCount rows; a block
        // written with a different partition mode would decode wrongly.
        byte[] buffer = LocalRunFilesManager.getInstance().getFileContentBlock(dataPath, item.startRowPos, (int) item.byteCount, this);
        try (ByteArrayInputStream bytesIn = new ByteArrayInputStream(buffer);
            Input input = new Input(bytesIn)) {

            List<DataRow> rows = new ArrayList<>();
            for(int i = 0; i < item.rowCount; ++i){
                List<Object> rowData = kryo.readObjectOrNull(input, ArrayList.class);
                DataRow row = new DataRow(metaData, rowData);
                if(!samePartValues) {
                    row.setPartitionData(kryo.readObjectOrNull(input, ArrayList.class));
                }
                else{
                    row.setPartitionData(partitionData);
                }
                rows.add(row);
            }
            ret.setViewData(rows);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Serializes one buffer of rows and either appends it as a new block or overwrites the last
     * block in place, updating the index to match.
     */
    private void saveDataView(LocalRunDataView dataView){
        String dataPath = Paths.get(this.dataPath, "data").toString();
        if(!new File(dataPath).getParentFile().exists()){
            new File(dataPath).getParentFile().mkdirs();
        }
        LocalRunFilesManager filesManager = LocalRunFilesManager.getInstance();
        IndexItem item = new IndexItem();
        IndexItem lastItem = indices.isEmpty() ? null : indices.get(indices.size() - 1);

        // Must match the check in loadDataView: per-row partition lists are written only when no
        // non-empty shared list exists.
        boolean samePartValues = partitionData != null && !partitionData.isEmpty();

        if(kryo == null) {
            kryo = new Kryo();
            // the rows hold lists of plain Java values that are not registered ahead
            kryo.setRegistrationRequired(false);
        }

        // append meta-data as the first block, and this block is special and will always remain the first
        if(dataView.getBlockIdx() == 0 && indices.isEmpty()) {
            // The header is written only when the first block is saved into an empty index, so
            // clearData followed by new writes rebuilds it.
            try (ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                 Output output = new Output(bytesOut)) {
                kryo.writeObjectOrNull(output, sortByCols, ArrayList.class);
                kryo.writeObjectOrNull(output, partitionData, ArrayList.class);
                output.flush();
                // Block 0 starts right after the header; for example a 40-byte header gives block
                // 0 a startRowPos of 40.
                item.startRowPos = bytesOut.size();
                item.startRowIdx = 0;
                filesManager.appendFileContent(dataPath, bytesOut.toByteArray(), bytesOut.size(), this);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        try (ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
             Output output = new Output(bytesOut)){
            for(DataRow row : dataView.getViewData()){
                if(row.getData().size() > metaData.columnMeta.size()){
                    logger.logWarning("meta data size smaller than data size: meta size = " + metaData.columnMeta.size() + ", data size = " + row.getData().size());
                }
                kryo.writeObjectOrNull(output, row.getData(), ArrayList.class);
                if(!samePartValues) {
                    kryo.writeObjectOrNull(output, row.getPartitionData(), ArrayList.class);
                }
            }
            output.flush();
            // Rewriting the last block in place assumes it is still the last data in the file; its
            // new length replaces byteCount, so a grown block simply extends the file end.
            if(dataView.getBlockIdx() == indices.size() - 1){
                // add to the existing block
                lastItem.rowCount = dataView.getViewData().size();
                lastItem.byteCount = bytesOut.size();
                filesManager.writeFileFrom(dataPath, lastItem.startRowPos, bytesOut.toByteArray(), bytesOut.size(), this);
            }
            else if(dataView.getBlockIdx() == indices.size()){
                // Following blocks start where the previous one ended: after a block at row 0 with
                // 100 rows at offset 40 with 900 bytes, the next starts at row 100, offset 940.
                if (dataView.getBlockIdx() > 0) {
                    item.startRowIdx = lastItem.startRowIdx + lastItem.rowCount;
                    item.startRowPos = lastItem.startRowPos + lastItem.byteCount;
                }
                item.rowCount = dataView.getRowCount();
                item.byteCount = bytesOut.size();
                indices.add(item);
                filesManager.appendFileContent(dataPath, bytesOut.toByteArray(), bytesOut.size(), this);
            }
            else{
                // Any other block index would leave a gap in the index or overwrite a block other
                // than the last, so the call fails instead.
                logger.logError("new view block id is " + dataView.getBlockIdx() + " but indices size is " + indices.size());
                throw new IllegalStateException("block id not written in sequence");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Text format: the total row count, then one line per block with startRowIdx, rowCount,
     * startRowPos and byteCount separated by commas.
     */
    private void saveIndex(){
        String indexPath = Paths.get(dataPath, "index").toString();
        File indexFile = new File(indexPath);
        if(!indexFile.getParentFile().exists()){
            indexFile.getParentFile().mkdirs();
        }
        try(PrintWriter writer = new PrintWriter(indexFile)){
            writer.println(numRows);
            for(IndexItem item : indices){
                writer.println(item.startRowIdx + "," + item.rowCount + "," + item.startRowPos + "," + item
                        .byteCount);
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the block list from scratch; numRows changes only when the file exists.
     */
    private void loadIndex(){
        indices.clear();
        File indexFile = new File(dataPath, "index");

        if(!indexFile.exists()){
            logger.logWarning("No index file found for: " + indexFile.getAbsolutePath());
            return;
        }

        try(BufferedReader reader = new BufferedReader(new FileReader(indexFile))){
            String line;
            String firstLine = reader.readLine();
            numRows = Long.parseLong(firstLine);
            while((line = reader.readLine()) != null){
                String[] segs = line.split(",");
                // Lines without exactly four fields are logged and skipped, so the remaining
                // entries still load.
                if(segs.length != 4){
                    logger.logError("Invalid line for index: " + line);
                    continue;
                }
                IndexItem item = new IndexItem();
                item.startRowIdx = Long.parseLong(segs[0]);
                item.rowCount = Long.parseLong(segs[1]);
                item.startRowPos = Long.parseLong(segs[2]);
                item.byteCount = Long.parseLong(segs[3]);
                indices.add(item);
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        try (StringWriter writer = new StringWriter()) {
            PrintWriter out = new PrintWriter(writer);
            out.println(metaData.toString());
            LocalRunReadIterator readIterator = getReadIterator();
            while (readIterator.hasNext()) {
                DataRow row = readIterator.next();
                out.println(row.toString());
            }
            out.close();
            return writer.toString();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Block 0 comes from memory; every other index is decoded from disk, or is the writer buffer
     * when it is one past the last saved block.
     */
    public LocalRunDataView readDataView(int curViewIdx) {
        // the first block is served from the in-memory read buffer
        if(curViewIdx == 0){
            return this.readBuffer;
        }
        return loadDataView(curViewIdx);
    }

    public void writeDataView(LocalRunDataView view) {
        // update writer buffer
        for(int viewIdx = 0; viewIdx < view.getRowCount(); ++viewIdx){
            DataRow viewRow = view.getViewData().get(viewIdx);
            // When the buffer is full it is saved as the next block and reused for the following
            // rows, with block index and start row moved forward; 100 rows at block 0 start 0
            // become block 1 starting at row 100.
            if(writerBuffer.isFull()){
                // save to file and reset
                int newBlkId = writerBuffer.getBlockIdx() + 1;
                long newStartIdx = writerBuffer.getStartIdx() + writerBuffer.getRowCount();
                saveDataView(this.writerBuffer);
                writerBuffer.reset();

                writerBuffer.setBlockIdx(newBlkId);
                writerBuffer.setStartIdx(newStartIdx);
            }
            writerBuffer.getViewData().add(viewRow);
        }

        // Counts every incoming row, including those still held only in the writer buffer.
        numRows += view.getRowCount();

        // update share buffer
        for(int viewIdx = 0; viewIdx < view.getRowCount(); ++viewIdx){
            DataRow viewRow = view.getViewData().get(viewIdx);
            // The read buffer stops at its capacity, so it holds exactly the first rows ever
            // written, which match block 0 when both buffers use the same capacity.
            if(readBuffer.isFull()){
                break;
            }
            readBuffer.getViewData().add(viewRow);
        }
    }

    public LocalRunReadIterator getReadIterator() {
        return new LocalRunReadIterator(this);
    }

    public LocalRunWriteIterator getWriteIterator() {
        return writeIterator;
    }


    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public void clearData() {
        // reset data view
        if(this.numRows == 0){
            // With no rows counted, files and buffers are left as they are.
            return;
        }

        this.numRows = 0;
        indices.clear();
        writerBuffer.reset();
        readBuffer.reset();
        writeIterator = new LocalRunWriteIterator(this);

        // The data file is replaced by an empty one, and the index is removed; sort columns and
        // shared partition values stay in memory and go into the next header.
        File dataFile = new File(dataPath, "data");
        if(dataFile.exists()){
            dataFile.delete();
            try {
                dataFile.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        File indexFile = new File(dataPath, "index");
        if(indexFile.exists()){
            indexFile.delete();
        }
    }

    public long getNumRows() {
        return numRows;
    }

    public void setPartitionData(List<Object> partitionData){
        this.partitionData = partitionData;
    }

    public List<Object> getPartitionData(){
        return partitionData;
    }

    public List<Object> getAttachments(){
        return attachments;
    }

    @Override
    public Iterator<DataRow> iterator() {
        return getReadIterator();
    }

    /**
     * Joins the two lists in argument order; returns null only when both are null, and an empty
     * list is kept as empty.
     */
    public static List<Object> combinePartitionData(LocalRunData data1, LocalRunData data2){
        if(data1.partitionData == null && data2.partitionData == null){
            return null;
        }
        List<Object> ret = new ArrayList<>();
        if(data1.partitionData != null) {
            ret.addAll(data1.partitionData);
        }
        if(data2.partitionData != null) {
            ret.addAll(data2.partitionData);
        }
        return ret;
    }
}
