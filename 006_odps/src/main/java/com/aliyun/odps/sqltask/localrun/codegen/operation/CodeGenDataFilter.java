/*
 * Turns a filter operation into Java source. It reads a template and fills the row test with the
 * condition processor's setup lines and expression, then fills in the imports, class name and
 * package. The class is named after the filter's id and placed under the instance's code-gen path.
 * generateFilterCode adds the processor's imports to the shared set, so it must run before the
 * import statements are rendered.
 */
package com.aliyun.odps.sqltask.localrun.codegen.operation;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenUtils;
import com.aliyun.odps.sqltask.localrun.codegen.ICodeGenerator;
import com.aliyun.odps.sqltask.localrun.operation.DataFilter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CodeGenDataFilter extends DataFilter implements ICodeGenerator {
  /**
   * Starts with the imports every generated filter needs and grows with the condition's own
   * imports. Because it is a set, repeated additions collapse into one.
   */
  private Set<String> classesToImport = new HashSet<>();

  public CodeGenDataFilter(Map<String, Object> settings) {
    super(settings);

    classesToImport.add("alsario.odps.pot.Pot");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.DataFilter");
    classesToImport.add("java.util.*");
    classesToImport.add("com.aliyun.odps.sqltask.dependency.localrun.model.DataRow");
    classesToImport.add("com.aliyun.odps.sqltask.dependency.localrun.model.*");
  }

  @Override
  public String getPackageName() {
    return CodeGenUtils.DEFAULT_PACKAGE;
  }

  @Override
  public String getCodeTemplatePath() {
    // Resolves the template from the classpath; when it is packaged in a jar it is copied to a
    // temporary file so that a plain file path can be returned.
    URL url = ICodeGenerator.class.getResource("/code-templates/CodeGenDataFilter.tpl");
    try {
      if ("file".equals(url.getProtocol())) {
        return new File(url.toURI()).getAbsolutePath();
      }
      // In the jar case, each call makes a new temporary copy, which is removed when the JVM
      // exits.
      File tmp = File.createTempFile("CodeGenDataFilter", ".tpl");
      tmp.deleteOnExit();
      try (InputStream in = url.openStream()) {
        Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      return tmp.getAbsolutePath();
    } catch (IOException | URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String getClassName() {
    // The filter's id is used verbatim as the class name and the .java file name.
    return filter.getId();
  }

  @Override
  public String getGeneratedCodePath() {
    // The instance id from the settings picks the base directory that LocalRunConfigs reports for
    // code generation.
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

    // Built before the import placeholder is filled, because building it adds the condition's
    // imports. Lines after the first get eight spaces so they sit inside the template's method
    // body.
    String generatedCode = CodeGenUtils.getMultiLineCode(generateFilterCode(), 8);

    code = code.replace("[###filter row code###]", generatedCode);
    code = code.replace("[###import statements###]",
                        CodeGenUtils.generateImportStatements(getClassesToImport()));
    code = code.replace("[###class name###]", getClassName());
    code = code.replace("[###package name###]", getPackageName());

    return code;
  }

  private List<String> generateFilterCode() {

    List<String> ret = new ArrayList<>();

    classesToImport.addAll(condProc.getImportedClasses());

    ret.addAll(condProc.getInitCode());

    // The expression's value is cast to Boolean, and on the next line a null result rejects the
    // row instead of failing.
    ret.add("Boolean result = (Boolean)" + condProc.getExpressionCode() + ";");
    ret.add("return result == null ? false : result.booleanValue();");

    return ret;
  }

}
