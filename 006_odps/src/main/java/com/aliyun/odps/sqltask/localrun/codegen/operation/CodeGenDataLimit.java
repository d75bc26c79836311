/*
 * Turns a limit operation into Java source by reading its template and filling in the imports,
 * class name, package and row count. Unlike the filter and select generators, it adds no
 * expression code. Its import set therefore stays as the constructor builds it, and the
 * replacements can run in any order.
 */
package com.aliyun.odps.sqltask.localrun.codegen.operation;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenDriver;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenUtils;
import com.aliyun.odps.sqltask.localrun.codegen.ICodeGenerator;
import com.aliyun.odps.sqltask.localrun.operation.DataLimit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CodeGenDataLimit extends DataLimit implements ICodeGenerator {
  private Set<String> classesToImport = new HashSet<>();

  public CodeGenDataLimit(Map<String, Object> settings) {
    super(settings);

    classesToImport.add("alsario.odps.pot.Pot");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.DataLimit");
    classesToImport.add("java.util.*");
    classesToImport.add("com.aliyun.odps.sqltask.dependency.localrun.model.*");
  }

  @Override
  public String getPackageName() {
    return CodeGenUtils.DEFAULT_PACKAGE;
  }

  @Override
  public String getCodeTemplatePath() {
    return CodeGenDriver.templatePath("/code-templates/CodeGenDataLimit.tpl");
  }

  @Override
  public String getClassName() {
    // The limit's id is used verbatim as both the class name and the .java file name.
    return limit.getId();
  }

  @Override
  public String getGeneratedCodePath() {
    String instanceId = (String) settings.get("instance.id");
    String codeBasePath = new LocalRunConfigs(instanceId).getCodeGenPath();
    // The file goes under the code-gen path of the instance named in the settings, in the default
    // package's directories.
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
    // The count is pasted as decimal text: a limit of 10 puts 10 into the template.
    code = code.replace("[###limit count###]", "" + limit.getCount());

    return code;
  }

}
