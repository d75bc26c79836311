/*
 * Supports local code generation for user-defined types by turning a scalar function's stored code
 * or metadata into a format pattern, then filling that pattern with argument expressions.
 * genPattern2 extracts the returned expression from the CODEGEN_CLASS property and rewrites
 * args[i] as positional placeholders. genPattern builds a similar pattern from class, method or
 * field properties. genCode makes a loader over the project's JAR folder the thread context
 * loader, then applies String.format to the pattern and parameters.
 */
package com.aliyun.odps.sqltask.localrun.operation.util;

import alsario.odps.pot.Expression;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.io.File;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalUDTUtil {

  public static Logger logger = ConsoleLogger.createLogger();

  public static String genCode(String pattern, String[] params, String project) {
    try {
      ClassLoader loader = LocalUDFUtil.getClassLoader(getLocalUrls(project));
      // The loader is set on the current thread, so it stays in effect after this call returns for
      // any later code on that thread that uses the context loader.
      Thread.currentThread().setContextClassLoader(loader);
      // Each placeholder in the pattern takes a params entry, in order or by its explicit index;
      // too few params raises an exception
      // and fails generation.
      return String.format(pattern, params);
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException("local udt genCode error, pattern :" + pattern);
    }
  }

  public static String genPattern2(Expression.ScalarFunction function) {
    Optional<Expression.ScalarFunction.Properties> prop =
        function
            .getPropertiesList()
            .stream()
            .filter(p -> p.getKey().equals("CODEGEN_CLASS"))
            .findFirst();
    if(prop.isPresent()){
      // take the expression after "return" (minus the last two characters) and turn args[i] into indexed placeholders
      String rawCode = prop.get().getValue();
      // Skips the six letters of "return"; if "return" is absent, indexOf gives -1 and the start
      // becomes 5.
      int pos1 = rawCode.indexOf("return") + 6 ;
      // Drops the last two characters; for example, "return foo(args[0]);}" gives " foo(args[0])".
      int pos2 = rawCode.length() - 2;
      String subStr = rawCode.substring(pos1, pos2);
      // For example, "foo(args[1], args[0])" becomes "foo(%2$s, %1$s)", so arguments are placed by
      // their index.
      Matcher m = Pattern.compile("args\\[(\\d+)\\]").matcher(subStr);
      StringBuffer sb = new StringBuffer();
      while (m.find()) {
        // Source indexes are zero-based but format indexes are one-based, hence the +1; the "\\$"
        // keeps appendReplacement from reading $s as a group reference.
        m.appendReplacement(sb, "%" + (Integer.parseInt(m.group(1)) + 1) + "\\$s");
      }
      m.appendTail(sb);
      String newCode = sb.toString();
      return newCode;
    }
    // Returns null when there is no CODEGEN_CLASS property.
    return null;
  }

  @Deprecated
  public static String genPattern(Expression.ScalarFunction function) {
    Optional<Expression.ScalarFunction.Properties> prop =
            function
                    .getPropertiesList()
                    .stream()
                    .filter(p -> p.getKey().equals("PROPERTY_CODEGEN_PATTERN"))
                    .findFirst();

    if(prop.isPresent()){
      // An explicit pattern property takes precedence over the class, method and field properties.
      return prop.get().getValue();
    }

    Optional<Expression.ScalarFunction.Properties> classProp =
            function
                    .getPropertiesList()
                    .stream()
                    .filter(p -> p.getKey().equals("64656a756e2e786965646a40616c69626162612d696e632e636f6d"))
                    .findFirst();

    Optional<Expression.ScalarFunction.Properties> methodProp =
            function
                    .getPropertiesList()
                    .stream()
                    .filter(p -> p.getKey().equals("UDT_METHOD_NAME"))
                    .findFirst();

    Optional<Expression.ScalarFunction.Properties> filedProp =
            function
                    .getPropertiesList()
                    .stream()
                    .filter(p -> p.getKey().equals("UDT_FIELD_NAME"))
                    .findFirst();


    Optional<Expression.ScalarFunction.Properties> staticProp =
            function
                    .getPropertiesList()
                    .stream()
                    .filter(p -> p.getKey().equals("UDT_STATIC"))
                    .findFirst();

    // One "%s" per parameter keeps placeholders in the result for genCode to fill; for example,
    // two parameters give "%s,%s".
    String[] params = new String[function.getParametersCount()];

    for (int i = 0; i < params.length; i++) {
      params[i] = "%s";
    }

    if (methodProp.isPresent()) {
      String pattern ;
      // Only the exact string "true" counts as static; for example, class C, method m and two
      // parameters give "C.m(%s,%s)" when static, else "new C().m(%s,%s)".
      if(staticProp.isPresent() && staticProp.get().getValue().equals("true")){
        pattern = "%s.%s(%s)";
      }else{
        pattern = "new %s().%s(%s)";
      }
      // Requires the class property; Optional.get throws when it is absent.
      return String.format(pattern, classProp.get().getValue(), methodProp.get().getValue(), String.join(",", params));
    } else if (filedProp.isPresent()) {
      String pattern ;
      if(staticProp.isPresent() && staticProp.get().getValue().equals("true")){
        pattern = "%s.%s";
      }else{
        pattern = "new %s().%s";
      }
      return String.format(pattern, classProp.get().getValue(), filedProp.get().getValue());
    }

    // Returns null when neither a method nor a field property exists.
    return null;
  }

  private static List<URL> getLocalUrls(String project) throws Exception {
    // Looks in the "JAR" subfolder of the project's resource path; a missing folder gives an empty
    // list rather than an error.
    String jarDir = Paths.get(LocalRunConfigs.getResourcePath(project), "JAR").toString();
    File dir = new File(jarDir);
    List<URL> urls = new ArrayList<>();
    if(dir.exists() && dir.isDirectory()){
      for(File file : dir.listFiles()){
        // Only files whose paths end in ".jar" are added, and subfolders are not searched.
        if(file.getAbsolutePath().endsWith(".jar")){
          urls.add(file.toURI().toURL());
        }
      }
    }
    return urls;
  }

}
