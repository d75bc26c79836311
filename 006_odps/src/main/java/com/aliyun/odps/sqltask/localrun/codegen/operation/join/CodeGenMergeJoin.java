/*
 * Generates Java source for a two-input merge join by loading the template for the join type and
 * replacing its placeholders. Each non-equal condition in procs becomes its own numbered
 * evaluateUnEqual method. The join loop gets one check per method and breaks out at the first
 * failing condition. Building those methods adds their classes to the import set, so the import
 * placeholder is filled only afterwards, followed by the class and package names.
 */
package com.aliyun.odps.sqltask.localrun.codegen.operation.join;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenDriver;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenUtils;
import com.aliyun.odps.sqltask.localrun.codegen.ICodeGenerator;
import com.aliyun.odps.sqltask.localrun.operation.join.MergeInnerJoin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CodeGenMergeJoin extends MergeInnerJoin implements ICodeGenerator {
  /**
   * Imports for the generated class; grows while the per-condition methods are built in
   * generateCode.
   */
  private Set<String> classesToImport = new HashSet<>();

  public CodeGenMergeJoin(Map<String, Object> setting) {
    super(setting);
    classesToImport.add("alsario.odps.pot.Pot");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.join.MergeInnerJoin");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.join.MergeLeftJoin");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.join.MergeRightJoin");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.join.MergeOuterJoin");
    classesToImport.add("java.util.*");
    classesToImport.add("com.aliyun.odps.sqltask.dependency.localrun.model.*");
    classesToImport.add("java.util.stream.IntStream");
  }

  @Override
  public String getPackageName() {
    return CodeGenUtils.DEFAULT_PACKAGE;
  }

  @Override
  public String getCodeTemplatePath() {
    // Template chosen by join type.
    switch (joinItem.getJoinType()) {
      case InnerJoin:
        return CodeGenDriver.templatePath("/code-templates/join/CodeGenMergeInnerJoin.tpl");
      case LeftJoin:
        return CodeGenDriver.templatePath("/code-templates/join/CodeGenMergeLeftJoin.tpl");
      case RightJoin:
        return CodeGenDriver.templatePath("/code-templates/join/CodeGenMergeRightJoin.tpl");
      case FullOuterJoin:
        return CodeGenDriver.templatePath("/code-templates/join/CodeGenMergeOuterJoin.tpl");
      default:
        logger.logError("Unknown join type for CodeGenMergeJoin: " + joinItem.getJoinType());
        return null;
    }
  }

  @Override
  public String getClassName() {
    return mergeJoin.getId();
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
      // The template is read whole, and each placeholder is then replaced literally wherever it
      // occurs.
      code = new String(Files.readAllBytes(Paths.get(getCodeTemplatePath())));
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Width 8 matches this placeholder's nesting inside the template's join loop.
    String generatedCode = CodeGenUtils.getMultiLineCode(generateEvaluateNonEqualCode(), 8); // 缩进8
    code = code.replace("[###evaluate non-equal code###]", generatedCode);

    // With no conditions a comment fills the method slot, matching the comment emitted in place of
    // the calls.
    if (procs == null || procs.isEmpty()) {
      code = code.replace("[###evaluate non-equal methods###]", "// no non-equal evaluation method");
    } else {
      List<String> methodCode = new ArrayList<>();
      // Methods are numbered by their index in procs, the same numbering
      // generateEvaluateNonEqualCode uses for its calls; two conditions give evaluateUnEqual0 and
      // evaluateUnEqual1.
      for (int i = 0; i < procs.size(); i++) {
        methodCode.addAll(generateEvaluateNonEqualMethod(i));
      }

      generatedCode = CodeGenUtils.getMultiLineCode(methodCode, 2); // 缩进2
      code = code.replace("[###evaluate non-equal methods###]", generatedCode);
    }

    // Filled only after the methods above, since generating them adds to classesToImport.
    code = code.replace("[###import statements###]",
        CodeGenUtils.generateImportStatements(getClassesToImport()));
    code = code.replace("[###class name###]", getClassName());
    code = code.replace("[###package name###]", getPackageName());
    return code;
  }

  /**
   * Emits one guard per condition. A false result breaks out of the template's enclosing loop, so
   * conditions combine with AND and later ones are skipped once one fails. The emitted break
   * compiles only where the template places this code inside a loop or switch.
   */
  private List<String> generateEvaluateNonEqualCode() {
    List<String> ret = new ArrayList<>();

    if (procs != null && !procs.isEmpty()) {
      for (int i = 0; i < procs.size(); i++) {
        ret.add("if(!evaluateUnEqual" + i + "(leftRow, rightRow)) {");
        ret.add("  break;");
        ret.add("}");
      }
    } else {
      ret.add("// no non-equal condition");
    }

    return ret;
  }

  /**
   * Same shape as the hash join method: the condition's init lines, params with left at index 0
   * and right at index 1, and a null result treated as false.
   */
  private List<String> generateEvaluateNonEqualMethod(int idx) {
    List<String> ret = new ArrayList<>();
    classesToImport.addAll(procs.get(idx).getImportedClasses());
    ret.add("public boolean evaluateUnEqual" + idx + "(DataRow leftRow, DataRow rightRow) {");
    procs.get(idx).getInitCode().forEach(line -> ret.add("  " + line));
    ret.add("  DataRow[] params = new DataRow[]{leftRow, rightRow};");
    ret.add("  Boolean result = (Boolean)" + procs.get(idx).getExpressionCode() + ";");
    ret.add("  return result == null ? false : result.booleanValue();");
    ret.add("}");
    return ret;
  }
}
