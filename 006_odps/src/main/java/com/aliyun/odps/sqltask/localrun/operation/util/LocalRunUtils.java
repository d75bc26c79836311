/*
 * Static helpers for running SQL tasks locally. They convert protobuf schema, type and constant
 * messages into ODPS TypeInfo objects, column metadata, and the Java type names or literal text
 * used by generated code. They also store and read a task plan as Base64 text, write a JobPlan2Gv
 * rendering, find local resource and partition data files, parse column lines, and build task info
 * and table DDL. Most type conversion goes through text: generateColumnTypeInfo renders a protobuf
 * type as a type string, and TypeInfoParser turns that back into a TypeInfo. saveDataTask and
 * readDataTask pair on the same per-instance plan path.
 */
package com.aliyun.odps.sqltask.localrun.operation.util;

import alsario.odps.ExpressionProtos;
import alsario.odps.TypeInfoProtos;
import alsario.odps.pot.SchemaProtos;

import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.compiler.OdpsDataTask;
import com.aliyun.odps.compiler.lot.JobPlan2Gv;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.provider.ddl.DdlOdps;
import com.aliyun.odps.compiler.meta.provider.ddl.DdlPartition;
import com.aliyun.odps.local.common.TableMeta;
import com.aliyun.odps.sqltask.ContextCreator;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunDependencyFactory;
import com.aliyun.odps.sqltask.dependency.localrun.meta.generator.DdlMetaGenerator;
import com.aliyun.odps.sqltask.dependency.localrun.meta.generator.MetaOpInfo;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.avatica.util.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class LocalRunUtils {
  /**
   * Shared console logger; the conversion methods report unsupported inputs here instead of
   * throwing.
   */
  public static Logger logger = ConsoleLogger.createLogger();
  /**
   * VOID TypeInfo, parsed once when the class loads.
   */
  public static TypeInfo defaultTypeInfo = TypeInfoParser.getTypeInfoFromTypeString(OdpsType.VOID.name());

  /**
   * Unparseable text makes the JDK parse methods or BigDecimal throw NumberFormatException, which
   * is not caught. STRING returns the raw text unchanged.
   */
  public static Object toNumericValue(String rawInfo, TypeInfo typeInfo) {
    OdpsType odpsType = typeInfo.getOdpsType();
    if (odpsType == OdpsType.BIGINT) {
      return Long.parseLong(rawInfo);
    } else if (odpsType == OdpsType.INT) {
      return Integer.parseInt(rawInfo);
    } else if (odpsType == OdpsType.FLOAT) {
      return Float.parseFloat(rawInfo);
    } else if (odpsType == OdpsType.DOUBLE) {
      return Double.parseDouble(rawInfo);
    } else if (odpsType == OdpsType.STRING) {
      return rawInfo;
    } else if (odpsType == OdpsType.DECIMAL) {
      return new BigDecimal(rawInfo);
    } else if (odpsType == OdpsType.SMALLINT) {
      return Short.parseShort(rawInfo);
    } else if (odpsType == OdpsType.TINYINT) {
      return Byte.parseByte(rawInfo);
    } else {
      // Any type not listed, for example BOOLEAN or DATETIME, logs an error and yields Integer 0
      // rather than throwing.
      logger.logError("Failed to parse string as numeric value: " + rawInfo +
              " for type: " + odpsType);

      return 0;
    }
  }

  /**
   * Builds the type string recursively, so nesting of any depth works; for example, an array of
   * maps gives "ARRAY<MAP<k,v>>", with k and v rendered by the same method. The result is meant
   * for TypeInfoParser.getTypeInfoFromTypeString, which several methods here call on it.
   */
  public static String generateColumnTypeInfo(TypeInfoProtos.TypeInfo typeInfo) {
    StringBuffer result = new StringBuffer();
    if (typeInfo.hasArrayTypeInfo()) {
      //array<subcontent>
      TypeInfoProtos.TypeInfo elementType = typeInfo.getArrayTypeInfo().getElementType();
      String subContent = String.format("ARRAY<%s>", generateColumnTypeInfo(elementType));
      result.append(subContent);
    } else if (typeInfo.hasMapTypeInfo()) {
      //map<key,value>
      TypeInfoProtos.TypeInfo keyType = typeInfo.getMapTypeInfo().getKeyType();
      TypeInfoProtos.TypeInfo valueType = typeInfo.getMapTypeInfo().getValueType();
      String subContent = String.format("MAP<%s,%s>", generateColumnTypeInfo(keyType), generateColumnTypeInfo(valueType));
      result.append(subContent);
    } else if (typeInfo.hasStructTypeInfo()) {
      //struct<name:type...>
      List<TypeInfoProtos.TypeInfo.StructTypeInfo.Field> fields = typeInfo.getStructTypeInfo().getFieldsList();
      result.append("STRUCT<");
      // The comma goes after every field but the last, so fields a and b give "STRUCT<a:T1,b:T2>";
      // a struct with no fields gives "STRUCT<>".
      for (int i = 0; i< fields.size();i++) {
        TypeInfoProtos.TypeInfo.StructTypeInfo.Field field = fields.get(i);
        if (i != fields.size() -1) {
          result.append(field.getName() +
                  ":" +
                  generateColumnTypeInfo(field.getType()) + ",");
        } else {
          result.append(field.getName() +
                  ":" +
                  generateColumnTypeInfo(field.getType()));
        }
      }
      result.append(">");
    } else if (typeInfo.hasDecimalTypeInfo()) {
      //DECIMAL(precision,scale)
      TypeInfoProtos.TypeInfo.DecimalTypeInfo decimalTypeInfo = typeInfo.getDecimalTypeInfo();
      String subContent = String.format("DECIMAL(%s,%s)", decimalTypeInfo.getPrecision(), decimalTypeInfo.getScale());
      result.append(subContent);
    } else if (typeInfo.hasVarCharTypeInfo()) {
      TypeInfoProtos.TypeInfo.VarCharTypeInfo varCharTypeInfo = typeInfo.getVarCharTypeInfo();
      String subContent = String.format("VARCHAR(%s)", varCharTypeInfo.getLength());
      result.append(subContent);
    } else if (typeInfo.hasCharTypeInfo()) {
      //CHAR(length)
      TypeInfoProtos.TypeInfo.CharTypeInfo charTypeInfo = typeInfo.getCharTypeInfo();
      String subContent = String.format("CHAR(%s)", charTypeInfo.getLength());
      result.append(subContent);
    } else {
      //for others,just return it's name
      result.append(typeInfo.getCategory().name());
    }
    return result.toString();
  }

  @Deprecated
  public static OdpsType getOdpsType(String clz) {
    switch (clz) {
      case "java.lang.Long":
        return OdpsType.BIGINT;
      case "java.lang.Double":
        return OdpsType.DOUBLE;
      case "java.lang.Boolean":
        return OdpsType.BOOLEAN;
      case "java.util.Date":
        return OdpsType.DATETIME;
      case "java.math.BigDecimal":
        return OdpsType.DECIMAL;
      case "java.util.Map":
        return OdpsType.MAP;
      case "java.util.List":
        return OdpsType.ARRAY;
      case "java.lang.Byte":
        return OdpsType.TINYINT;
      case "java.lang.Short":
        return OdpsType.SMALLINT;
      case "java.lang.Integer":
        return OdpsType.INT;
      case "java.lang.Float":
        return OdpsType.FLOAT;
      case "java.lang.String":
        return OdpsType.STRING;
      default:
        logger.logWarning("unknown java type, convert to OdpsType.VOID");
        return OdpsType.VOID;
    }
  }

  /**
   * Returns the Java type name used in generated source, with simple names for java.lang types and
   * qualified names for others. CHAR, VARCHAR, DATE, TIMESTAMP, BINARY and the interval types
   * reach the default and return null.
   */
  public static String getJavaType(TypeInfo typeInfo) {
    OdpsType odpsType = typeInfo.getOdpsType();
    switch (odpsType) {
      case BIGINT:
        return "Long";
      case DOUBLE:
        return "Double";
      case BOOLEAN:
        return "Boolean";
      case DATETIME:
        return "java.util.Date";
      case DECIMAL:
        return "java.math.BigDecimal";
      case MAP:
        return "java.util.Map";
      case ARRAY:
        return "java.util.List";
      case TINYINT:
        return "Byte";
      case SMALLINT:
        return "Short";
      case INT:
        return "Integer";
      case FLOAT:
        return "Float";
      case STRING:
        return "String";
      case STRUCT:
        return "com.aliyun.odps.data.Struct";
      default:
        logger.logWarning("unknown odps type: " + odpsType);
        return null;
    }
  }

  /**
   * Arrays and maps recurse so that their element types appear as generics; for example, an array
   * of BIGINT gives "ArrayList<Long>". Every other type is rendered as text, reparsed into a
   * TypeInfo, and passed to the overload above, so a struct gives the Struct class name.
   */
  public static String getJavaType(TypeInfoProtos.TypeInfo typeInfo) {
    if (typeInfo.hasArrayTypeInfo()) {
      return "ArrayList<" + getJavaType(typeInfo.getArrayTypeInfo().getElementType()) + ">" ;
    }

    if (typeInfo.hasMapTypeInfo()) {
      return "HashMap<" + getJavaType(typeInfo.getMapTypeInfo().getKeyType())
              + ", " + getJavaType(typeInfo.getMapTypeInfo().getValueType()) + ">";
    }

    if (typeInfo.hasMapTypeInfo()) {
      return "HashMap<String, Object>";
    }

    TypeInfo type = TypeInfoParser.getTypeInfoFromTypeString(generateColumnTypeInfo(typeInfo));
    return getJavaType(type);
  }

  /**
   * Builds one Column per schema column, in schema order, naming each by its reference name. The
   * type makes a round trip through generateColumnTypeInfo and TypeInfoParser.
   */
  public static Column[] constructColumnsFromSchema(SchemaProtos.Schema schema) {
    Column[] ret = new Column[schema.getColumnsList().size()];
    for (int i = 0; i < schema.getColumnsList().size();i++) {
      SchemaProtos.Schema.Columns cols = schema.getColumnsList().get(i);
      ret[i] = new Column(cols.getReference().getName(),TypeInfoParser.getTypeInfoFromTypeString(generateColumnTypeInfo(cols.getTypeInfo())));
    }
    return ret;
  }

  /**
   * Like constructColumnsFromSchema, but it also keeps the reference's source qualifier and
   * records each column's position in index, starting at 0.
   */
  public static List<ColumnMeta> constructColumnsMetaFromSchema(SchemaProtos.Schema schema) {
    List<ColumnMeta> ret = new ArrayList<>();
    for (int i = 0; i < schema.getColumnsList().size(); i++) {
      SchemaProtos.Schema.Columns cols = schema.getColumnsList().get(i);
      ColumnMeta cm = new ColumnMeta(cols.getReference().getFrom(), cols.getReference().getName(),
              TypeInfoParser.getTypeInfoFromTypeString(generateColumnTypeInfo(cols.getTypeInfo())));
      cm.index = i;
      ret.add(cm);
    }
    return ret;
  }

  /**
   * Wraps the schema's columns in a TableMeta that carries the given project and table names.
   */
  public static TableMeta constructTempMetaFromSchema(SchemaProtos.Schema schema, String projectName, String tableName) {
    return new TableMeta(projectName, tableName, constructColumnsFromSchema(schema));
  }

  public static TableMeta constructTempMetaFromSchema(SchemaProtos.Schema schema) {
    // Supplies the default names "temp_project" and "temp_table".
    return constructTempMetaFromSchema(schema, "temp_project", "temp_table");
  }

  /**
   * Returns the first field set, tested in this order; null when none is set. Decimal text becomes
   * a BigDecimal, datetime milliseconds a Date.
   */
  public static Object getConstantObject(ExpressionProtos.Constant constant) {
    if (constant.hasBigInt()) {
      return constant.getBigInt();
    } else if (constant.hasInt()) {
      return constant.getInt();
    } else if (constant.hasArray()) {
      return constant.getArray();
    } else if (constant.hasBinary()) {
      return constant.getBinary();
    } else if (constant.hasBool()) {
      return constant.getBool();
    } else if (constant.hasChar()) {
      return constant.getChar();
    } else if (constant.hasDate()) {
      return constant.getDate();
    } else if (constant.hasDatetime()) {
      return new java.util.Date(constant.getDatetime());
    } else if (constant.hasDecimal()) {
      return new BigDecimal(constant.getDecimal());
    } else if (constant.hasDouble()) {
      return constant.getDouble();
    } else if (constant.hasFloat()) {
      return constant.getFloat();
    } else if (constant.hasInteger()) {
      return constant.getInteger();
    } else if (constant.hasSmallInt()) {
      return constant.getSmallInt();
    } else if (constant.hasString()) {
      return constant.getString();
    } else if (constant.hasStruct()) {
      return constant.getStruct();
    } else if (constant.hasTimestamp()) {
      return constant.getTimestamp();
    } else if (constant.hasTinyInt()) {
      return constant.getTinyInt();
    } else if (constant.hasVarChar()) {
      return constant.getVarChar();
    }
    return null;
  }

  /**
   * Unboxes the result as a Double, so the first field set on the constant must be the double
   * field. Any other kind throws ClassCastException, and a constant with nothing set throws
   * NullPointerException.
   */
  public static double getConstantValue(ExpressionProtos.Constant constant) {
    Object obj = getConstantObject(constant);
    return (double)obj;
  }

  /**
   * Produces a Java source expression for the constant. Strings are escaped and quoted; timestamps
   * become a quoted java.sql.Timestamp string, datetimes a Date. Unmatched kinds fall back to the
   * protobuf text.
   */
  public static String getConstantLiteral(ExpressionProtos.Constant constant) {
    // The instanceof chain depends on getConstantObject's conversions. Decimal text arrives as
    // BigDecimal and datetime arrives as Date, so both have their own branches. For example, a
    // bigint 5 gives "new Long(5L)".
    Object constObj = getConstantObject(constant);
    if (constObj instanceof Long) {
      return "new Long(" + constObj.toString() + "L)";
    } else if (constObj instanceof Integer) {
      return "new Integer(" + constObj.toString() + ")";
    } else if (constObj instanceof Short) {
      return "new Short(" + constObj.toString() + ")";
    } else if (constObj instanceof Byte) {
      return "new Byte(" + constObj.toString() + ")";
    } else if (constObj instanceof Double) {
      return "new Double(" + constObj.toString() + ")";
    } else if (constObj instanceof Float) {
      return "new Float(" + constObj.toString() + ")";
    } else if (constObj instanceof String) {
      //TODO: validate it!
      return String.format("\"%s\"", StringEscapeUtils.escapeJava(constObj.toString()));
    } else if (constObj instanceof Boolean) {
      return constObj.toString();
    } else if (constObj instanceof ExpressionProtos.Timestamp) {
      ExpressionProtos.Timestamp t = (ExpressionProtos.Timestamp)constObj;
      // Seconds and nanos are combined into milliseconds, and any remainder below one millisecond
      // is dropped. For example, 1 s and 500,000,000 ns give 1000 + 500 = 1500 ms.
      // Timestamp.toString then formats that value in the JVM's default time zone.
      long time = t.getSeconds() * 1000L + t.getNanos() / (1000 * 1000);
      return String.format("\"%s\"", new Timestamp(time).toString());
    } else if (constObj instanceof BigDecimal) {
      return "new java.math.BigDecimal(\"" + constObj.toString() + "\")";
    } else if (constObj instanceof java.util.Date) {
      return "new java.util.Date(" + ((java.util.Date) constObj).getTime() + "L)";
    }

    return constant.toString();
  }

  @Deprecated
  public static OdpsType typeToOdpsType(String category) {
    switch (category) {
      case "VOID":
        return OdpsType.VOID;
      case "TINYINT":
        return OdpsType.TINYINT;
      case "SMALLINT":
        return OdpsType.SMALLINT;
      case "INT":
        return OdpsType.INT;
      case "BIGINT":
        return OdpsType.BIGINT;
      case "FLOAT":
        return OdpsType.FLOAT;
      case "DOUBLE":
        return OdpsType.DOUBLE;
      case "DECIMAL":
        return OdpsType.DECIMAL;
      case "STRING":
        return OdpsType.STRING;
      case "CHAR":
        return OdpsType.CHAR;
      case "VARCHAR":
        return OdpsType.VARCHAR;
      case "DATE":
        return OdpsType.DATE;
      case "DATETIME":
        return OdpsType.DATETIME ;
      case "TIMESTAMP":
        return OdpsType.TIMESTAMP;
      case "BOOLEAN":
        return OdpsType.BOOLEAN;
      case "BINARY":
        return OdpsType.BINARY;
      case "INTERVAL_YEAR_MONTH":
        return OdpsType.INTERVAL_YEAR_MONTH;
      case "INTERVAL_DAY_TIME":
        return OdpsType.INTERVAL_DAY_TIME;
      case "ARRAY":
        return OdpsType.ARRAY;
      case "MAP":
        return OdpsType.MAP;
      case "STRUCT":
        return OdpsType.STRUCT;
    }
    logger.logError("Type " + category + " does not have a corresponding odps type.");
    return null;
  }

  /**
   * Drains the input into a list, so the original stream is consumed and cannot be used again.
   * Each copy is a new stream over that same list, so all copies share the element objects.
   * numCopies must be at least 1: zero fails when ret[0] is assigned, and a negative count fails
   * when the array is created.
   */
  public static<T> Stream<T>[] cloneStream(Stream<T> input, int numCopies) {
    List<T> inputList = input.collect(Collectors.toList());
    Stream<T> newStream = inputList.stream();
    Class type = newStream.getClass();
    // The array's component type is the runtime class of the list's stream, which is why the array
    // is created through reflection instead of with new.
    Stream<T>[] ret = (Stream<T>[]) Array.newInstance(type, numCopies);
    ret[0] = newStream;
    for(int i = 1; i < numCopies; i++) {
      ret[i] = inputList.stream();
    }
    return ret;
  }

  /**
   * Base64-encodes the serialized plan and overwrites the instance's plan file. An I/O failure is
   * printed and swallowed, so the caller cannot tell that nothing was written.
   */
  public static void saveDataTask(String instanceId, byte[] byteArray) {
    LocalRunConfigs cfg = new LocalRunConfigs(instanceId);
    String planPath = cfg.getInstancePlanPath();
    String content = Base64.encodeBytes(byteArray);
    try (FileWriter writer = new FileWriter(planPath)) {
      writer.write(content);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Renders the plan through JobPlan2Gv into the instance's gv file. If the file cannot be opened,
   * for example because its directory is missing, the trace is printed and no output is produced.
   */
  public static void saveGvFile(String instanceId, OdpsDataTask plan) {
    LocalRunConfigs cfg = new LocalRunConfigs(instanceId);
    String gvPath = cfg.getInstanceGvPath();
    try (PrintWriter writer = new PrintWriter(gvPath)) {
      JobPlan2Gv plan2Gv = new JobPlan2Gv();
      plan2Gv.plan2Gv(plan, writer);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reverses saveDataTask: it reads the plan file for the same instance id and returns the Base64
   * text still encoded. Lines are joined with no separator, so any line breaks in the file are
   * dropped before decoding.
   */
  public static String readDataTask(String instanceId) {
    LocalRunConfigs cfg = new LocalRunConfigs(instanceId);
    String planPath = cfg.getInstancePlanPath();
    StringBuffer base64Str = new StringBuffer();
    try (BufferedReader br = new BufferedReader(new FileReader(planPath))) {
      String line;
      while ((line = br.readLine()) != null) {
        base64Str.append(line);
      }
      return base64Str.toString();
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Changes the process-wide Context singleton: it turns on local-run mode and installs a new
   * LocalRunDependencyFactory, replacing any factory set before. Every later use of
   * Context.getInstance() sees this change.
   */
  public static void initLocalRunContext() {
    Context.getInstance().setLocalRun(true);

    LocalRunDependencyFactory dependencyFactory = new LocalRunDependencyFactory();
    Context.getInstance().setDependencyFactory(dependencyFactory);
  }

  /**
   * Widens any boxed numeric type to double and parses strings. A bad string throws
   * NumberFormatException. null returns 0 without logging; any other type, such as Boolean, logs
   * an error and returns 0.
   */
  public static double getNumericValue(Object value) {
    if (value instanceof Long) {
      return (Long)value;
    } else if (value instanceof  Integer) {
      return (Integer)value;
    } else if (value instanceof Float) {
      return (Float)value;
    } else if (value instanceof Double) {
      return (Double)value;
    } else if (value instanceof String) {
      return Double.parseDouble((String)value);
    } else if (value instanceof BigDecimal) {
      return ((BigDecimal) value).doubleValue();
    } else if (value instanceof Short) {
      return (Short) value;
    } else if (value instanceof Byte) {
      return (Byte) value;
    } else {
      if (value != null)
        logger.logError("Invalid cell data type: " + value.getClass().toString());
      return 0;
    }
  }

  /**
   * Looks for "<name>.ddl" under the project's resource root. With no such file, the method
   * returns null without logging.
   */
  public static File getResourceFile(String project, String name){
    String rootPath = LocalRunConfigs.getResourcePath(project);
    String ddlPath = Paths.get(rootPath,name+".ddl").toString();
    File ddlFile = new File(ddlPath);
    if(ddlFile.exists()){
      try(BufferedReader reader = new BufferedReader(new FileReader(ddlFile))) {
        String content = reader.readLine();
        // Takes the third space-separated token of the first line and strips quotes and
        // semicolons. For example, the first line "x y 'sub/f.txt';" resolves to root/sub/f.txt.
        // The data file itself is not checked for existence.
        String subPath = content.split(" ")[2].replace("'","").replace(";","");
        String dataPath = Paths.get(rootPath,subPath).toString();
        return new File(dataPath);
      }catch (Exception e){
        logger.logError("local run get resource path error! resource name:"+name);
        return null;
      }
    }
    return null;
  }

  /**
   * Commas inside angle brackets or parentheses belong to nested types or DECIMAL(p,s), so they
   * are swapped for '#' before splitting and restored after. Example: "a:int,b:map<string,int>"
   * yields "a:int" and "b:map<string,int>". A literal '#' in the input would also come back as ','.
   */
  private static List<String> splitColumnLine(String colLine) {
    StringBuilder sb = new StringBuilder(colLine);
    char replaceChar = '#';
    int quoteLevel = 0;
    for(int i = 0; i < sb.length();i++) {
      if(sb.charAt(i) == '<' || sb.charAt(i) == '('){
        // Nesting depth: commas are kept only at depth 0, where they separate columns.
        quoteLevel += 1;
      } else if (sb.charAt(i) == '>' || sb.charAt(i) == ')') {
        quoteLevel -= 1;
      } else if ((sb.charAt(i) == ',') && (quoteLevel > 0)) {
        sb.setCharAt(i, replaceChar);
      }
    }
    String[] splits = sb.toString().split(",");
    List<String> ret = Arrays.stream(splits).map(
            s -> s.replace(replaceChar, ',')
    ).collect(Collectors.toList());
    return ret;
  }

  /**
   * Parses text after the first '='; if there is none, indexOf returns -1 and the whole line is
   * used. For example, "cols=a@t1:bigint,b:string" gives (from "t1", name "a", BIGINT) and (from
   * null, name "b", STRING).
   */
  public static List<ColumnMeta> parseColumnMeta(String colLine) {
    int eqIdx = colLine.indexOf("=");
    String colContent = colLine.substring(eqIdx+1);
    List<ColumnMeta> schmaCols = new ArrayList<>();

    List<String> segs = splitColumnLine(colContent);
    for (int i = 0; i < segs.size(); i++) {
      // Splits at the first ':' only, so colons inside struct types stay in the type string. A
      // segment with no ':' makes substring throw StringIndexOutOfBoundsException.
      int colIdx = segs.get(i).indexOf(":");
      String colStr = segs.get(i).substring(0,colIdx);
      String typeStr = segs.get(i).substring(colIdx+1);
      TypeInfo typeInfo = TypeInfoParser.getTypeInfoFromTypeString(typeStr);
      int atIdx = colStr.indexOf("@");
      // When '@' is absent or first, from stays null and the whole text, including a leading '@',
      // becomes the name.
      if(atIdx == -1 || atIdx == 0) {
        schmaCols.add(new ColumnMeta(null,colStr,typeInfo));
      } else {
        String nameStr = colStr.substring(0, atIdx);
        String fromStr = colStr.substring(atIdx + 1);
        schmaCols.add(new ColumnMeta(fromStr,nameStr,typeInfo));
      }
    }
    return schmaCols;
  }

  /**
   * Sets each partition's size to the byte length of its local "data" file. Tables with no schema
   * or no partition columns are skipped. A partition whose data file is missing keeps its previous
   * size.
   */
  public static void loadPartitionSize(DdlOdps odps) {
    for (Project project : odps.getProjects()) {
      for ( Table table : project.getTables()) {
        if (table.getSchema() == null) continue;
        List<com.aliyun.odps.compiler.meta.Column> partCols = table.getSchema().getPartitionColumns();
        if(partCols != null && (!partCols.isEmpty()) && table.getPartitions() != null) {
          for (Partition partition : table.getPartitions()) {
            // The spec follows the order of the partition columns, which is the order the path is
            // built in. A column missing from the partition spec is paired with null.
            List<ImmutablePair<String,Object>> partSpec =
              partCols.stream().map(col -> {
                String key = col.getName();
                Object value = partition.getPartitionSpec().get(key);
                return new ImmutablePair<String, Object>(key,value);
              }).collect(Collectors.toList());
            String partPath = LocalRunConfigs.getPartitionPath(project.getName(), table.getName(), partSpec);
            File dataFile = new File(partPath, "data");
            if (dataFile.exists()) {
              // Partitions are assumed to be DdlPartition; any other Partition type throws
              // ClassCastException.
              DdlPartition ddlPartition = (DdlPartition)partition;
              ddlPartition.setSize(dataFile.length());
            }
          }
        }
      }
    }
  }

  /**
   * Splits the script on ';' and drops each statement that starts with "use", ignoring case. That
   * statement's text after its first three characters, trimmed, becomes the project name, so "use
   * p1; select 1" yields project p1 and SQL "select 1". A later use statement overrides an earlier
   * one. Empty segments from ";;" are kept in the joined SQL.
   */
  public static String constructTaskInfoStr(String rawSql, String projectName, String instanceId) {
    String[] inSql = rawSql.trim().split(";");
    List<String> outSql = new ArrayList<>();
    for(String sql: inSql) {
      sql = sql.trim();
      if(!StringUtils.startsWithIgnoreCase(sql,"use")) {
        outSql.add(sql);
      } else {
        int idx = sql.indexOf(';');
        if (idx == -1) idx = sql.length();
        String useStmt = sql.substring(0, idx);
        String newSql = (idx >= sql.length()) ? "" : sql.substring(idx + 1);
        String defaultProj = useStmt.substring(3).trim();
        projectName = defaultProj;
      }
    }
    String newSql = String.join(";", outSql);
    return ContextCreator.getTaskInfo(newSql, projectName, instanceId);
  }

  /**
   * Builds a CreateTable metadata operation and lets DdlMetaGenerator produce the DDL text. The
   * schema and its partition-column list must be non-null, because neither is checked.
   */
  public static String getTableDdl(Table table) {
    MetaOpInfo metaInfo = new MetaOpInfo(table.getProject(), table.getName(), MetaOpInfo.MetaOpType.CreateTable);
    List<ColumnMeta> cols = new ArrayList<>();
    table.getSchema().getColumns().forEach(
      col -> {
        TypeInfo typeInfo = TypeInfoParser.getTypeInfoFromTypeString(col.getType().toString());
        ColumnMeta colMeta = new ColumnMeta(col.getName(), typeInfo);
        colMeta.colType = ColumnMeta.ColumnType.Normal;
        cols.add(colMeta);
      }
    );
    // Partition columns are appended after the normal columns and tagged Partition, so the
    // generator can tell the two groups apart while keeping their order.
    table.getSchema().getPartitionColumns().forEach(
      col -> {
        TypeInfo typeInfo = TypeInfoParser.getTypeInfoFromTypeString(col.getType().toString());
        ColumnMeta colMeta = new ColumnMeta(col.getName(), typeInfo);
        colMeta.colType = ColumnMeta.ColumnType.Partition;
        cols.add(colMeta);
      }
    );
    metaInfo.metaData = new DataSetMeta(cols);
    DdlMetaGenerator generator = new DdlMetaGenerator(metaInfo);
    generator.generate();
    return generator.getContent();
  }
}
