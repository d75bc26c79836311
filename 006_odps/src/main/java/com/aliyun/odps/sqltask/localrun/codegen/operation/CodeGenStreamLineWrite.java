/*
 * Generates source for a stream-line write operator. It loads a template and substitutes the
 * imports, the class name (the write node id), the package name and the number of outputs.
 * Settings must carry "instance.id" to locate the output directory.
 */
package com.aliyun.odps.sqltask.localrun.codegen.operation;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenDriver;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenUtils;
import com.aliyun.odps.sqltask.localrun.codegen.ICodeGenerator;
import com.aliyun.odps.sqltask.localrun.operation.StreamLineWrite;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CodeGenStreamLineWrite extends StreamLineWrite implements ICodeGenerator {
  /**
   * Imports written into the generated file; set in the constructor and returned by reference, so
   * callers that add to the set change the generated imports.
   */
  private Set<String> classesToImport = new HashSet<>();

  public CodeGenStreamLineWrite(Map<String, Object> _settings) {
    super(_settings);
    classesToImport.add("alsario.odps.pot.Pot");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.StreamLineWrite");
    classesToImport.add("java.util.*");
  }

  @Override
  public String getPackageName() {
    return CodeGenUtils.DEFAULT_PACKAGE;
  }

  @Override
  public String getCodeTemplatePath() {
    return CodeGenDriver.templatePath("/code-templates/CodeGenStreamLineWrite.tpl");
  }

  @Override
  public String getClassName() {
    return write.getId();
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
      // The template bytes are decoded with the platform default charset; an IOException is only
      // printed.
      code = new String(Files.readAllBytes(Paths.get(getCodeTemplatePath())));
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    code = code.replace("[###import statements###]", CodeGenUtils.generateImportStatements(getClassesToImport()));
    code = code.replace("[###class name###]", getClassName());
    code = code.replace("[###package name###]", getPackageName());
    // numOutputs is spliced in as a decimal literal; for example, 3 becomes the text "3".
    code = code.replace("[###number of outputs###]", "" + numOutputs);
    return code;
  }
}
