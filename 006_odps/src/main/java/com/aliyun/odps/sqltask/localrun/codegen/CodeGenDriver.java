/*
 * Builds the Java source of a driver class by reading a classpath template and replacing its
 * placeholders with imports, package, class name and four generated code blocks. Every block comes
 * from the caller's `sortedOpId` list and dependency edges. The emitted class declares one field
 * per operation, constructs each one with the shared settings plus its own operator id, and links
 * the operations along every edge. It then calls `setupLocalRunData` and `process` on each
 * operation in list order and logs each one's stats. The class name and output path both derive
 * from the `instance.id` setting.
 */
package com.aliyun.odps.sqltask.localrun.codegen;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class CodeGenDriver implements ICodeGenerator {

  private static Logger logger = ConsoleLogger.createLogger();

  /**
   * Each id is used twice in the emitted code: as the class to instantiate and declare, and,
   * through `getVariableName`, as the field name. Construction and processing in the generated
   * driver follow this list's order.
   */
  private List<String> sortedOpId;

  /**
   * Each (from, to) pair becomes two linking statements in the build code; the constructor
   * replaces this initial empty list.
   */
  private List<ImmutablePair<String, String>> operationDependencies = new ArrayList<>();

  protected Map<String, String> settings;

  /**
   * A set, so duplicate imports collapse, but a `HashSet` hands them on in no fixed order.
   */
  private Set<String> classesToImport = new HashSet<>();

  public CodeGenDriver(
      Map<String, String> settings,
      List<String> sortedOpId,
      List<ImmutablePair<String, String>> operationDependencies
  ) {
    this.settings = settings;
    this.sortedOpId = sortedOpId;
    this.operationDependencies = operationDependencies;
    // These imports cover the emitted code's own references; `java.util.*` supplies the `Map` and
    // `HashMap` used in the build block.
    classesToImport.add("alsario.odps.pot.Pot");
    classesToImport.add("com.aliyun.odps.sqltask.logging.Logger");
    classesToImport.add("com.aliyun.odps.sqltask.logging.ConsoleLogger");
    classesToImport.add("java.util.*");
    classesToImport.add("java.io.*");
    classesToImport.add("java.nio.file.*");
    classesToImport.add("com.google.gson.Gson");
  }

  @Override
  public String getPackageName() {
    return CodeGenUtils.DEFAULT_PACKAGE;
  }

  @Override
  public String getCodeTemplatePath() {
    // Each call copies the template into a new temporary file, so repeated calls leave several
    // copies until the JVM exits.
    return templatePath("/code-templates/CodeGenDriver.tpl");
  }

  /**
   * Copies a classpath template to a temporary file, so a real path exists even when the
   * template is an entry inside a jar.
   */
  public static String templatePath(String template) {
    try (InputStream in = ICodeGenerator.class.getResourceAsStream(template)) {
      // `createTempFile` already creates an empty file, so the copy below needs
      // `REPLACE_EXISTING`; without it `Files.copy` would fail because the target exists.
      Path tmp = Files.createTempFile("CodeGen", ".tpl");
      tmp.toFile().deleteOnExit();
      Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
      return tmp.toAbsolutePath().toString();
    } catch (IOException e) {
      // Wrapping in the unchecked form lets the interface getter keep a signature without
      // `throws`.
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public String getClassName() {
    String instanceId = settings.get("instance.id");
    // For example, `instance.id` "42" gives "CodeGenDriver42", so each instance compiles a
    // differently named driver.
    return "CodeGenDriver" + instanceId;
  }

  @Override
  public String getGeneratedCodePath() {
    String instanceId = settings.get("instance.id");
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
      // Reads from the temporary copy made by `getCodeTemplatePath`, which works whether the
      // template sits in a directory or inside a jar.
      code = new String(Files.readAllBytes(Paths.get(getCodeTemplatePath())));
    } catch (IOException e) {
      e.printStackTrace();
    }
    // generate import statements
    code = code.replace("[###import statements###]",
        CodeGenUtils.generateImportStatements(getClassesToImport()));
    // generate class name
    code = code.replace("[###class name###]", getClassName());
    // generate package name
    code = code.replace("[###package name###]", getPackageName());
    // generate build operation code
    String generatedCode = CodeGenUtils.getMultiLineCode(generateBuildOperations(), 4);
    // `String.replace` substitutes every occurrence of a placeholder, not just the first.
    code = code.replace("[###build operation code###]", generatedCode);
    // generate DataOperation declaration
    generatedCode = CodeGenUtils.getMultiLineCode(generateOperationDeclarations(), 2);
    code = code.replace("[###operation declarations###]", generatedCode);
    // generate setup local run data code
    generatedCode = CodeGenUtils.getMultiLineCode(generateSetupLocalRunData(), 4);
    code = code.replace("[###setup local run code###]", generatedCode);
    // generate process all operation code
    generatedCode = CodeGenUtils.getMultiLineCode(generateProcessAllOperations(), 4);
    code = code.replace("[###process all operations code###]", generatedCode);
    return code;
  }

  private List<String> generateOperationDeclarations() {
    List<String> ret = new ArrayList<>();
    sortedOpId.stream()
        .forEach(
            opId -> {
              String varName = CodeGenUtils.getVariableName(opId);
              // For an id such as "Select_1" this emits a field whose type is the class "Select_1"
              // and whose name comes from `getVariableName`.
              ret.add("private " + opId + " " + varName + ";");
            });
    return ret;
  }

  /**
   * Generates code that creates each operation with its own settings,
   * then links the operations along the dependency edges.
   */
  private List<String> generateBuildOperations() {
    List<String> ret = new ArrayList<>();
    // One map is reused for every operation, so it is cleared and refilled before each constructor
    // call.
    ret.add("Map<String, Object> opSettings = new HashMap<>();");
    sortedOpId.stream()
        .forEach(
            opId -> {
              String varName = CodeGenUtils.getVariableName(opId);
              ret.add("opSettings.clear();");
              ret.add("opSettings.putAll(this.settings);");
              // Put after `putAll`, so this id overrides any "operator.id" already present in the
              // driver settings.
              ret.add("opSettings.put(\"operator.id\", " + "\"" + opId + "\");");
              ret.add(varName + " = new " + opId + "(opSettings, this.pot);");
            });
    // Links are emitted only after every construction statement, so both variables are already
    // assigned. An edge (A, B) yields `a.addNextOperation("B", b)` followed by
    // `b.addPrevOperation("A", a)`.
    for (ImmutablePair<String, String> edge : operationDependencies) {
      String fromNode = edge.left;
      String toNode = edge.right;
      String fromVar = CodeGenUtils.getVariableName(fromNode);
      String toVar = CodeGenUtils.getVariableName(toNode);
      ret.add(fromVar + ".addNextOperation(\"" + toNode + "\", " + toVar + ");");
      ret.add(toVar + ".addPrevOperation(\"" + fromNode + "\", " + fromVar + ");");
    }
    ret.add("return 0;");
    return ret;
  }

  private List<String> generateSetupLocalRunData() {
    List<String> ret = new ArrayList<>();
    sortedOpId.forEach(opName ->
        ret.add(CodeGenUtils.getVariableName(opName) + ".setupLocalRunData();"));
    ret.add("return 0;");
    return ret;
  }

  private List<String> generateProcessAllOperations() {
    List<String> ret = new ArrayList<>();
    sortedOpId.forEach(opName ->
        ret.add(CodeGenUtils.getVariableName(opName) + ".process();"));
    // Stats are logged in a second pass, after every `process` call has returned.
    sortedOpId.forEach(opName -> ret.add(
        "logger.logInfo(" + CodeGenUtils.getVariableName(opName) + ".stats.toString()" + ");"));
    ret.add("return 0;");
    return ret;
  }
}
