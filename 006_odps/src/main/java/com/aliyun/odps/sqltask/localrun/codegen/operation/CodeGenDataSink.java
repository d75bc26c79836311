/*
 * Turns a data sink into Java source whose save step depends on the sink kind: an ad hoc result, a
 * table with a dynamic partition, an unpartitioned table, or a single static partition. The choice
 * is made once, while generating, from the sink's description. Only the chosen body is written
 * into the template's save slot. The import set is fixed in the constructor, since none of the
 * bodies adds imports. When the sink has neither an ad hoc nor a table target, the save
 * placeholder is left in the output unchanged.
 */
package com.aliyun.odps.sqltask.localrun.codegen.operation;

import alsario.odps.pot.Tablesink;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenDriver;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenUtils;
import com.aliyun.odps.sqltask.localrun.codegen.ICodeGenerator;
import com.aliyun.odps.sqltask.localrun.operation.DataSink;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class CodeGenDataSink extends DataSink implements ICodeGenerator {

  private Set<String> classesToImport = new HashSet<>();

  public CodeGenDataSink(Map<String, Object> settings) {
    super(settings);

    classesToImport.add("alsario.odps.pot.Pot");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.DataSink");
    classesToImport.add("alsario.odps.pot.Tablesink");
    classesToImport.add("alsario.odps.pot.SchemaProtos");
    classesToImport.add("java.util.*");
    classesToImport.add("com.aliyun.odps.sqltask.dependency.localrun.model.*");
    classesToImport.add("com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs");
    classesToImport.add("com.aliyun.odps.sqltask.dependency.localrun.meta.PartitionProcessor");
    classesToImport.add("org.apache.commons.lang3.tuple.ImmutablePair");
  }

  @Override
  public String getPackageName() {
    return CodeGenUtils.DEFAULT_PACKAGE;
  }

  @Override
  public String getCodeTemplatePath() {
    return CodeGenDriver.templatePath("/code-templates/CodeGenDataSink.tpl");
  }

  @Override
  public String getClassName() {
    return dataSink.getId();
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
    } catch (IOException e) {
      e.printStackTrace();
    }

    code = code.replace("[###import statements###]",
                        CodeGenUtils.generateImportStatements(getClassesToImport()));
    code = code.replace("[###class name###]", getClassName());
    code = code.replace("[###package name###]", getPackageName());

    // Ad hoc output is checked first, so a sink that has both kinds is generated as ad hoc.
    if (dataSink.hasAdhocSink()) {
      String generatedCode = CodeGenUtils.getMultiLineCode(generateAdhocSinkCode(), 8);
      code = code.replace("[###save output code###]", generatedCode);
    } else if (dataSink.hasTableSink()) {
      Tablesink.TableSink tableSink = dataSink.getTableSink();
      // Computed here only to pick a branch; the static-partition body recomputes the same values
      // when the generated class runs.
      List<ImmutablePair<String, Object>> partValues = getPartitionValues(tableSink);
      // A dynamic partition is written as the default engine writes it; otherwise an empty
      // partition-value list means the target is unpartitioned, so rows go to the table itself.
      if (tableSink.hasDynamicPartition()) {
        String generatedCode = CodeGenUtils.getMultiLineCode(generateDynamicPartitionSinkCode(), 8);
        code = code.replace("[###save output code###]", generatedCode);
      } else if (partValues.isEmpty()) {
        String generatedCode = CodeGenUtils.getMultiLineCode(generateTableSinkCode(), 8);
        code = code.replace("[###save output code###]", generatedCode);
      } else {
        String generatedCode = CodeGenUtils.getMultiLineCode(generatePartitionSinkCode(), 8);
        code = code.replace("[###save output code###]", generatedCode);
      }
    }

    return code;
  }

  private List<String> generateAdhocSinkCode() {
    List<String> ret = new ArrayList<>();
    // The string from namesTheResult() is spliced in as source text, so it must already be a valid
    // Java argument expression.
    ret.add("outData.saveLocalRunData(" + namesTheResult() + ");");
    return ret;
  }

  /**
   * Each input row goes to the partition its static and dynamic values name; an overwrite clears
   * the partitions this sink writes.
   */
  private List<String> generateDynamicPartitionSinkCode() {
    List<String> ret = new ArrayList<>();
    ret.add("setAllDataSinks(Collections.singletonList(this));");
    ret.add("processDynamicPartitionTable();");
    return ret;
  }

  private List<String> generatePartitionSinkCode() {

    List<String> ret = new ArrayList<>();
    // The emitted lines refer to projectName, tableName, tableSink and outData, which the
    // generated class must resolve from its template or from DataSink.
    ret.add("LocalRunTable localTable = new LocalRunTable(projectName, tableName);");
    ret.add("List<ImmutablePair<String, Object>> partValues = getPartitionValues(tableSink);");

    // a partition that does not exist yet is created, and the table reloaded to see it
    ret.add("if(localTable.getPartition(partValues) == null) {");
    ret.add("  PartitionProcessor proc = new PartitionProcessor();");
    ret.add("  proc.addPartitionMeta(projectName, tableName, partValues);");
    ret.add("  proc.addPartitionData(projectName, tableName, partValues);");
    // The reload is needed because the overwrite and add steps below look the partition up on this
    // object. Without it they would use a table view made before the partition existed.
    ret.add("  localTable = new LocalRunTable(projectName, tableName);");
    ret.add("}");

    ret.add("if(tableSink.getIsOverwrite()) {");
    // Overwrite clears only this partition's rows; other partitions of the table keep theirs.
    ret.add("  localTable.getPartition(partValues).getData().clearData();");
    ret.add("}");

    ret.add("LocalRunReadIterator outIter = outData.getReadIterator();");
    ret.add("while(outIter.hasNext()) {");
    ret.add("  DataRow row = outIter.next();");
    // Rows are appended to the target partition in read order, and nothing is written to disk
    // until saveTable.
    ret.add("  localTable.addRow(partValues, row);");
    ret.add("}");

    ret.add("localTable.saveTable();");

    return ret;

  }

  private List<String> generateTableSinkCode() {

    List<String> ret = new ArrayList<>();
    ret.add("LocalRunTable localTable = new LocalRunTable(projectName, tableName);");

    ret.add("if(tableSink.getIsOverwrite()) {");
    // With overwrite, the whole table's data is cleared before the new rows are added. Otherwise,
    // rows are appended to what the table already holds.
    ret.add("  localTable.getTableData().clearData();");
    ret.add("}");

    ret.add("LocalRunReadIterator outIter = outData.getReadIterator();");
    ret.add("while(outIter.hasNext()) {");
    ret.add("  DataRow row = outIter.next();");
    ret.add("  localTable.addRow(row);");
    ret.add("}");

    ret.add("localTable.saveTable();");

    return ret;

  }
}
