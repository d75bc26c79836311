/*
 * Estimates the cost of a compiled SQL script as a CostInfo holding input bytes, a bucketed
 * complexity score and a UDF count. getCostInfo first walks the OdpsDataTask dependency tree to
 * set hasDml. It then scans the script syntax tree, where the visit overrides bump counters for
 * joins, group-bys, distincts, window functions, inserts and non-built-in calls. Those counters
 * feed getDmlComplexity, whose sum complexityMapping turns into a coarse score. Input size comes
 * from each task's physical Pot plan: scanned table sizes are scaled by the share of column bytes
 * the scan reads, and literal VALUES constants are sized from their type info.
 */
package com.aliyun.odps.compiler;

import alsario.odps.ExpressionProtos;
import alsario.odps.PartitionSpecProtos;
import alsario.odps.TypeInfoProtos;
import alsario.odps.TypeInfoProtos.TypeInfo;
import alsario.odps.TypeInfoProtos.TypeInfo.Category;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Expression;
import alsario.odps.pot.Pot;
import alsario.odps.pot.Tablescan;
import alsario.odps.pot.ValuesProtos;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.CostInfo.Cost;
import com.aliyun.odps.compiler.CostInfo.CostEstimation;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.TableSchema;
import com.aliyun.odps.compiler.type.CharType;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.IntegerType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.VarCharType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class SqlCostMeter extends TreeScanner<Void, Void> {
  Odps odps;
  Script script;
  OdpsDataTask dataTask;
  /**
   * Counts calls whose resolved target is not built in; it is reported as the UDF figure.
   */
  long udfCount;
  // Join 相关
  long joinCount;
  // GroupBy 相关，但不包含 Distinct
  long groupByCount;
  // Distinct, FunctionCall 和 WindowFunctionCall 中用于表示 distinct语法
  long distinctCount;
  // OrderBy 相关
  long orderByCount;
  // windowFunctionCall 相关
  long windowFunctionCount;
  // insert语句个数
  int insertCount;
  int analyzeCount;
  boolean hasDml;
  boolean hasDdl;
  /**
   * Data source ids of scanned external tables, which add no bytes to Input; handed back to the
   * caller in CostInfo.
   */
  transient List<String> externalDataSource;

  private static final List<QueryPatternRule> queryPatternRules = new ArrayList<>();
  /**
   * When true, getCostInfo leaves Input unset.
   */
  private boolean scriptMode;

  static {
    queryPatternRules.add(new SelfUnionRule());
    queryPatternRules.add(new SelfJoinRule());
  }

  public SqlCostMeter(Odps odps, Script script, OdpsDataTask dataTask) {
    this(odps, script, dataTask, false);
  }

  public SqlCostMeter(Odps odps, Script script, OdpsDataTask dataTask, boolean isScriptMode) {
    this.odps = odps;
    this.script = script;
    this.dataTask = dataTask;
    this.scriptMode = isScriptMode;
    this.externalDataSource = new ArrayList<>();
  }

  /**
   * True when some dependency is not DDL; DDL dependencies are searched recursively, so a DML task
   * reached through a chain of DDL tasks also counts. The task's own kind is not checked, and a
   * null dependency list yields false.
   */
  public static boolean hasDependentDml(DataTask task) {
    if (task.getDependencies() != null) {
      for (DataTask dependency : task.getDependencies()) {
        if (!dependency.isDdl()) {
          return true;
        } else {
          if (hasDependentDml(dependency)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Buckets the raw count into a coarse score: 0 gives 0, 1 to 3 give 1, 4 to 6 give 1.5, 7 to 18
   * give 2, and 19 or more give 4; e.g. 5 gives 1.5 and 19 gives 4.
   */
  private double complexityMapping(long rawComplexity) {
    if (rawComplexity == 0) {
      return 0;
    } else if (rawComplexity <= 3) {
      return 1;
    } else if (rawComplexity <= 6) {
      return 1.5;
    } else if (rawComplexity < 19) {
      return 2;
    } else {
      return 4;
    }
  }

  /**
   * Order matters: getQueryType must set hasDml before getDmlComplexity reads it, and the scan
   * must fill the counters first. The counters are fields that are never set back to zero, so a
   * second call on the same instance adds to the earlier counts.
   */
  public CostInfo getCostInfo() throws JSONException {
    getQueryType();
    script.accept(this, null);

    CostEstimation costInfo = new CostEstimation();
    // script 模式不输出 Input
    if (!scriptMode) {
      costInfo.Input = getSqlIOEstimate(this.dataTask);
    }
    costInfo.Complexity = complexityMapping(getTotalComplexity());
    costInfo.UDF = udfCount;
    Cost sqlCost = new Cost();
    sqlCost.SQL = costInfo;
    CostInfo cost = new CostInfo();
    cost.Cost = sqlCost;
    cost.externalDataSource = this.externalDataSource;
    cost.isScriptMode = this.scriptMode;
    // hasInsubquery is true when the task depends, directly or through DDL tasks, on a task that
    // is not DDL.
    cost.hasInsubquery = hasDependentDml(this.dataTask);
    return cost;
  }

  @Override
  public Void visit(FunctionCall t, Void v) {
    // Children are scanned first, so nested calls such as arguments are counted too; a
    // non-built-in call with DISTINCT raises both udfCount and distinctCount.
    super.visit(t, v);
    if (!TreeExt.sig(t).getTarget().isBuiltIn()) {
      udfCount++;
    }
    if (t.distinct) {
      distinctCount++;
    }
    return null;
  }

  @Override
  public Void visit(WindowFunctionCall t, Void v) {
    super.visit(t, v);
    windowFunctionCount++;
    if (t.distinct) {
      distinctCount++;
    }
    return null;
  }

  @Override
  public Void visit(Join t, Void v) {
    super.visit(t, v);
    joinCount++;
    return null;
  }

  @Override
  public Void visit(GroupByClause t, Void v) {
    super.visit(t, v);
    // A clause whose source text starts with "distinct", in any letter case, counts as a distinct
    // rather than a group-by.
    if (t.parseTreeInfo().text().toLowerCase().startsWith("distinct")) {
      distinctCount++;
    } else {
      groupByCount++;
    }
    return null;
  }

  @Override
  public Void visit(InsertTable t, Void v) {
    super.visit(t, v);
    insertCount++;
    return null;
  }

  @Override
  public Void visit(OrderByClause t, Void v) {
    super.visit(t, v);
    // ORDER BY clauses are counted in windowFunctionCount, so each adds to the DML sum with the
    // same weight as a window function.
    windowFunctionCount++;
    return null;
  }

  private long getTotalComplexity() {
    return getDdlComplexity() + getDmlComplexity();
  }

  /**
   * Zero when no task in the tree has sinks. Otherwise sums the counters, with inserts adding
   * insertCount - 1 but at least 1: e.g. 2 joins, 1 group-by and 3 inserts give 2 + 1 + 2 = 5,
   * which maps to 1.5.
   */
  private long getDmlComplexity() {
    if (!hasDml) {
      return 0;
    }
    return
      // join 复杂度
        joinCount
            // groupBy 复杂度
            + groupByCount
            // orderBy 复杂度
            + orderByCount
            + distinctCount
            // window function 复杂度
            + windowFunctionCount
            // Analyze 语句复杂度
            + analyzeCount
            // Insert 语句复杂度, 最小为 1.
            + ((insertCount > 1) ? insertCount - 1 : 1);
  }

  private long getDdlComplexity() {
    return 0;
  }

  /**
   * A null task gives 0; otherwise the recursive walk adds into a one-element array, so every task
   * in the dependency tree shares one running total.
   */
  private long getSqlIOEstimate(OdpsDataTask dataTask) {
    if (dataTask == null) {
      return 0;
    }
    long[] inputSize = new long[1];
    getSqlIOEstimate0(dataTask, inputSize);
    return inputSize[0];
  }

  private void getSqlIOEstimate0(OdpsDataTask dataTask, long[] inputSize) {
    // A task without a physical plan depends on runtime output, so the whole estimate fails with
    // UnsupportedOperationException instead of returning a partial size.
    ExecutionPlan plan = TreeExt.physicalPlan(dataTask);
    if (plan == null) {
      throw new UnsupportedOperationException("Task " + dataTask.id +
          " has dependency and depend on runtime result, so can't be evaluated");
    }
    // Only Pot plans add bytes; for other plan kinds the dependencies are still walked.
    if (plan instanceof PotExecutionPlan) {
      inputSize[0] += getPotEstimateInputSize(((PotExecutionPlan) plan).getData(), odps, externalDataSource);
    }
    if (dataTask.dependencies != null) {
      for (OdpsDataTask dependency : dataTask.dependencies) {
        getSqlIOEstimate0(dependency, inputSize);
      }
    }
  }

  /**
   * Sums two sources over every operator of every task: the estimated bytes of literal VALUES
   * tuples, and for scans of non-external tables the stored size scaled by the fraction of column
   * bytes the scan needs.
   */
  public static long getPotEstimateInputSize(Pot.ExecutionPlan plan, Odps odps,
                                             List<String> externalDataSource) {
    long inputSize = 0;
    Pot.TaskTree taskTree = plan.getPot();
    for (Pot.Task potTask : taskTree.getTasksList()) {
      for (Pot.PhysicalOperator op : potTask.getOperatorTreeList()) {
        if (op.hasValues()) {
          for(ValuesProtos.Values.Tuples tuples : op.getValues().getTuplesList()) {
            for(Expression.ScalarExpression scalarExpression:tuples.getTupleList()) {
              TypeInfoProtos.TypeInfo typeInfo = scalarExpression.getTypeInfo();
              inputSize += getValuesSize(typeInfo, scalarExpression);
            }
          }
        }

        if (!op.hasDataSource()) {
          continue;
        }
        DataSourceProtos.DataSource dataSource = op.getDataSource();
        if (!dataSource.hasTableScan()) {
          continue;
        }
        Tablescan.TableScan tableScan = dataSource.getTableScan();
        String projectName = tableScan.getProject();
        String tableName = tableScan.getTable();
        // Project and table are looked up in the given metadata by the names stored in the scan.
        Table table = odps.getProjects().get(projectName).getTables().get(tableName);
        TableSchema schema = table.getSchema();
        List<Column> columns = schema.getColumns();
        long rowSize = 0;
        // Full row width from schema-type estimates; it is the denominator of the scaling below.
        for (int i = 0; i < columns.size(); i++) {
          rowSize += getTypeSizeEstimate(columns.get(i).getType());
        }
        // Get used row size
        long usedRowSize = 0;
        for (Integer index : tableScan.getNeededIndexesList()) {
          // Needed indexes at or past the data column count add nothing.
          if (index < columns.size()) {
            usedRowSize += getTypeSizeEstimate(columns.get(index).getType());
          }
        }
        long totalSize = 0;
        List<Column> partitionColumns = schema.getPartitionColumns();
        // External tables add no bytes; only their data source id is recorded for the caller.
        if (table.getCategory() == Table.Category.EXTERNAL) {
          externalDataSource.add(dataSource.getId());
          continue;
        } else {
          if (partitionColumns == null || partitionColumns.isEmpty()) {
            totalSize += table.countSize();
          } else {
            // Each scanned partition's key/value constants are rebuilt as strings into a
            // PartitionSpec and looked up; a partition that is not found aborts with a
            // RuntimeException.
            for (PartitionSpecProtos.PartitionSpec p : tableScan.getPartitionsList()) {
              PartitionSpec partitionSpec = new PartitionSpec();
              for (PartitionSpecProtos.PartitionSpec.Items items : p.getItemsList()) {
                ExpressionProtos.Constant value = items.getValue();
                String partitionValueStr = null;
                if (value.hasString()) {
                  partitionValueStr = value.getString();
                } else if (value.hasBigInt()) {
                  // BIGINT constants are read through getBigInt, INTEGER constants through getInteger.
                  partitionValueStr = String.valueOf(value.getBigInt());
                } else if (value.hasInteger()) {
                  partitionValueStr = Long.toString(value.getInteger());
                } else if (value.hasInt()) {
                  partitionValueStr = Integer.toString(value.getInt());
                } else if (value.hasSmallInt()) {
                  // Small and tiny ints are narrowed to short and byte before formatting.
                  partitionValueStr = Short.toString((short) value.getSmallInt());
                } else if (value.hasTinyInt()) {
                  partitionValueStr = Byte.toString((byte) value.getTinyInt());
                } else if (value.hasChar()) {
                  partitionValueStr = value.getChar();
                } else if (value.hasVarChar()) {
                  partitionValueStr = value.getVarChar();
                } else {
                  // An unhandled constant kind fails here only when assertions are enabled;
                  // otherwise a null value is set for that key.
                  assert false;
                }
                partitionSpec.set(items.getKey(), partitionValueStr);
              }
              Partition partition = table.getPartition(partitionSpec);
              if (partition == null) {
                throw new RuntimeException("Count not find Partition " +
                    partitionSpec.toString() + "In table " + tableScan.getTable());
              }
              totalSize += partition.countSize();
            }
          }
          // Multiplying before dividing keeps integer precision: columns BIGINT, STRING, DOUBLE
          // give rowSize 8 + 50 + 8 = 66, and needing columns 0 and 2 gives 16, so 6600 stored
          // bytes count as 16 * 6600 / 66 = 1600.
          inputSize += usedRowSize * totalSize / rowSize;
        }
      }
    }
    return inputSize;
  }

  /**
   * Fixed byte sizes for constant values by type category; getValuesSize checks this table before
   * checking for null, so a null BIGINT still counts 8.
   */
  static Map<Category, Long> pbTypeInfoToSize
      = new LinkedHashMap<>();

  static {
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

  /**
   * Size of a variable-length constant: DECIMAL is half its precision (38 gives 19), STRING and
   * VARCHAR are the byte length of the string in the platform default charset, CHAR is the
   * declared length and BINARY is the byte count. Returns -1 for other categories so callers fall
   * through.
   */
  private static long getVariableLengthTypeSize(
      TypeInfo typeInfo,
      ExpressionProtos.Constant constant) {
    switch (typeInfo.getCategory()) {
      case DECIMAL:
        return typeInfo.getDecimalTypeInfo().getPrecision()/2;
      case STRING:
        return constant.getString().getBytes().length;
      case CHAR:
        return typeInfo.getCharTypeInfo().getLength();
      case VARCHAR:
        return constant.getString().getBytes().length;
      case BINARY:
        return constant.getBinary().size();
      default:
        return -1;
    }
  }

  /**
   * Fallback size for values whose length is not worked out from their content.
   */
  private final static long DEFAULT_LENGTH = 30;

  /**
   * Checks in order: fixed-size category, then null constant (1 byte), then variable-length size,
   * then ARRAY and STRUCT handling, and otherwise DEFAULT_LENGTH.
   */
  private static long getValuesSize(
      TypeInfo typeInfo,
      Expression.ScalarExpression expression) {
    Category category = typeInfo.getCategory();
    if (pbTypeInfoToSize.containsKey(category)) {
      return pbTypeInfoToSize.get(category);
    }

    if (expression.hasNull()) {
      return 1L;
    }

    long variableLengthTypeSize = getVariableLengthTypeSize(typeInfo, expression.getConstant());
    if (variableLengthTypeSize >= 0) {
      return variableLengthTypeSize;
    }

    switch (category) {
      case ARRAY:
        Category elementCatagory = typeInfo.getArrayTypeInfo().getElementType().getCategory();
        if (pbTypeInfoToSize.containsKey(
            elementCatagory)) {
          // Fixed-size elements give element size times item count; e.g. three INT items give 4 *
          // 3 = 12.
          return pbTypeInfoToSize.get(elementCatagory)
              * expression.getConstant().getArray().getItemCount();
        } else if (elementCatagory == Category.STRING) {
          long stringSize = 0L;
          for (ExpressionProtos.ArrayAny.ArrayItem arrayItem : expression.getConstant().getArray().getItemList()) {
            // A null item adds 1 on top of its string bytes.
            if (arrayItem.hasArrayNull()) {
              stringSize += 1;
            }
            stringSize += arrayItem.getArrayString().getBytes().length;
          }
          return stringSize;
        } else {
          return DEFAULT_LENGTH;
        }
      case STRUCT:
        long size = 0L;
        // Constant fields and type fields are paired by position. Fixed-size fields use the table;
        // others add 1 for null plus any non-negative variable length, so nested ARRAY or STRUCT
        // fields add only the null marker.
        for (int i = 0; i < expression.getConstant()
            .getStruct().getFieldsCount(); i++) {
          ExpressionProtos.ConstantStruct.Field field = expression.getConstant().getStruct()
              .getFields(i);
          TypeInfo fieldTypeInfo = typeInfo.getStructTypeInfo().getFields(i).getType();
          Category structFieldCatagory = fieldTypeInfo.getCategory();
          if (pbTypeInfoToSize.containsKey(structFieldCatagory)) {
            size += pbTypeInfoToSize.get(structFieldCatagory);
          } else {
            if (field.hasNull()) {
              size += 1L;
            }
            long fieldVariableLengthTypeSize = getVariableLengthTypeSize(fieldTypeInfo, field.getValue());
            if (fieldVariableLengthTypeSize >= 0) {
              size += fieldVariableLengthTypeSize;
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
   * Flags are only ever set to true, so sinks or DDLs on any one task in the dependency tree set
   * hasDml or hasDdl.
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
   * Estimated bytes per column type for table schemas. Unlike constant sizing, STRING is a flat
   * 50, VARCHAR is capped at 30 (VARCHAR(100) gives 30, VARCHAR(10) gives 10), and decimals and
   * other types count 30.
   */
  private static long getTypeSizeEstimate(Type type) {
    long ret;
    if (type == PrimitiveTypes.STRING) {
      ret = 50;
    } else if (type instanceof IntegerType) {
      // Integer types are sized by bit width; e.g. 64 bits gives 8.
      ret = ((IntegerType) type).getBitCount() / 8;
    } else if (type == PrimitiveTypes.DATETIME
        || type == PrimitiveTypes.DATE) {
      ret = 8;
    } else if (type == PrimitiveTypes.TIMESTAMP
        || type == PrimitiveTypes.INTERVAL_DAY_TIME) {
      ret = 12;
    } else if (type == PrimitiveTypes.FLOAT
        || type == PrimitiveTypes.INTERVAL_YEAR_MONTH) {
      ret = 4;
    } else if (type == PrimitiveTypes.DOUBLE) {
      ret = 8;
    } else if (type == PrimitiveTypes.BOOLEAN) {
      ret = 1;
    } else if (type == PrimitiveTypes.CHAR) {
      ret = ((CharType) type).getLength();
    } else if (type == PrimitiveTypes.VARCHAR) {
      ret = Math.min(((VarCharType) type).getLength(), 30);
    } else if (type instanceof DecimalType) {
      ret = 30;
    } else {
      ret = 30;
    }
    return ret;
  }
}
