/*
 * Turns a select operation into Java source with one generated method per projected expression.
 * The row body calls those methods in index order and adds each value to data. The methods
 * themselves go into a separate template slot. Both blocks are built before imports are rendered,
 * because building the methods adds each expression's imports to the shared set.
 */
package com.aliyun.odps.sqltask.localrun.codegen.operation;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenDriver;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenUtils;
import com.aliyun.odps.sqltask.localrun.codegen.ICodeGenerator;
import com.aliyun.odps.sqltask.localrun.operation.DataSelect;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CodeGenDataSelect extends DataSelect implements ICodeGenerator {
  private Set<String> classesToImport = new HashSet<>();

  public CodeGenDataSelect(Map<String, Object> settings) {
    super(settings);

    classesToImport.add("alsario.odps.pot.Pot");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.DataSelect");
    classesToImport.add("java.util.*");
    classesToImport.add("com.aliyun.odps.sqltask.dependency.localrun.model.*");
  }

  @Override
  public String getPackageName() {
    return CodeGenUtils.DEFAULT_PACKAGE;
  }

  @Override
  public String getCodeTemplatePath() {
    return CodeGenDriver.templatePath("/code-templates/CodeGenDataSelect.tpl");
  }

  @Override
  public String getClassName() {
    return select.getId();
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

    String generatedCode = CodeGenUtils.getMultiLineCode(generateSelectValueCode(), 8);
    code = code.replace("[###get select value code###]", generatedCode);

    List<String> methodCode = new ArrayList<>();
    // Index i yields the method getSelectValue<i>, matching the call that generateSelectValueCode
    // writes for the same index.
    for (int i = 0 ; i < procs.size() ; i++) {
      methodCode.addAll(generateSelectValueMethod(i));
    }

    // Four spaces of indent on lines after the first place the methods at class-member depth.
    // Their bodies carry two more spaces from generateSelectValueMethod.
    generatedCode = CodeGenUtils.getMultiLineCode(methodCode, 4);
    code = code.replace("[###get select value method###]", generatedCode);

    code = code.replace("[###import statements###]",
                        CodeGenUtils.generateImportStatements(getClassesToImport()));
    code = code.replace("[###class name###]", getClassName());
    code = code.replace("[###package name###]", getPackageName());

    return code;

  }

  private List<String> generateSelectValueCode() {
    List<String> ret = new ArrayList<>();

    for (int i = 0 ; i < procs.size() ; i++) {
      // With two processors this writes data.add(getSelectValue0(row)); and then
      // data.add(getSelectValue1(row));, so output values keep processor order.
      ret.add("data.add(getSelectValue" + i + "(row));");
    }

    return ret;
  }

  private List<String> generateSelectValueMethod(int idx) {

    List<String> ret = new ArrayList<>();

    // Runs from generateCode's loop before imports are rendered, so this processor's imports reach
    // the file.
    classesToImport.addAll(procs.get(idx).getImportedClasses());

    ret.add("public Object getSelectValue" + idx + "(DataRow param) {");

    procs.get(idx).getInitCode().forEach(line -> {
      ret.add("  " + line);
    });

    // The processor's setup lines come first, then its expression is returned as an Object.
    ret.add("  return " + procs.get(idx).getExpressionCode() + ";");

    ret.add("}");

    return ret;
  }

}
