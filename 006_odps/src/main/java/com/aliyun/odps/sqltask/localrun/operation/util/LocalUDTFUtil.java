/*
 * Runs a user table function locally and produces source-code fragments that feed it. udtf builds
 * a class loader from the given file paths and loads the main class. It reuses one instance per
 * loaded Class from the shared instances map, so setup runs only when that Class is first used.
 * Each call gives the instance a fresh collector and returns the collected rows as lists. getFiles
 * and getMainClass read function properties and return Java statements that declare the files and
 * main variables, which generated code later passes into udtf.
 */
package com.aliyun.odps.sqltask.localrun.operation.util;

import alsario.odps.pot.Expression;

import com.aliyun.odps.sqltask.localrun.udf.LocalRunExecutionContext;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.udf.UDTF;
import com.aliyun.odps.udf.local.datasource.UDTFStdoutCollector;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class LocalUDTFUtil {

  public static Logger logger = ConsoleLogger.createLogger();
  /**
   * Keyed by the Class object rather than the class name, so an instance is reused only when the
   * loader returns the same Class.
   */
  public static Map<Class, UDTF> instances = new HashMap<>();


  public static List<List<Object>> udtf(Object[] params, List<String> files, String main, String project) {
    try {
      List<URL> urls = new ArrayList<>();
      for (String filePath : files) {
        urls.add(new File(filePath).toURI().toURL());
      }
      ClassLoader loader = LocalUDFUtil.getClassLoader(urls);
      Class clz = loader.loadClass(main);
      UDTF instance = instances.get(clz);
      if (instance == null) {
        instance = (UDTF)clz.newInstance();
        instances.put(clz, instance);
        // Setup runs only when the instance is first created, with the project as its execution
        // context.
        instance.setup(new LocalRunExecutionContext(project));
      }
      // A new buffer per call keeps rows from earlier calls out of this result; process writes the
      // rows it forwards into it through the collector.
      List<Object[]> buffer = new ArrayList<>();
      UDTFStdoutCollector collector = new UDTFStdoutCollector(buffer);
      instance.setCollector(collector);
      instance.process(params);
      // Each collected Object[] becomes a list; for example, two forwarded rows {a,1} and {b,2}
      // yield [[a,1],[b,2]].
      return buffer.stream().map(arr -> Arrays.asList(arr)).collect(Collectors.toList());
    } catch (Exception e) {
      e.printStackTrace();
      logger.logError("LocalUDFUtil udtf invoke error! main class :" + main);
      throw new RuntimeException(e);
    }
  }

  public static String getFiles(Expression.TableValuedFunction function, String name){
    // The declaration of the list variable comes first, so the variable exists even when the
    // property is missing and nothing is added to it.
    StringBuffer code = new StringBuffer(String.format("List<String> %s = new ArrayList();" + System.getProperty("line.separator"), name));
    Optional<Expression.TableValuedFunction.Properties> prop =
        function
            .getPropertiesList()
            .stream()
            .filter(p -> p.getKey().equals("796f6e6766656e672e6368616940616c69626162612d696e632e636f6d"))
            .findFirst();
    if(prop.isPresent()){
      // The property value holds several paths joined by the platform path separator; for example,
      // "a.jar:b.jar" on Unix produces two add statements.
      String[] paths = prop.get().getValue().split(System.getProperty("path.separator"));
      for(String path : paths){
        // escape backslashes so the path survives inside the generated string literal
        if(System.getProperty("file.separator").equals("\\")){
          path = path.replace("\\","\\\\");
        }
        code.append(String.format("%s.add(\"%s\");", name, path));
      }
    }else{
      // When the property is missing, only the empty list declaration is returned.
      logger.logError("UDF get Files error, function name:" + function.getFunction().getName());
    }
    return code.toString();
  }

  public static String getMainClass(Expression.TableValuedFunction function, String name){
    StringBuffer code = new StringBuffer();
    Optional<Expression.TableValuedFunction.Properties> prop =
        function
            .getPropertiesList()
            .stream()
            .filter(p -> p.getKey().equals("64656a756e2e786965646a40616c69626162612d696e632e636f6d"))
            .findFirst();
    if(prop.isPresent()){
      // Emits a single statement such as String main = "com.x.MyUdtf";.
      code.append(String.format("String %s = \"%s\";",name, prop.get().getValue()
      ));
    }else{
      // When the property is missing, an empty string is returned, so no main variable is
      // declared.
      logger.logError("UDF get MainClass error, function name:" + function.getFunction().getName());
    }
    return code.toString();
  }
}
