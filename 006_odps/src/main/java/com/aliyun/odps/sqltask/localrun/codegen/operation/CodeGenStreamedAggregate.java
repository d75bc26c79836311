/*
 * Generates the source for a streamed aggregation operator by filling a template with imports,
 * names and three fragments built here as lines of code. Two Deduplicate flags choose between
 * per-row and single-row output. The template is read from the classpath, and distinct items are
 * deduplicated with deDuplicateStreamed. Without Deduplicate items, Partial_2 inputs are copied
 * from the first row. In Deduplicate mode, output rows are built from rawData without partition
 * data.
 */
package com.aliyun.odps.sqltask.localrun.codegen.operation;

import alsario.odps.pot.Expression;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenUtils;
import com.aliyun.odps.sqltask.localrun.codegen.ICodeGenerator;
import com.aliyun.odps.sqltask.localrun.operation.StreamedAggregate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class CodeGenStreamedAggregate extends StreamedAggregate implements ICodeGenerator {
  private Set<String> classesToImport = new HashSet<>();
  /**
   * Field initializers run after super(_settings), so they see whatever streamedAggregate the
   * superclass constructor set. This flag is true when any item is Deduplicate.
   */
  private boolean hasDedup = streamedAggregate.getAggregationItemsList().stream().anyMatch(
      item -> item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Deduplicate);
  /**
   * allMatch is true for an empty item list, so getOneGroupMethod also checks hasDedup.
   */
  private boolean allDedup = streamedAggregate.getAggregationItemsList().stream().allMatch(
      item -> item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Deduplicate);

  public CodeGenStreamedAggregate(Map<String, Object> _settings) {
    super(_settings);
    classesToImport.add("alsario.odps.pot.Pot");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.StreamedAggregate");
    classesToImport.add("java.util.*");
    classesToImport.add("com.aliyun.odps.sqltask.dependency.localrun.model.*");
    classesToImport.add("java.util.stream.Collectors");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.util.aggregate.AggregationFunctionWrapper");
    classesToImport.add("alsario.odps.pot.Expression");
    classesToImport.add("alsario.odps.pot.AggregateProtos");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.util.aggregate.AggregateUtils");
  }

  @Override
  public String getPackageName() {
    return CodeGenUtils.DEFAULT_PACKAGE;
  }

  @Override
  public String getCodeTemplatePath() {
    // Resolves the template through ICodeGenerator's class loader and turns the resource URL's
    // file part into an absolute path; generateCode reads the same resource as a stream rather
    // than through this path.
    return new File(ICodeGenerator.class
                        .getResource("/code-templates/CodeGenStreamedAggregate.tpl")
                        .getFile())
        .getAbsolutePath();
  }

  @Override
  public String getClassName() {
    return streamedAggregate.getId();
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
      try (InputStream in = ICodeGenerator.class.getResourceAsStream("/code-templates/CodeGenStreamedAggregate.tpl");
           Scanner scanner = new Scanner(in)) {
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // template as one token; the stream and scanner are closed by try-with-resources.
        code = scanner.useDelimiter("\\A").next();
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    code = code.replace("[###import statements###]", CodeGenUtils.generateImportStatements(getClassesToImport()));
    code = code.replace("[###class name###]", getClassName());
    code = code.replace("[###package name###]", getPackageName());
    code = code.replace("[###process one group method###]", getOneGroupMethod());
    // Indentation widths are 4 for setup and post-processing and 6 for the per-item logic, whose
    // lines use continue and sit inside a loop.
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
    // Partial_1] or no items give processOneGroup.
    if (hasDedup && allDedup) {
      return "processOneGroupRaw";
    } else {
      return "processOneGroup";
    }
  }

  private List<String> generateGroupSetupCode() {
    List<String> ret = new ArrayList<>();
    // In Deduplicate mode, rawData has one data list per group row. Otherwise ret will hold one
    // output row, and rawData starts from the first row's data, or a null row from inputMeta when
    // the group is empty.
    if (hasDedup) {
      ret.add("List<List<Object>> rawData = group.stream().map(row -> row.getData()).collect(Collectors.toList());");
    } else {
      ret.add("List<DataRow> ret = new ArrayList<>();");
      ret.add("DataRow anyRow = group.isEmpty() ? DataRow.getNullRow(inputMeta) : group.get(0);");
      ret.add("List<Object> rawData = anyRow.getData();");
    }
    return ret;
  }

  /**
   * Distinct Deduplicate items are skipped, a Partial_2 item copies its partial results from the
   * group's first row, and distinct Partial_1 items are deduplicated first; without Deduplicate
   * items, distinct Complete items are also deduplicated.
   */
  private List<String> generateProcessLogicCode() {
    List<String> ret = new ArrayList<>();
    if (hasDedup) {
      ret.add("if(item.getFunction().getIsDistinct() && item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Deduplicate)continue;");
      ret.add("if(item.getFunction().getIsDistinct() && (item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_1 || item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_2)) {");
      // Aggregates over the group as returned by deDuplicateStreamed rather than over processedGrp
      // as it stood.
      ret.add("  processedGrp = deDuplicateStreamed(group, AggregateUtils.parseAggregationColumnMetas(item));");
      ret.add("}");
      ret.add("List<Object> aggResult = proc.process(processedGrp);");
      // The same result list is appended to each row's list, giving every row identical aggregate
      // columns.
      ret.add("rawData.forEach(row -> row.addAll(aggResult));");
    } else {
      // For each parameter, the reference's source and name select a value from anyRow, which is
      // appended to rawData in parameter order; continue then skips proc for that item.
      ret.add("if(item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_2) {");
      ret.add("  item.getFunction().getParametersList().forEach(param -> rawData.add(anyRow.getData(param.getReference().getFrom(), param.getReference().getName())));");
      ret.add("  continue;");
      ret.add("}");
      ret.add("if(item.getFunction().getIsDistinct() && (item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_1 || item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_2 || item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Complete)) {");
      ret.add("  processedGrp = deDuplicateStreamed(group, AggregateUtils.parseAggregationColumnMetas(item));");
      ret.add("}");
      ret.add("List<Object> aggResult = proc.process(processedGrp);");
      // Results accumulate on the single row's data in item order.
      ret.add("rawData.addAll(aggResult);");
    }
    return ret;
  }

  private List<String> generateGroupPostCode() {
    List<String> ret = new ArrayList<>();
    if (hasDedup) {
      // Each rawData entry becomes one output row; no partition data is passed here.
      ret.add("return rawData.stream().map(row -> new DataRow(outputMeta, row)).collect(Collectors.toList());");
    } else {
      // Exactly one row per group, with anyRow's partition data.
      ret.add("ret.add(new DataRow(outputMeta, rawData, anyRow.getPartitionData()));");
      ret.add("return ret;");
    }
    return ret;
  }
}
