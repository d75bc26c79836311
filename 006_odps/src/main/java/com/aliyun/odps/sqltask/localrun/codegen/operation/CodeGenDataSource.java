/*
 * Turns a table scan into Java source that loads its rows into the operation's output. Which
 * loading body is written is decided while generating, from whether the plan lists partitions. The
 * generated body then walks the same list again at run time. Both bodies record the operation id
 * on the loaded metadata before handing the data to addDataToOutput. Imports are fixed in the
 * constructor, so the load slot can be filled after the imports.
 */
package com.aliyun.odps.sqltask.localrun.codegen.operation;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenDriver;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenUtils;
import com.aliyun.odps.sqltask.localrun.codegen.ICodeGenerator;
import com.aliyun.odps.sqltask.localrun.operation.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CodeGenDataSource extends DataSource implements ICodeGenerator {

  private Set<String> classesToImport = new HashSet<>();

  public CodeGenDataSource(Map<String, Object> settings) {
    super(settings);

    // Covers the partition-spec, stream and constant-conversion types that the generated partition
    // loop names.
    classesToImport.add("alsario.odps.pot.Pot");
    classesToImport.add("alsario.odps.pot.DataSourceProtos");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.DataSource");
    classesToImport.add("java.util.*");
    classesToImport.add("com.aliyun.odps.sqltask.dependency.localrun.model.*");
    classesToImport.add("org.apache.commons.lang3.tuple.ImmutablePair");
    classesToImport.add("com.aliyun.odps.PartitionSpec");
    classesToImport.add("java.util.stream.Collectors");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils");
    classesToImport.add("alsario.odps.PartitionSpecProtos");
  }

  @Override
  public String getPackageName() {
    return CodeGenUtils.DEFAULT_PACKAGE;
  }

  @Override
  public String getCodeTemplatePath() {
    return CodeGenDriver.templatePath("/code-templates/CodeGenDataSource.tpl");
  }

  @Override
  public String getClassName() {
    return dataSource.getId();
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

    // Eight spaces of indent on lines after the first keep the loop inside the template's method
    // body.
    String generatedCode = CodeGenUtils.getMultiLineCode(generateLoadDataSource(), 8);
    code = code.replace("[###load data source code###]", generatedCode);

    return code;
  }

  /**
   * Listed partitions are loaded one by one; with none listed, the whole table is read if it has
   * no partitions.
   */
  private List<String> generateLoadDataSource() {

    List<String> ret = new ArrayList<>();

    // An empty partition list in the plan selects the whole-table body; one or more entries select
    // the per-partition loop.
    if (dataSource.getTableScan().getPartitionsList().size() > 0) {

      ret.add("for(PartitionSpecProtos.PartitionSpec part : dataSource.getTableScan().getPartitionsList()) {");
      // Each spec item becomes a (key, value) pair, with its value converted by
      // LocalRunUtils.getConstantObject. An item with key ds becomes ("ds", converted value), and
      // the pairs keep the spec's item order.
      ret.add("  List<ImmutablePair<String, Object>> partSpec = part.getItemsList().stream().map(item -> new ImmutablePair<String, Object>(item.getKey(), LocalRunUtils.getConstantObject(item.getValue()))).collect(Collectors.toList());");

      // The partition of the spec, as DataSource reads it: its rows hold every column of the
      // table, and its partition values are the spec's, of the types the plan gives them.
      ret.add("  LocalRunPartition localRunPartition = new LocalRunPartition(projectName, tableName, LocalRunTable.loadTableMeta(projectName, tableName).columnMeta, partSpec);");
      // The operation id is recorded on the partition's meta before its data is output, as the
      // table body does with the table meta.
      ret.add("  localRunPartition.getMeta().setFrom(this.operationId);");
      // Partitions are added one after another in the order the plan lists them.
      ret.add("  addDataToOutput(localRunPartition.getData());");
      ret.add("}");

    } else {

      ret.add("LocalRunTable table = new LocalRunTable(projectName, tableName);");
      // a partitioned table of which the plan lists no partition gives no rows, as in DataSource
      ret.add("if(!table.isPartitionTable()) {");
      ret.add("  table.getTableMeta().setFrom(this.operationId);");
      ret.add("  addDataToOutput(table.getTableData());");
      ret.add("}");

    }

    return ret;

  }
}
