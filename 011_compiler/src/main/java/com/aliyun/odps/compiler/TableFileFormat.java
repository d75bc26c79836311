/*
 * Holds a STORED AS clause in child slots 0 to 2, in one of two forms: a format name, or an
 * explicit pair of input and output format strings. A static table maps each format name to the
 * input format, output format and serde class names of that format. getStorageDescriptor uses the
 * table to turn a name into a storage descriptor, and forFormat goes the other way, from three
 * class names back to a name. toString prints whichever form the node holds.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.DdlSerDeInfo;
import com.aliyun.odps.compiler.meta.DdlStorageDescriptor;
import com.aliyun.odps.compiler.meta.SerDeInfo;
import com.aliyun.odps.compiler.meta.StorageDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TableFileFormat extends SyntaxTreeNode {
  protected static final int CHILD_COUNT = 3;

  private Identifier formatName;
  private StringLiteral inputFormat;
  private StringLiteral outputFormat;

  public TableFileFormat(ParseTreeInfo pt, Identifier formatName, StringLiteral inputFormat, StringLiteral outputFormat) {
    super(pt);
    setFormatName(formatName);
    setInputFormat(inputFormat);
    setOutputFormat(outputFormat);
  }
  /**
   * Explicit form: slot 0 stays null, which makes toString print the INPUTFORMAT and OUTPUTFORMAT
   * text.
   */
  public TableFileFormat(ParseTreeInfo pt, StringLiteral inputFormat, StringLiteral outputFormat) {
    this(pt, null, inputFormat, outputFormat);
  }

  /**
   * Named form: the two format strings stay null, and toString prints only the name.
   */
  public TableFileFormat(ParseTreeInfo pt, Identifier formatName) {
    this(pt, formatName, null, null);
  }


  /**
   * Input format, output format and serde library of each file format a STORED AS clause names.
   */
  private static final Map<String, String[]> FORMATS = new HashMap<String, String[]>();

  static {
    FORMATS.put("CFILE", new String[]{"com.aliyun.alsario.serde.CFileInputFormat",
        "com.aliyun.alsario.serde.CFileOutputFormat", "com.aliyun.alsario.serde.CFileSerDe"});
    FORMATS.put("TEXTFILE", new String[]{"org.apache.hadoop.mapred.TextInputFormat",
        "org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat",
        "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe"});
    FORMATS.put("SEQUENCEFILE", new String[]{"org.apache.hadoop.mapred.SequenceFileInputFormat",
        "org.apache.hadoop.hive.ql.io.HiveSequenceFileOutputFormat",
        "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe"});
    FORMATS.put("RCFILE", new String[]{"org.apache.hadoop.hive.ql.io.RCFileInputFormat",
        "org.apache.hadoop.hive.ql.io.RCFileOutputFormat",
        "org.apache.hadoop.hive.serde2.columnar.LazyBinaryColumnarSerDe"});
    FORMATS.put("ORC", new String[]{"org.apache.hadoop.hive.ql.io.orc.OrcInputFormat",
        "org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat", "org.apache.hadoop.hive.ql.io.orc.OrcSerde"});
    FORMATS.put("PARQUET", new String[]{"org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat",
        "org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat",
        "org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe"});
    FORMATS.put("AVRO", new String[]{"org.apache.hadoop.hive.ql.io.avro.AvroContainerInputFormat",
        "org.apache.hadoop.hive.ql.io.avro.AvroContainerOutputFormat",
        "org.apache.hadoop.hive.serde2.avro.AvroSerDe"});
  }

  /**
   * The storage descriptor of a named file format (any case), with no columns, location or
   * buckets; null for a name that is not known.
   */
  public static StorageDescriptor getStorageDescriptor(String formatName) {
    // Keys are stored in upper case, so "orc" and "Orc" both find the ORC entry. A null name
    // throws at toUpperCase before any lookup.
    String[] format = FORMATS.get(formatName.toUpperCase());
    if (format == null) {
      return null;
    }
    // Index 2 of each entry is the serde library; indexes 0 and 1 hold the input and output
    // formats passed below.
    SerDeInfo serDeInfo = new DdlSerDeInfo(null, format[2], null, new HashMap<String, String>());
    return new DdlStorageDescriptor(new ArrayList<Column>(), null, format[0], format[1], serDeInfo,
        null, null, null, 0, new HashMap<String, String>());
  }

  /**
   * The name of the file format whose input format, output format and serde library these are;
   * null when no known format matches.
   */
  public static String forFormat(String inputFormat, String outputFormat, String serDeLib) {
    // HashMap iteration order is unspecified, but no two entries share all three class names.
    // TEXTFILE and SEQUENCEFILE share only the serde, so at most one key can match.
    for (Map.Entry<String, String[]> e : FORMATS.entrySet()) {
      String[] f = e.getValue();
      // equals is called on the table's own strings, so a null argument simply fails to match and
      // the method ends by returning null.
      if (f[0].equals(inputFormat) && f[1].equals(outputFormat) && f[2].equals(serDeLib)) {
        return e.getKey();
      }
    }
    return null;
  }

  public Identifier getFormatName() {
    return formatName;
  }

  public void setFormatName(Identifier formatName) {
    setChild(0, formatName);
  }

  public StringLiteral getInputFormat() {
    return inputFormat;
  }

  public void setInputFormat(StringLiteral inputFormat) {
    setChild(1, inputFormat);
  }

  public StringLiteral getOutputFormat() {
    return outputFormat;
  }

  public void setOutputFormat(StringLiteral outputFormat) {
    setChild(2, outputFormat);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    // These slot numbers must agree with the ones the three setters pass; any other number goes to
    // the superclass.
    switch (id) {
      case 0:
        formatName = replaceChild(id, formatName, child);
        break;
      case 1:
        inputFormat = replaceChild(id, inputFormat, child);
        break;
      case 2:
        outputFormat = replaceChild(id, outputFormat, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // A set name takes priority: a node holding both a name and format strings prints only STORED
    // AS with the name.
    return formatName != null ? "STORED AS " + formatName
        : "STORED AS INPUTFORMAT " + inputFormat + " OUTPUTFORMAT " + outputFormat;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
