/*
 * Builds a metering CostInfo for a compiled SQL task holding input bytes, a bucketed complexity
 * level and a UDF count. The constructor first walks the data task tree to set hasDml and hasDdl,
 * then builds the complexity meter, which copies those flags. Input size is summed over the task
 * and its dependencies from their physical plans. Literal VALUES rows are sized from their
 * constants. Table scans are sized from file lengths in the file system, scaled by the share of
 * row width the scan reads. External tables add no bytes and only record their location's URI
 * scheme in externalDataSource. Fixed per-type byte estimates back both literal and column sizing.
 */
package com.aliyun.odps.compiler;

import alsario.odps.Bucketinfos.BucketInfos;
import alsario.odps.ExpressionProtos.ArrayAny.ArrayItem;
import alsario.odps.ExpressionProtos.Constant;
import alsario.odps.ExpressionProtos.ConstantStruct.Field;
import alsario.odps.PartitionSpecProtos.PartitionSpec;
import alsario.odps.PartitionSpecProtos.PartitionSpec.Items;
import alsario.odps.StorageDescriptorProtos.StorageDescriptor;
import alsario.odps.TypeInfoProtos.TypeInfo;
import alsario.odps.TypeInfoProtos.TypeInfo.Category;
import alsario.odps.pot.DataSourceProtos.DataSource;
import alsario.odps.pot.Expression.ScalarExpression;
import alsario.odps.pot.Pot;
import alsario.odps.pot.Pot.PhysicalOperator;
import alsario.odps.pot.Pot.TaskTree;
import alsario.odps.pot.Tablescan;
import alsario.odps.pot.ValuesProtos.Values;

