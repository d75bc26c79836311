/*
 * Loads a histogram from a two-column STRING table whose columns are named bound and val. The
 * table is read in a fixed order: three header rows keyed start, end and size, then exactly size
 * body rows. The two cells of each body row are trimmed and appended to info and data in table
 * order. Each getter calls load(), whose reading runs only while the inherited loaded flag is
 * false, so the lists are filled once per instance.
 */
package com.aliyun.odps.xlibclient.model;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.xlib.common.io.OdpsTableReader;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlibclient.exception.ModelBadDataSchemaException;
import com.aliyun.odps.xlibclient.exception.ModelInternalErrorException;
import com.aliyun.odps.xlibclient.tools.TableReader;

import java.util.ArrayList;
import java.util.List;

public class HistogramModel extends Model {
  private String start;
  private  String end;
  /**
   * Number of body rows to read after the header, taken from the size row.
   */
  private  int dataSize;
  private TableReader tableReader;
  /**
   * First cells of the body rows in table order; data holds the matching second cells at the same
   * positions.
   */
  private List<String> info = new ArrayList<String>();
  private List<String> data = new ArrayList<String>();

  private static final int COL_SIZE = 2;
  private static final String COL_NAME_INFO = "bound";
  private static final String COL_NAME_DATA = "val";
  /**
   * Column order passed when opening the reader; the row readers index each record as 0 for the
   * bound cell and 1 for the val cell.
   */
  private static final String[] COL_NAMES = new String[]{COL_NAME_INFO, COL_NAME_DATA};

  private static final String CELL_START = "start";
  private static final String CELL_END = "end";
  private static final String CELL_SIZE = "size";

  public HistogramModel(String tableName, String partition, Odps odps) {
    super(odps);
    tableReader = new TableReader(tableName, partition);
  }

  public HistogramModel(String tableName, Odps odps) {
    super(odps);
    tableReader = new TableReader(tableName, "");
  }

  public HistogramModel(String tableName, String endpoint, String accessId, String accessKey,
        String project) {
    super(endpoint, accessId, accessKey, project);
    tableReader = new TableReader(tableName, "");
  }

  public HistogramModel(String tableName, String partition, String endpoint, String accessId,
        String accessKey, String project) {
    super(endpoint, accessId, accessKey, project);
    tableReader = new TableReader(tableName, partition);
  }


  public int getSize() throws ModelBadDataSchemaException, ModelInternalErrorException {
    load();
    return dataSize;
  }

  public String getStart() throws ModelBadDataSchemaException, ModelInternalErrorException {
    load();
    return start;
  }

  public String getEnd() throws ModelBadDataSchemaException, ModelInternalErrorException {
    load();
    return end;
  }

  public List<String> getInfo() throws ModelBadDataSchemaException, ModelInternalErrorException {
    load();
    // Returns the list the loader fills, not a copy.
    return info;
  }

  public List<String> getData() throws ModelBadDataSchemaException, ModelInternalErrorException {
    load();
    return data;
  }


  private void load() throws ModelInternalErrorException, ModelBadDataSchemaException {
    init();
    // init() runs on every call; the schema check and the reading are skipped once loaded is set.
    if (loaded) return;

    OdpsTable table = tableReader.create();
    checkSchema(table);

    OdpsTableReader reader = tableReader.open(COL_NAMES);
    // The header must come first, because readData uses the dataSize set by the size row and each
    // reader call consumes the next row. For rows (start,0), (end,10), (size,2), (0-5,4),
    // (5-10,6), info becomes [0-5, 5-10] and data becomes [4, 6].
    readHead(reader);
    readData(reader);

    tableReader.close();

    loaded = true;
  }

  private void checkSchema(OdpsTable table) throws ModelBadDataSchemaException {
    List<Column> columns = table.getColumns();
    // Requires exactly two columns, both STRING, with names matched case-insensitively.
    if (columns.size() != COL_SIZE) {
      throw new ModelBadDataSchemaException("Found histogram column size:" +
          columns.size() +",should be:"+COL_SIZE);
    }

    if (columns.get(0).getType() != OdpsType.STRING || columns.get(1).getType() != OdpsType.STRING) {
      throw new ModelBadDataSchemaException("Found histogram column is not STRING.");
    }

    if (!columns.get(0).getName().equalsIgnoreCase(COL_NAME_INFO)) {
      throw new ModelBadDataSchemaException("Found histogram column :"+columns.get(0).getName()+
          ",should be:"+COL_NAME_INFO);
    }

    if (!columns.get(1).getName().equalsIgnoreCase(COL_NAME_DATA)) {
      throw new ModelBadDataSchemaException("Found histogram column :"+columns.get(1).getName()+
          ",should be:"+COL_NAME_DATA);
    }
  }

  private void readCellStart(OdpsTableReader reader) throws ModelInternalErrorException, ModelBadDataSchemaException {
    List records;
    try {
      records = reader.next();
    } catch (Exception e){
      throw new ModelInternalErrorException(e.getMessage());
    }
    // Keys are trimmed and compared case-insensitively, so a cell " Start " is accepted.
    String key = records.get(0).toString().trim();
    if (!key.equalsIgnoreCase(CELL_START)) {
      throw new ModelBadDataSchemaException("Found simple summary column :"+key+",should be:"+CELL_START);
    }
    start = records.get(1).toString().trim();
  }

  private void readCellEnd(OdpsTableReader reader) throws ModelInternalErrorException, ModelBadDataSchemaException {
    List records;
    try {
      records = reader.next();
    } catch (Exception e){
      throw new ModelInternalErrorException(e.getMessage());
    }
    String key = records.get(0).toString().trim();
    if (!key.equalsIgnoreCase(CELL_END)) {
      throw new ModelBadDataSchemaException("Found simple summary column :"+key+",should be:" + CELL_END);
    }
    end = records.get(1).toString().trim();
  }

  private void readCellSize(OdpsTableReader reader) throws ModelInternalErrorException, ModelBadDataSchemaException {
    List records;
    try {
      records = reader.next();
    } catch (Exception e){
      throw new ModelInternalErrorException(e.getMessage());
    }
    String key = records.get(0).toString().trim();
    if (!key.equalsIgnoreCase(CELL_SIZE)) {
      throw new ModelBadDataSchemaException("Found simple summary column :"+key+",should be:"+CELL_SIZE);
    }

    try {
      // The size value must parse as an int after trimming: "3" gives 3, while "3.0" raises
      // ModelBadDataSchemaException.
      dataSize = Integer.valueOf(records.get(1).toString().trim());
    } catch (NumberFormatException e) {
      throw new ModelBadDataSchemaException("Parse simple summary column size error:" + e.getMessage());
    }
  }

  /**
   * The order start, end, size is fixed; swapping header rows in the table fails on the first
   * mismatched key.
   */
  private void readHead(OdpsTableReader reader) throws ModelInternalErrorException, ModelBadDataSchemaException {
    readCellStart(reader);
    readCellEnd(reader);
    readCellSize(reader);
  }

  private void readData(OdpsTableReader reader) throws ModelInternalErrorException, ModelBadDataSchemaException {
    // Reads exactly dataSize rows, so a size of 0 or less leaves info and data empty; a null cell
    // or a failed read becomes ModelInternalErrorException.
    for (int i = 0; i < dataSize; i++) {
      try {
        List records = reader.next();
        info.add(records.get(0).toString().trim());
        data.add(records.get(1).toString().trim());
      } catch (Exception e){
        throw new ModelInternalErrorException(e.getMessage());
      }
    }
  }
}
