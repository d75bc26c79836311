/*
 * Generates Java source for a merge-based left semi join, or a left anti semi join when the
 * inherited antiJoin flag is set. One template serves both joins. The flag decides the fragments
 * for advancing past a left block, for keeping a left row after its non-equal checks, and for
 * flushing leftover left rows at the end. Non-equal conditions in procs become numbered
 * evaluateUnEqual methods, whose classes join the import set before the import placeholder is
 * filled.
 */
package com.aliyun.odps.sqltask.localrun.codegen.operation.join;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenDriver;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenUtils;
import com.aliyun.odps.sqltask.localrun.codegen.ICodeGenerator;
import com.aliyun.odps.sqltask.localrun.operation.join.MergeLeftSemiJoin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CodeGenMergeLeftSemiJoin extends MergeLeftSemiJoin implements ICodeGenerator {
  /**
   * Imports for the generated class; extended while the per-condition methods are built.
   */
  private Set<String> classesToImport = new HashSet<>();

  public CodeGenMergeLeftSemiJoin(Map<String, Object> setting) {
    super(setting);
    classesToImport.add("alsario.odps.pot.Pot");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.join.MergeLeftSemiJoin");
    classesToImport.add("java.util.*");
    classesToImport.add("com.aliyun.odps.sqltask.dependency.localrun.model.*");
  }

  @Override
  public String getPackageName() {
    return CodeGenUtils.DEFAULT_PACKAGE;
  }

  @Override
  public String getCodeTemplatePath() {
    // A single template covers both semi and anti joins; the difference lives only in the
    // fragments generated below.
    return CodeGenDriver.templatePath("/code-templates/join/CodeGenMergeLeftSemiJoin.tpl");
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
      // The template is read whole and then edited with literal replacements.
      code = new String(Files.readAllBytes(Paths.get(getCodeTemplatePath())));
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Widths 8, 2, 12 and 4 follow each placeholder's nesting depth in the template.
    String generatedCode = CodeGenUtils.getMultiLineCode(advanceLeftBlockCode(), 8);
    code = code.replace("[###advance left block code###]", generatedCode);

    if (procs == null || procs.isEmpty()) {
      code = code
          .replace("[###evaluate un-equal methods###]", "// no non-equal evaluation method");
    } else {
      // Method numbers follow procs indices, matching the calls emitted by
      // generateEvaluateUnEqualCode.
      List<String> methodCode = new ArrayList<>();
      for (int i = 0; i < procs.size(); i++) {
        methodCode.addAll(generateEvaluateNonEqualMethod(i));
      }

      generatedCode = CodeGenUtils.getMultiLineCode(methodCode, 2);
      code = code.replace("[###evaluate un-equal methods###]", generatedCode);
    }

    generatedCode = CodeGenUtils.getMultiLineCode(generateEvaluateUnEqualCode(), 12);
    code = code.replace("[###evaluate un-equal code###]", generatedCode);

    generatedCode = CodeGenUtils.getMultiLineCode(generateAddUnEqualResultCode(), 12);
    code = code.replace("[###add un-equal result###]", generatedCode);

    generatedCode = CodeGenUtils.getMultiLineCode(generateProcessUnmatchedCode(), 4);
    code = code.replace("[###process unmatched row code###]", generatedCode);

    // Filled after the methods, which add their classes to classesToImport.
    code = code.replace("[###import statements###]",
        CodeGenUtils.generateImportStatements(getClassesToImport()));
    code = code.replace("[###class name###]", getClassName());
    code = code.replace("[###package name###]", getPackageName());
    return code;
  }

  /**
   * For an anti join, emits code that outputs and counts every row of leftBlock where the template
   * advances past it. For a semi join only a comment is emitted, so those rows produce no output.
   */
  private List<String> advanceLeftBlockCode() {
    List<String> ret = new ArrayList<>();
    if (antiJoin) {
      ret.add("leftBlock.forEach(leftRow -> {");
      ret.add("  addProcessedData(leftRow);");
      ret.add("  stats.incOutputRowCount(1);");
      ret.add("});");
    } else {
      ret.add("// not anti join");
    }
    return ret;
  }

  /**
   * Each failing condition clears passUnEqual, with no break, so every condition runs even after
   * one fails. With condition 0 true and condition 1 false, passUnEqual ends false.
   */
  private List<String> generateEvaluateUnEqualCode() {
    List<String> ret = new ArrayList<>();

    if (procs != null && !procs.isEmpty()) {
      for (int i = 0; i < procs.size(); i++) {
        ret.add("if(!evaluateUnEqual" + i + "(leftRow, rightRow)) {");
        ret.add("  passUnEqual = false;");
        ret.add("}");
      }
    } else {
      ret.add("// no un-equal condition");
    }

    return ret;
  }

  /**
   * A semi join keeps the left row when every condition passed, and an anti join keeps it when any
   * failed; each kept row also increments the output row count.
   */
  private List<String> generateAddUnEqualResultCode() {
    List<String> ret = new ArrayList<>();
    ret.add(antiJoin ? "if(!passUnEqual) {" : "if(passUnEqual) {");
    ret.add("  addProcessedData(leftRow);");
    ret.add("  stats.incOutputRowCount(1);");
    ret.add("}");
    return ret;
  }

  /**
   * For an anti join, emits a flush of the rows still in leftBlock and then every row remaining in
   * leftIter, each counted as output. A semi join emits only a comment, since unmatched left rows
   * are not output.
   */
  private List<String> generateProcessUnmatchedCode() {
    List<String> ret = new ArrayList<>();
    if (antiJoin) {
      ret.add("leftBlock.forEach(leftRow -> {");
      ret.add("  addProcessedData(leftRow);");
      ret.add("  stats.incOutputRowCount(1);");
      ret.add("});");
      ret.add("while (leftIter.hasNext()) {");
      ret.add("  addProcessedData(leftIter.next());");
      ret.add("  stats.incOutputRowCount(1);");
      ret.add("}");
    } else {
      ret.add("// not anti join");
    }
    return ret;
  }

  /**
   * Builds one evaluateUnEqual method per condition: its init lines, params with left at index 0
   * and right at index 1, and a null result treated as false, so a null condition fails the row
   * pair.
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
