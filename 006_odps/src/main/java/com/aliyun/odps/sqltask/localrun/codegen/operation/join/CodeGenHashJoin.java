/*
 * Generates Java source for a hash join by loading a template chosen by join type and replacing
 * its [###...###] placeholders with code fragments built from the inherited join description.
 * generateCode drives the fragment builders, and CodeGenUtils indents each returned list of lines
 * to the placeholder's depth. If a side has equality columns, a hash table is built on it; if not,
 * every row of that side becomes a candidate. A non-equal expression adds a filter through a
 * generated evaluateUnEqual method, and building that method adds imports, so it must run before
 * the import placeholder is filled.
 */
package com.aliyun.odps.sqltask.localrun.codegen.operation.join;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenDriver;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenUtils;
import com.aliyun.odps.sqltask.localrun.codegen.ICodeGenerator;
import com.aliyun.odps.sqltask.localrun.operation.join.HashInnerJoin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CodeGenHashJoin extends HashInnerJoin implements ICodeGenerator {
  /**
   * Names to import in the generated class. The constructor seeds the set, and
   * generateNonEqualMethod extends it with the classes the non-equal expression needs; being a
   * set, repeated runs add no duplicate imports.
   */
  private Set<String> classesToImport = new HashSet<>();

  public CodeGenHashJoin(Map<String, Object> setting) {
    super(setting);

    // 初始化要导入的包名，这里导入了多个类（HashInnerJoin, HashLeftJoin、HashRightJoin、HashOuterJoin等）
    // 这些类是要集成到生成代码中的hash join算子
    classesToImport.add("alsario.odps.pot.Pot");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.join.HashInnerJoin");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.join.HashLeftJoin");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.join.HashRightJoin");
    classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.join.HashOuterJoin");
    classesToImport.add("java.util.*");
    classesToImport.add("com.aliyun.odps.sqltask.dependency.localrun.model.*");
    classesToImport.add("java.util.stream.IntStream");
    classesToImport.add("java.util.stream.Collectors");
  }

  @Override
  public String getPackageName() {
    return CodeGenUtils.DEFAULT_PACKAGE;
  }

  @Override
  public String getCodeTemplatePath() {
    // 返回对应Join类型的代码生成模板文件的路径（绝对路径）
    // 根据 join 类型选择不同的代码模板文件
    switch (joinItem.getJoinType()) {
      // Each join type maps to its own template.
      case InnerJoin:
        return CodeGenDriver.templatePath("/code-templates/join/CodeGenHashInnerJoin.tpl");
      case LeftJoin:
        return CodeGenDriver.templatePath("/code-templates/join/CodeGenHashLeftJoin.tpl");
      case RightJoin:
        return CodeGenDriver.templatePath("/code-templates/join/CodeGenHashRightJoin.tpl");
      // createHashJoinOperation in this package builds this class only for inner, left and right
      // joins, so this case is not reached through that factory.
      case FullOuterJoin:
        return CodeGenDriver.templatePath("/code-templates/join/CodeGenHashOuterJoin.tpl");
      default:
        logger.logError("Unknown join type for CodeGenMergeJoin: " + joinItem.getJoinType());
        return null;
    }
  }

  @Override
  public String getClassName() {
    return hashJoin.getId();
  }

  @Override
  public String getGeneratedCodePath() {
    // The instance id selects the per-run configuration holding the base directory, and
    // CodeGenUtils derives this generator's own file path under it.
    String instanceId = (String) settings.get("instance.id");
    // 调用 LocalRunConfigs 来读取存储代码生成路径的配置
    String codeBasePath = new LocalRunConfigs(instanceId).getCodeGenPath();

    return CodeGenUtils.getGeneratedCodePath(codeBasePath, this);
  }

  @Override
  public Set<String> getClassesToImport() {
    return classesToImport;
  }

  @Override
  public String generateCode() {
    String code = null; // 从 getCodeTemplatePath 中读取代码框架
    try {
      // The whole template is read as one string; each later step is a literal String.replace,
      // which substitutes every occurrence, so placeholders must appear in the template exactly as
      // written here.
      code = new String(Files.readAllBytes(Paths.get(getCodeTemplatePath())));
    } catch (IOException e) {
      e.printStackTrace();
    }

    // 将这些生成的代码片段插入到模板代码的相应位置
    code = code.replace("[###join code###]", generateJoinCode());

    // Widths 4, 6 and 2 match each placeholder's nesting in the template so the generated source
    // lines up; the boolean picks which side's rows the table or candidate list comes from.
    String generatedCode = CodeGenUtils.getMultiLineCode(generateHashTableCode(true), 4); // 4是缩进
    code = code.replace("[###generate left hash table###]", generatedCode);

    generatedCode = CodeGenUtils.getMultiLineCode(generateHashTableCode(false), 4);
    code = code.replace("[###generate right hash table###]", generatedCode);

    generatedCode = CodeGenUtils.getMultiLineCode(generateGetCandidateCode(true), 6); // 6是缩进
    code = code.replace("[###get left candidate###]", generatedCode);

    generatedCode = CodeGenUtils.getMultiLineCode(generateGetCandidateCode(false), 6);
    code = code.replace("[###get right candidate###]", generatedCode);

    generatedCode = CodeGenUtils.getMultiLineCode(generateNonEqualCode(true), 6);
    code = code.replace("[###get non-equal left rows###]", generatedCode);

    generatedCode = CodeGenUtils.getMultiLineCode(generateNonEqualCode(false), 6);
    code = code.replace("[###get non-equal right rows###]", generatedCode);

    // This must come before the import placeholder is filled below, because generating the method
    // adds the expression's classes to classesToImport.
    generatedCode = CodeGenUtils.getMultiLineCode(generateNonEqualMethod(), 2);
    code = code.replace("[###evaluate non-equal methods###]", generatedCode);

    code = code.replace("[###import statements###]", CodeGenUtils.generateImportStatements(getClassesToImport()));
    code = code.replace("[###class name###]", getClassName());
    code = code.replace("[###package name###]", getPackageName());
    return code;
  }

  /**
   * Picks the driver call by which input is the big one: if the big side's id equals the parent id
   * of the left-most parent (for example both "p1"), the template calls bigJoinSmall, otherwise
   * smallJoinBig; both take leftData then rightData.
   */
  private String generateJoinCode() {
    String leftPid = hashJoin.getLeftMostParent().getParentId();
    if (hashJoin.getTheBigOne().equals(leftPid)) {
      return "bigJoinSmall(leftData, rightData);";
    } else {
      return "smallJoinBig(leftData, rightData);";
    }
  }

  /**
   * For left=true, leftRows is indexed by equalsLeftCols; with no equality columns only a comment
   * is emitted, since candidates then come straight from the row list.
   */
  private List<String> generateHashTableCode(boolean left) {
    List<String> ret = new ArrayList<>();
    List<ColumnMeta> equalCols = left ? equalsLeftCols : equalsRightCols; // left如果是true取equalsLeftCols,右边同理
    if (equalCols == null || equalCols.isEmpty()) {
      ret.add("// no need to create hash table");
    } else {
      if (left) {
        ret.add("HashMap<Integer, List<DataRow>> hashTable = buildHashTable(leftRows, equalsLeftCols);");
      } else {
        ret.add("HashMap<Integer, List<DataRow>> hashTable = buildHashTable(rightRows, equalsRightCols);");
      }
    }
    return ret;
  }

  /**
   * With left=true the probe is rightRow, hashed on equalsRightCols and looked up in the table
   * built from leftRows on equalsLeftCols, so the two column lists must hash in matching order.
   * Without equality columns the whole row list of that side is the candidate set, giving a
   * nested-loop join.
   */
  private List<String> generateGetCandidateCode(boolean left) {
    List<String> ret = new ArrayList<>();
    List<ColumnMeta> equalCols = left ? equalsLeftCols : equalsRightCols;
    if (equalCols == null || equalCols.isEmpty()) {
      ret.add("List<DataRow> candidates = " + (left ? "leftRows;" : "rightRows;"));
    } else {
      if (left) {
        ret.add("int hashCode = rightRow.hashCode(equalsRightCols);");
      } else {
        ret.add("int hashCode = leftRow.hashCode(equalsLeftCols);");
      }
      ret.add("List<DataRow> candidates = hashTable.get(hashCode);");
    }
    return ret;
  }

  /**
   * The lambda parameter is named after the side being filtered (leftRow when left=true), while
   * the other name is the probe row declared in the template, so evaluateUnEqual always receives
   * left then right. Without a non-equal expression the equal-key list is reused as is.
   */
  private List<String> generateNonEqualCode(boolean left) {
    List<String> ret = new ArrayList<>();
    if (!joinItem.hasNonEqualExpr()) {
      ret.add("List<DataRow> nonEqualRows = equalRows;");
    } else {
      ret.add("List<DataRow> nonEqualRows = equalRows.stream()"
          + ".filter(" + (left ? "leftRow" : "rightRow") + " -> evaluateUnEqual(leftRow, rightRow))"
          + ".collect(Collectors.toList());");
    }
    return ret;
  }

  /**
   * The processor's init lines come first, params holds the left row at index 0 and the right at
   * index 1, and a null result counts as false, so a pair whose condition is null is not joined.
   */
  private List<String> generateNonEqualMethod() {
    List<String> ret = new ArrayList<>();
    if (joinItem.hasNonEqualExpr()) {
      classesToImport.addAll(proc.getImportedClasses());
      ret.add("public boolean evaluateUnEqual(DataRow leftRow, DataRow rightRow) {");
      proc.getInitCode().forEach(line -> ret.add("  " + line));
      ret.add("  DataRow[] params = new DataRow[]{leftRow, rightRow};");
      ret.add("  Boolean result = (Boolean)" + proc.getExpressionCode() + ";");
      ret.add("  return result == null ? false : result.booleanValue();");
      ret.add("}");
    } else {
      ret.add("// no non-equal method");
    }

    return ret;
  }
}
