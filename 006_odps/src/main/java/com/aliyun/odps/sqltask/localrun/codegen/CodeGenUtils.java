/*
 * Shared helpers for the operation code generators: they join generated source lines into one
 * indented block, build import lines, map a generator's package and class to a .java path, and
 * write the rendered source to disk. Generators call getMultiLineCode and generateImportStatements
 * while filling their templates. saveCode calls back into generateCode and getGeneratedCodePath on
 * the same generator.
 */
package com.aliyun.odps.sqltask.localrun.codegen;

import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.IntStream;

public class CodeGenUtils {

  public static Logger logger = ConsoleLogger.createLogger();

  public static String DEFAULT_PACKAGE = "com.aliyun.odps.sqltask.localrun.generated";

  public static String getVariableName(String className) {
    char[] chs = className.toCharArray();
    // Expects a non-empty name. Only an ASCII capital in the first position is lowered, since
    // adding 32 maps 'A'..'Z' onto 'a'..'z': "DataRow" becomes "dataRow" and "dataRow" is
    // unchanged.
    if (chs[0] >= 'A' && chs[0] <= 'Z') {
      chs[0] += 32;
    }
    return new String(chs);
  }

  public static String getMultiLineCode(List<String> code) {
    return getMultiLineCode(code, 0);
  }

  public static String getMultiLineCode(List<String> code, int numIndents) {

    char[] spaces = new char[numIndents];
    IntStream.range(0, numIndents).forEach(index -> spaces[index] = ' ');

    String indent = new String(spaces);
    String lineSeparator = System.getProperty("line.separator");
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < code.size() ; i++) {
      // The first line gets no indent because it lands where the template placeholder already
      // sits. For example, ["a","b"] with 8 gives "a", a separator, eight spaces and "b", with no
      // trailing separator; an empty list gives "".
      if (i > 0) {
        builder.append(indent);
      }
      String line = code.get(i);
      builder.append(line);

      if (i !=  code.size() - 1) {
        builder.append(lineSeparator);
      }
    }

    return builder.toString();
  }

  public static void saveCode(ICodeGenerator codeGen) {

    String code = codeGen.generateCode();
    File codeFile = new File(codeGen.getGeneratedCodePath());
    // Missing parent directories are created before the file is opened.
    if (!codeFile.getParentFile().exists()) {
      codeFile.getParentFile().mkdirs();
    }

    try (FileWriter writer = new FileWriter(codeFile)) {
      writer.write(code);
    } catch (IOException e) {
      logger.logError("Failed to save generated code. ");
      e.printStackTrace();
    }

  }

  public static String getGeneratedCodePath(String basePath, ICodeGenerator codeGen) {
    String separator = System.getProperty("file.separator");
    String packagePath = codeGen.getPackageName().replace(".", separator);
    // Dots in the package become path separators. On a Unix-like system, base "gen" and class
    // "Filter1" give gen/com/aliyun/odps/sqltask/localrun/generated/Filter1.java.
    return Paths.get(basePath, packagePath, codeGen.getClassName() + ".java").toString();
  }

  public static String generateImportStatements(Collection<String> classesToImport) {
    List<String> stmts = new ArrayList<>();
    // Lines follow the collection's iteration order, which for the generators' HashSets is
    // unspecified.
    classesToImport.forEach(clzName -> {
      stmts.add("import " + clzName + ";");
    });
    return getMultiLineCode(stmts);
  }


}