import com.aliyun.odps.compiler.CostInfo.DebugInfo;
import com.aliyun.odps.compiler.compiler.CompilerStatementTraits;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.TableSchema;
import com.aliyun.odps.compiler.type.CharType;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.IntegerType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.VarCharType;
import com.aliyun.odps.fs.FileStatus;
import com.aliyun.odps.fs.FileSystem;
import com.aliyun.odps.fs.Path;
import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.OdpsInSubqueryMeteringException;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SqlCostMeter {

    Odps odps;
    OdpsDataTask dataTask;
    boolean hasDml;
    boolean hasDdl;
    /**
     * Maps a data source id to the upper-cased URI scheme of an external table it scans. It is
     * filled during input estimation and passed unchanged into the returned CostInfo.
     */
    transient Map<String, String> externalDataSource;
    Logger logger;
    private boolean scriptMode;
    private SqlComplextityMeter sqlComplextityMeter;
    private CompilerStatementTraits trait;

    public SqlCostMeter(Odps odps, Script script, OdpsDataTask dataTask, boolean isScriptMode, CompilerStatementTraits trait) {
      this.odps = odps;
      this.dataTask = dataTask;
      // Must run before the complexity meter is built, because the meter takes hasDml and hasDdl
      // as constructor arguments.
      this.getQueryType();
      this.sqlComplextityMeter = new SqlComplextityMeter(script, hasDml, hasDdl);
      this.scriptMode = isScriptMode;
      this.externalDataSource = new HashMap<>();
      this.trait = trait;
      logger = SqlTaskLogger.getLogger();
    }

    /**
     * 递归检查任务的依赖中是否存在非DDL任务
     */
    public static boolean hasDependentDml(DataTask task) {
      // Searches depth first and returns true at the first dependency, at any depth, that is not
      // DDL. A null dependency list counts as no DML.
      if (task.getDependencies() != null) {
        for (DataTask dependency : task.getDependencies()) {
          if (!dependency.isDdl()) {
            return true;
          } else if (hasDependentDml(dependency)) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Buckets the raw score as follows: 0 maps to 0.0, 1 to 3 map to 1.0, 4 to 6 map to 1.5, 7 to
     * 18 map to 2, and 19 or more map to 4. Example: a raw 6 gives 1.5 and a raw 7 gives 2.
     */
    private double complexityMapping(long rawComplexity) {
      if (rawComplexity == 0) {
        return 0.0;
      } else if(rawComplexity <= 3) {
        return 1.0;
      } else if(rawComplexity <= 6) {
        return 1.5;
      } else if(rawComplexity < 19) {
        return 2;
      } else {
        return 4;
      }
    }

    public CostInfo getCostInfo(boolean costSqlMode) {
        CostInfo.CostEstimation costInfo = new CostInfo.CostEstimation();
        // Read statements report zero input. Otherwise input is estimated only in costSqlMode and
        // keeps the CostEstimation default when that mode is off.
        if (trait.isReadStatement) {
          costInfo.Input = 0;
        } else if (costSqlMode) {
          CostInfo.Inputs sqlIOEstimate = getSqlIOEstimate(dataTask);
          costInfo.Input = sqlIOEstimate.Input;
          costInfo.debugInfo = sqlIOEstimate.debugInfo;
        }
        // Complexity and UDF count are filled on every call, whatever the input branch.
        sqlComplextityMeter.computeCompexityAndUdfCnt();
        costInfo.Complexity = complexityMapping(sqlComplextityMeter.getTotalComplexity());
        costInfo.UDF = sqlComplextityMeter.udfCount;

        CostInfo.Cost sqlCost = new CostInfo.Cost();
        sqlCost.SQL = costInfo;
        CostInfo cost = new CostInfo();
        cost.Cost = sqlCost;
        cost.externalDataSource = externalDataSource;
        cost.isScriptMode = scriptMode;
        cost.hasInsubquery = trait.hasInSubQuery;
        return cost;
    }

    private CostInfo.Inputs getSqlIOEstimate(OdpsDataTask dataTask) {
      CostInfo.Inputs ret = new CostInfo.Inputs();
      if (dataTask == null) {
        return ret;
      }
      getSqlIOEstimate0(dataTask, ret);
      // A negative total is only logged; the caller still gets it.
      if (ret.Input < 0) {
        logger.warning("Invalid input size", dataTask.id);
      }
      return ret;
    }

    private void getSqlIOEstimate0(OdpsDataTask dataTask, CostInfo.Inputs inputSize) {
      // A task without a physical plan cannot be sized, so the whole estimate aborts with
      // OdpsInSubqueryMeteringException instead of returning a partial sum.
      ExecutionPlan plan = TreeExt.physicalPlan(dataTask);
      if (plan == null) {
        throw new OdpsInSubqueryMeteringException("Task " + dataTask.id + " has dependency and depend on runtime result, " +
                "so can't be evaluated");
      }
      // Only POT plans add bytes. Other plan kinds add nothing, but their dependencies are still
      // visited below.
      if (plan instanceof PotExecutionPlan) {
        Pot.ExecutionPlan potPlan = ((PotExecutionPlan) plan).getData();
        CostInfo.Inputs potEstimateResult = getPotEstimateInputSize(potPlan, odps, externalDataSource, logger);
        inputSize.add(potEstimateResult);
        logger.info("MeteringDetail", JsonHelper.create().toJson(potEstimateResult));
      }
      if (dataTask.dependencies != null) {
        for (OdpsDataTask dependency : dataTask.dependencies) {
          // Dependencies add into the same accumulator, so the caller sees one total for the whole
          // tree.
          getSqlIOEstimate0(dependency, inputSize);
        }
      }
    }

    public static CostInfo.Inputs getPotEstimateInputSize(Pot.ExecutionPlan plan, Odps odps,
                                                          Map<String, String> externalDataSource,
                                                          Logger logger) {
      CostInfo.Inputs inputSize = new CostInfo.Inputs();
      TaskTree taskTree = plan.getPot();
      for (Pot.Task potTask : taskTree.getTasksList()) {
        for (PhysicalOperator op : potTask.getOperatorTreeList()) {
          // Every value in every literal tuple is sized and added. Its debug entry uses the values
          // id for both name fields, and the same size as raw and used size.
          if (op.hasValues()) {
          for (Values.Tuples tuples : op.getValues().getTuplesList()) {
            for (ScalarExpression scalarExpression : tuples.getTupleList()) {
              TypeInfo typeInfo = scalarExpression.getTypeInfo();
              long size = getValuesSize(typeInfo, scalarExpression);
              inputSize.Input += size;
              inputSize.debugInfo.add(new DebugInfo(op.getValues().getId(), op.getValues().getId(), size, size));
            }
          }
          }

          if (!op.hasDataSource()) {
            continue;
          }
          DataSource dataSource = op.getDataSource();
          if (!dataSource.hasTableScan()) {
            continue;
          }
          Tablescan.TableScan tableScan = dataSource.getTableScan();
          String projectName = tableScan.getProject();
          String tableName = tableScan.getTable();
          // Table metadata comes from the project and table named in the scan, and its columns
          // give the full row width.
          Table table = odps.getProjects().get(projectName).getTables().get(tableName);
          TableSchema schema = table.getSchema();
          List<Column> columns = schema.getColumns();
          long rowSize = 0;
          for (int i = 0; i < columns.size(); i++) {
            rowSize += getTypeSizeEstimate(columns.get(i).getType());
          }

          long usedRowSize = 0;
          // Only needed indexes inside the column list add to usedRowSize; larger indexes are
          // skipped.
          for (Integer index : tableScan.getNeededIndexesList()) {
            if (index < columns.size()) {
              usedRowSize += getTypeSizeEstimate(columns.get(index).getType());
            }
          }

          long totalSize = 0;

          List<Column> partitionColumns = schema.getPartitionColumns();
          // For an external table the location comes from the scan's storage descriptor, or else
          // from the first partition with a non-empty location. Only the scheme is recorded. A
          // location that fails to parse or has no scheme is logged as a warning and nothing is
          // recorded.
          if (table.getCategory() == Table.Category.EXTERNAL) {
            String location = tableScan.getSd().getLocation();
            if (location == null || location.isEmpty()) {
              for (PartitionSpec partitionSpec : tableScan.getPartitionsList()) {
                location = partitionSpec.getSd().getLocation();
                if (location != null && !location.isEmpty()) {
                  break;
                }
              }
            }
            try {
              URI uri = new URI(location);
              externalDataSource.put(dataSource.getId(), uri.getScheme().toUpperCase());
            } catch (Exception e) {
              logger.logWarning("SqlCostMeter failed. " + Context.getInstance().getInstanceId() + " " + OdpsSqlTaskException.getStackTraceString(e));
            }
            continue;
          }
          FileSystem panguFileSystem = DependencyProvider.getDependencyFactory().getPanguFileSystem();
          // For a non-partitioned table, the bucket file list is used when present, otherwise the
          // length of the location path. An IOException is printed and that size is not added.
          if (partitionColumns == null || partitionColumns.isEmpty()) {
            try {
              totalSize += tableScan.hasBucketInfos() ? getBucketsSize(tableScan) :
                      getPanguFileSize(tableScan.getSd().getLocation(), panguFileSystem);
            } catch (IOException e) {
              e.printStackTrace();
            }
          } else {
            // For a partitioned table, each scanned partition adds its bucket files when it has
            // buckets, otherwise the length of its location path.
            for (PartitionSpec p : tableScan.getPartitionsList()) {
              com.aliyun.odps.PartitionSpec partitionSpec = new com.aliyun.odps.PartitionSpec();
              if (p.hasBuckets()) {
                totalSize += getBucketsSize(p);
                continue;
              }
              // Each partition key value is rendered as text according to which constant field is
              // set, with integer kinds in decimal form.
              for (Items items : p.getItemsList()) {
                Constant value = items.getValue();
                String partitionValueStr = null;
                if (value.hasString()) {
                  partitionValueStr = value.getString();
                } else if (value.hasBigInt()) {
                  partitionValueStr = Long.toString(value.getBigInt());
                } else if (value.hasInteger()) {
                  partitionValueStr = Long.toString(value.getInteger());
                } else if (value.hasInt()) {
                  partitionValueStr = Integer.toString(value.getInt());
                } else if (value.hasSmallInt()) {
                  partitionValueStr = Short.toString((short) value.getSmallInt());
                } else if (value.hasTinyInt()) {
                  partitionValueStr = Byte.toString((byte) value.getTinyInt());
                } else if (value.hasChar()) {
                  partitionValueStr = value.getChar();
                } else if (value.hasVarChar()) {
                  partitionValueStr = value.getVarChar();
                } else {
                  assert false;
                }
                partitionSpec.set(items.getKey(), partitionValueStr);
              }
              try {
                totalSize += getPanguFileSize(p.getSd().getLocation(), panguFileSystem);
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          }
          logger.info("Table", projectName + "." + tableName, "UsedRowSize",
              String.valueOf(usedRowSize), "RowSize", String.valueOf(rowSize));
          // Scales file bytes by needed width over full width, multiplying first to keep integer
          // precision. Example: a 100-byte row, 20 bytes needed and 5000 file bytes give 20 * 5000
          // / 100 = 1000.
          inputSize.Input += (usedRowSize * totalSize / rowSize);
          inputSize.debugInfo.add(new DebugInfo(tableScan.getProject(), tableScan.getTable(), totalSize, usedRowSize * totalSize / rowSize));
        }
      }
      return inputSize;
    }

    private static long getBucketsSize(PartitionSpec partitionSpec) {
      FileSystem panguFileSystem = DependencyProvider.getDependencyFactory().getPanguFileSystem();
      return getDataSourceSize(partitionSpec.getSd(), partitionSpec.getBuckets(), panguFileSystem);
    }
    private static long getBucketsSize(Tablescan.TableScan tableScan) {
      FileSystem panguFileSystem = DependencyProvider.getDependencyFactory().getPanguFileSystem();
      return getDataSourceSize(tableScan.getSd(), tableScan.getBucketInfos(), panguFileSystem);
    }

    /**
     * Resolves each bucket file path against the storage location and sums the lengths. A file
     * that fails is printed and skipped, so the sum covers only the files that could be read.
     */
    private static long getDataSourceSize(StorageDescriptor sd, BucketInfos bucketinfos, FileSystem panguFileSystem) {
      long ret = 0;
      String location = sd.getLocation();
      for (String file : bucketinfos.getFilePathsList()) {
        try {
          ret += getPanguFileSize(location, file, panguFileSystem);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return ret;
    }

    private static long getPanguFileSize(String parent, String child, FileSystem panguFileSystem) throws IOException {
      FileStatus fileStatus;
      fileStatus = panguFileSystem.getFileStatus(new Path(parent, child));
      return fileStatus.getLen();
    }

    private static long getPanguFileSize(String location, FileSystem panguFileSystem) throws IOException {
      FileStatus fileStatus;
      fileStatus = panguFileSystem.getFileStatus(new Path(location));
      return fileStatus.getLen();
    }

    /**
     * Fixed byte widths per protobuf type category for literal values. Categories missing here are
     * sized as variable-length or nested values.
     */
    static Map<Category, Long> pbTypeInfoToSize =  new LinkedHashMap<>();
    /**
     * Width used for literal or column types that no rule covers.
     */
    private static final long DEFAULT_LENGTH = 30;
    static
    {
        pbTypeInfoToSize.put(Category.VOID, 0L);
        pbTypeInfoToSize.put(Category.TINYINT, 1L);
        pbTypeInfoToSize.put(Category.SMALLINT, 2L);
        pbTypeInfoToSize.put(Category.INT, 4L);
        pbTypeInfoToSize.put(Category.INTERVAL_YEAR_MONTH, 4L);
        pbTypeInfoToSize.put(Category.BIGINT, 8L);
        pbTypeInfoToSize.put(Category.DATETIME, 8L);
        pbTypeInfoToSize.put(Category.DATE, 8L);
        pbTypeInfoToSize.put(Category.TIMESTAMP, 12L);
        pbTypeInfoToSize.put(Category.INTERVAL_DAY_TIME, 12L);
        pbTypeInfoToSize.put(Category.FLOAT, 4L);
        pbTypeInfoToSize.put(Category.DOUBLE, 8L);
        pbTypeInfoToSize.put(Category.BOOLEAN, 1L);
    }

    @SuppressWarnings("incomplete-switch")
    private static long getVariableLengthTypeSize(TypeInfo typeInfo, Constant constant) {
      switch (typeInfo.getCategory()) {
          case DECIMAL:
              return typeInfo.getDecimalTypeInfo().getPrecision() / 2;
          case STRING:
              return constant.getString().getBytes().length;
          case CHAR:
              return typeInfo.getCharTypeInfo().getLength();
          case VARCHAR:
              return constant.getString().getBytes().length;
          case BINARY:
              return constant.getBinary().size();
      }
      return -1;
    }
    private static long getValuesSize(TypeInfo typeInfo, ScalarExpression expression) {
      Category category = typeInfo.getCategory();
      // Fixed-width categories win even when the value is null. A null of any other type costs 1
      // byte.
      if (pbTypeInfoToSize.containsKey(category)) {
        return pbTypeInfoToSize.get(category);
      } else if (expression.hasNull()) {
        return 1;
      }
      long variableLengthTypeSize = getVariableLengthTypeSize(typeInfo, expression.getConstant());
      if (variableLengthTypeSize >= 0) {
        return variableLengthTypeSize;
      }

      // An ARRAY of fixed-width elements costs width times item count, so three BIGINT items cost
      // 24. A STRING array sums item byte lengths plus 1 per null item. Any other element type
      // falls back to DEFAULT_LENGTH.
      switch (category) {
          case ARRAY:
              TypeInfo arrayElementType = typeInfo.getArrayTypeInfo().getElementType();
              Category elementCatagory = arrayElementType.getCategory();
              if (pbTypeInfoToSize.containsKey(elementCatagory)) {
                  return pbTypeInfoToSize.get(elementCatagory) * expression.getConstant().getArray().getItemCount();
              }else if (elementCatagory == Category.STRING) {
                  long stringSize = 0;
                  for (ArrayItem arrayItem : expression.getConstant().getArray().getItemList()) {
                      if (arrayItem.hasArrayNull()) {
                          stringSize += 1;
                      }
                      stringSize += arrayItem.getArrayString().getBytes().length; 
                  }
                  return stringSize;
              }
              return DEFAULT_LENGTH;
          // Constant field i is paired with declared field i. Fixed-width fields use the table.
          // Other fields add 1 when null plus their variable length when known, so nested field
          // types add nothing beyond the null byte.
          case STRUCT:
              long size = 0;
              for (int i = 0; i < expression.getConstant().getStruct().getFieldsCount(); i ++) {
                  Field field = expression.getConstant().getStruct().getFields(i);
                  TypeInfo fieldTypeInfo = typeInfo.getStructTypeInfo().getFields(i).getType();
                  Category structFieldCatagory = fieldTypeInfo.getCategory();
                  if (pbTypeInfoToSize.containsKey(structFieldCatagory)) {
                      size += pbTypeInfoToSize.get(structFieldCatagory);
                  } else {
                      if (field.hasNull()) {
                          size += 1;
                      }
                      long variableLengthTypeSize1 = getVariableLengthTypeSize(fieldTypeInfo, field.getValue());
                      if (variableLengthTypeSize1 >= 0) {
                          size += variableLengthTypeSize1;
                      }
                  }
              }
              return size;
          default:
              return DEFAULT_LENGTH;
      }
    }


    private void getQueryType() {
      getQueryType0(dataTask);
    }

    /**
     * A flag turns true when any task in the tree has sinks or DDLs; it is never set back to
     * false.
     */
    private void getQueryType0(OdpsDataTask dataTask) {
        if (dataTask.sinks != null && !dataTask.sinks.isEmpty()) {
            this.hasDml = true;
        }
        if (dataTask.ddls != null && !dataTask.ddls.isEmpty()) {
            this.hasDdl = true;
        }
        if (dataTask.dependencies != null) {
            for (OdpsDataTask dependency : dataTask.dependencies) {
                getQueryType0(dependency);
            }
        }
    }


   /**
    * Estimates column width from the compiler type. STRING is 50. Integers use bit count / 8, so a
    * 64-bit integer is 8. CHAR uses its declared length and VARCHAR its declared length capped at
    * 30. Decimals are 30 and any other type gets DEFAULT_LENGTH.
    */
   private static long getTypeSizeEstimate(Type type) {
      long byteCount;
      if (type == PrimitiveTypes.STRING) {
        byteCount = 50;
      } else if (type instanceof IntegerType) {
        IntegerType integerType = (IntegerType) type;
        byteCount = integerType.getBitCount() / 8;
      } else if (type == PrimitiveTypes.DATETIME || type == PrimitiveTypes.DATE) {
        byteCount = 8;
      } else if (type == PrimitiveTypes.TIMESTAMP || type == PrimitiveTypes.INTERVAL_DAY_TIME) {
        byteCount = 12;
      } else if (type == PrimitiveTypes.FLOAT || type == PrimitiveTypes.INTERVAL_YEAR_MONTH) {
        byteCount = 4;
      } else if (type == PrimitiveTypes.DOUBLE) {
        byteCount = 8;
      } else if (type == PrimitiveTypes.BOOLEAN) {
        byteCount = 1;
      } else if (type == PrimitiveTypes.CHAR) {
        CharType charType = (CharType) type;
        byteCount = charType.getLength();
      } else if (type == PrimitiveTypes.VARCHAR) {
        VarCharType varcharType = (VarCharType)type;
        byteCount = Math.min(varcharType.getLength(), 30);
      } else if (type instanceof DecimalType) {
        byteCount = 30;
      } else {
          byteCount = DEFAULT_LENGTH;
      }
      return byteCount;
    }
    
}
