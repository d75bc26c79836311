/*
 * Generates the source for a hash aggregation operator. A template is filled with imports, names
 * and three code fragments built here as lines of text: group setup, per-item logic and group
 * post-processing. Two flags computed from the aggregation items choose the fragment shape. With
 * any Deduplicate-stage item, aggregate results are appended to every entry of rawData and one
 * output row is emitted per group row. Otherwise a group collapses into one output row built from
 * its first row. The fragments refer to names such as group, item, proc, processedGrp, inputMeta
 * and outputMeta, which the template has to supply.
 */
package com.aliyun.odps.sqltask.localrun.codegen.operation;

import alsario.odps.pot.Expression;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenDriver;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenUtils;
import com.aliyun.odps.sqltask.localrun.codegen.ICodeGenerator;
import com.aliyun.odps.sqltask.localrun.operation.DataHashAggregate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CodeGenHashAggregate extends DataHashAggregate implements ICodeGenerator {
  private Set<String> classesToImport = new HashSet<>();
  /**
   * Field initializers run after super(_settings), so they see whatever hashAggregate the
   * superclass constructor set. This flag is true when any item is in the Deduplicate stage.
   */
  private boolean hasDedup = hashAggregate.getAggregationItemsList().stream().anyMatch(
      item -> item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Deduplicate);
  /**
   * allMatch is true for an empty item list, which is why getOneGroupMethod also checks hasDedup.
   */
  private boolean allDedup = hashAggregate.getAggregationItemsList().stream().allMatch(
      item -> item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Deduplicate);

  public CodeGenHashAggregate(Map<String, Object> _settings) {
    super(_settings);
    classesToImport.add("alsario.odps.pot.Pot");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.DataHashAggregate");
    classesToImport.add("java.util.*");
    classesToImport.add("com.aliyun.odps.sqltask.dependency.localrun.model.*");
    classesToImport.add("alsario.odps.pot.AggregateProtos");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.util.aggregate.AggregationFunctionWrapper");
    classesToImport.add("alsario.odps.pot.Expression");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.util.aggregate.AggregateUtils");
    classesToImport.add("java.util.stream.Collectors");
  }

  @Override
  public String getPackageName() {
    return CodeGenUtils.DEFAULT_PACKAGE;
  }

  @Override
  public String getCodeTemplatePath() {
    return CodeGenDriver.templatePath("/code-templates/CodeGenHashAggregate.tpl");
  }

  @Override
  public String getClassName() {
    return hashAggregate.getId();
  }

  @Override
  public String getGeneratedCodePath() {
    String instanceId = (String) settings.get("instance.id");
    String codeBasePath = new LocalRunConfigs(instanceId).getCodeGenPath();
    return CodeGenUtils.getGeneratedCodePath(codeBasePath, this);
  }

  @Override
  public Set<String> getClassesToImport() {
    return classesToImport;
  }

  @Override
  public String generateCode() {
    String code = null;
    try {
      code = new String(Files.readAllBytes(Paths.get(getCodeTemplatePath())));
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    code = code.replace("[###import statements###]", CodeGenUtils.generateImportStatements(getClassesToImport()));
    code = code.replace("[###class name###]", getClassName());
    code = code.replace("[###package name###]", getPackageName());
    code = code.replace("[###process one group method###]", getOneGroupMethod());
    // The second argument is an indentation width. Setup and post-processing lines get 4, and the
    // per-item logic gets 6 because its lines use continue and so sit one level deeper, inside a
    // loop.
    String generatedCode = CodeGenUtils.getMultiLineCode(generateGroupSetupCode(), 4);
    code = code.replace("[###setup for one group###]", generatedCode);
    generatedCode = CodeGenUtils.getMultiLineCode(generateProcessLogicCode(), 6);
    code = code.replace("[###logic for one group###]", generatedCode);
    generatedCode = CodeGenUtils.getMultiLineCode(generateGroupPostCode(), 4);
    code = code.replace("[###post-process for one group###]", generatedCode);

    return code;
  }

  private String getOneGroupMethod() {
    // Example: items [Deduplicate, Deduplicate] give processOneGroupRaw, while [Deduplicate,
    // Complete] or no items give processOneGroup.
    if (hasDedup && allDedup) {
      return "processOneGroupRaw";
    } else {
      return "processOneGroup";
    }
  }

  private List<String> generateGroupSetupCode() {
    List<String> ret = new ArrayList<>();
    // With Deduplicate items, rawData holds each group row's data list. Otherwise ret will hold
    // the single output row, and rawData is the first row's data, or that of a null row built from
    // inputMeta when the group is empty, so an empty group still yields a row.
    if (hasDedup) {
      ret.add("List<List<Object>> rawData = group.stream().map(row -> row.getData()).collect(Collectors.toList());");
    } else {
      ret.add("List<DataRow> ret = new ArrayList<>();");
      ret.add("DataRow anyRow = group.isEmpty() ? DataRow.getNullRow(inputMeta) : group.get(0);");
      ret.add("List<Object> rawData = anyRow.getData();");
    }
    return ret;
  }

  private List<String> generateProcessLogicCode() {
    List<String> ret = new ArrayList<>();
    if (hasDedup) {
      // Distinct Deduplicate items add no columns; distinct Partial_1 and Partial_2 items
      // aggregate over the group after deDuplicateHash instead.
      ret.add("if(item.getFunction().getIsDistinct() && item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Deduplicate)continue;");
      ret.add("if(item.getFunction().getIsDistinct() && (item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_1 || item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_2)) {");
      ret.add("  processedGrp = deDuplicateHash(group, AggregateUtils.parseAggregationColumnMetas(item));");
      ret.add("}");
      ret.add("List<Object> aggResult = proc.process(processedGrp);");
      // One result list is appended to every entry of rawData, so all rows of the group get the
      // same aggregate columns.
      ret.add("rawData.forEach(row -> row.addAll(aggResult));");
    } else {
      ret.add("if(item.getFunction().getIsDistinct() && (item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_1 || item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_2 || item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Complete)) {");
      ret.add("  processedGrp = deDuplicateHash(group, AggregateUtils.parseAggregationColumnMetas(item));");
      ret.add("}");
      ret.add("List<Object> aggResult = proc.process(processedGrp);");
      // Results accumulate on the single row's data item after item, so output columns follow item
      // order.
      ret.add("rawData.addAll(aggResult);");
    }
    return ret;
  }

  private List<String> generateGroupPostCode() {
    List<String> ret = new ArrayList<>();
    if (hasDedup) {
      // One output row per input row, each keeping its own partition data.
      ret.add("return group.stream().map(row -> new DataRow(outputMeta, row.getData(), row.getPartitionData())).collect(Collectors.toList());");
    } else {
      // Exactly one row per group, carrying anyRow's partition data.
      ret.add("ret.add(new DataRow(outputMeta, rawData, anyRow.getPartitionData()));");
      ret.add("return ret;");
    }
    return ret;
  }
}
