/*
 * Generates Java source for a constant-values operator and writes the operator's literal rows to a
 * data file beside it. generateCode loads a template and replaces its import, class-name and
 * package placeholders. It then serializes the tuples with Kryo to <id>.input under the instance
 * root, so the generated class and its data are paired by the values node id. Settings must hold
 * "instance.id"; both the code-generation path and the instance root are looked up from it.
 */
package com.aliyun.odps.sqltask.localrun.codegen.operation;

import alsario.odps.pot.Expression;
import alsario.odps.pot.ValuesProtos;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenDriver;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenUtils;
import com.aliyun.odps.sqltask.localrun.codegen.ICodeGenerator;
import com.aliyun.odps.sqltask.localrun.operation.DataValues;
import com.aliyun.odps.sqltask.localrun.operation.util.KryoWriter;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CodeGenDataValues extends DataValues implements ICodeGenerator {
  /**
   * Imports for the generated source, as class names or wildcard packages; filled in the
   * constructor and returned by reference from getClassesToImport.
   */
  private Set<String> classesToImport = new HashSet<>();

  public CodeGenDataValues(Map<String, Object> _settings) {
    super(_settings);
    classesToImport.add("alsario.odps.pot.Pot");
    classesToImport.add("java.util.*");
    classesToImport.add("com.aliyun.odps.sqltask.dependency.localrun.model.*");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.DataValues");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.util.KryoReader");
    classesToImport.add("java.io.*");
    classesToImport.add("com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs");
  }

  @Override
  public String getPackageName() {
    return CodeGenUtils.DEFAULT_PACKAGE;
  }

  @Override
  public String getCodeTemplatePath() {
    return CodeGenDriver.templatePath("/code-templates/CodeGenDataValues.tpl");
  }

  @Override
  public String getClassName() {
    // The node id becomes the Java class name, so it has to be a legal identifier for the
    // generated output to compile.
    return values.getId();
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
    // String.replace substitutes every literal occurrence of the placeholder; the placeholder is
    // not treated as a regex.
    code = code.replace("[###import statements###]", CodeGenUtils.generateImportStatements(getClassesToImport()));
    code = code.replace("[###class name###]", getClassName());
    code = code.replace("[###package name###]", getPackageName());
    // Calling generateCode also creates or overwrites the input file as a side effect.
    generateInputFile();
    return code;
  }

  // Writes the tuple count followed by one list of constant values per tuple
  private void generateInputFile() {
    String instanceId = (String) settings.get("instance.id");
    String instanceRoot = new LocalRunConfigs(instanceId).getInstanceRootPath();
    String inputPath = new File(instanceRoot, values.getId() + ".input").getAbsolutePath();
    // try-with-resources closes the writer on every path; an IOException is printed and not
    // rethrown, so generateCode still returns the code.
    try (KryoWriter writer = new KryoWriter(inputPath)) {
      // Example: three tuples are written as the Integer 3 followed by three ArrayLists.
      writer.write(values.getTuplesCount(), Integer.class);
      for (ValuesProtos.Values.Tuples tuples : values.getTuplesList()) {
        List<Object> dataList = new ArrayList<>();
        for (int i = 0; i < tuples.getTupleCount(); i++) {
          values.getSchema().getColumns(i);
          Expression.ScalarExpression tuple = tuples.getTuple(i);
          // Each column's scalar is read as a constant and converted to a Java object, keeping
          // column order.
          dataList.add(LocalRunUtils.getConstantObject(tuple.getConstant()));
        }
        writer.write(dataList, ArrayList.class);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
