/*
 * Runs user scalar functions for local runs and builds Java source snippets that declare the
 * inputs udf needs. getParamTypes, getFiles and getMainClass each return statements declaring a
 * Class array, a path list or a class name drawn from the plan's function description. udf loads
 * the class through getClassLoader, keeps one set-up instance per class, and calls evaluate
 * reflectively. getClassLoader also serves LocalUDAFUtil, and its loader, URL and instance caches
 * are static maps with no locking.
 */
package com.aliyun.odps.sqltask.localrun.operation.util;

import alsario.odps.pot.Expression;

import com.aliyun.odps.sqltask.localrun.udf.LocalRunExecutionContext;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.udf.UDF;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class LocalUDFUtil {
    public static String userProjectPath = null;

    public static Logger logger = ConsoleLogger.createLogger();

    public static Map<Class, UDF> instances = new HashMap();

    private static Set<String> extUrls = new HashSet<>();

    /**
     * Keyed by the URL list's toString, so the same URLs in a different order build a second
     * loader. Loaders are never removed from this map.
     */
    private static Map<String, ClassLoader> loaders = new HashMap<>();

    /**
     * If the context loader is not a URLClassLoader, addURL on its superclass is called
     * reflectively. Each path is added at most once across calls, tracked by URL path. Otherwise a
     * URLClassLoader is built once per distinct URL list and reused on later calls.
     */
    public static ClassLoader getClassLoader(List<URL> urls) throws Exception {
        ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
        // the JDK's application loader (a URLClassLoader up to Java 8) has no addURL since Java 9
        if (!(currentLoader instanceof URLClassLoader) && currentLoader != ClassLoader.getSystemClassLoader()) {
            // Only the immediate superclass is searched, so a context loader whose direct parent
            // class declares no addURL makes getDeclaredMethod throw NoSuchMethodException.
            Class clz = currentLoader.getClass().getSuperclass();
            Method method = clz.getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
            if (urls.size() > 0) {
                for (URL url:urls) {
                    if (!extUrls.contains(url.getPath())) {
                        method.invoke(currentLoader, url);
                        extUrls.add(url.getPath());
                    }
                }
            }
        } else {
            // Each new URLClassLoader has the system class loader as its parent. For example,
            // loading [a.jar] and then [a.jar, b.jar] builds two loaders, and a class from a.jar
            // then exists as two distinct Class objects, each with its own cached instance.
            String key = urls.toString();
            currentLoader = loaders.get(key);
            if (currentLoader == null) {
                currentLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]));
                loaders.put(key, currentLoader);
            }
        }

        // In the addURL branch the context loader itself is returned, so classes from every call
        // share one loader.
        return currentLoader;
    }
    /**
     * Invokes evaluate, looked up by exact parameter types, on one cached instance per class, and
     * returns its result. Any failure is logged and returns null.
     */
    public static Object udf(Object[] params,Class[] types, List<String> files, String main, String project) {

        try {
            List<URL> urls = new ArrayList<>();
            for (String filePath : files) {
                urls.add(new java.io.File(filePath).toURI().toURL());
            }
            Class clz = getClassLoader(urls).loadClass(main);
            UDF instance = instances.get(clz);
            if (instance == null) {
                instance = (UDF)clz.newInstance();
                instances.put(clz,instance);
                instance.setup(new LocalRunExecutionContext(project));
            }

            // getDeclaredMethod sees only methods declared on clz itself, so an evaluate method
            // that is only inherited is not found. The types must match the declared parameters
            // exactly, primitive versus boxed included.
            Method method =  clz.getDeclaredMethod("evaluate", types);
            return method.invoke(instance, params);

        } catch (Exception e) {
            logger.logError("LocalUDFUtil udf invoke error! main class :" + main);
            return null;
        }
    }

    /**
     * For name t and two parameters, this emits "Class[] t = new Class[2];" followed by t[0]= and
     * t[1]= assignments. Each is set to the class literal of the Java type that
     * LocalRunUtils.getJavaType picks for that parameter's type info.
     */
    public static String getParamTypes(List<Expression.ScalarExpression> parameters,
                                                String name) {
        StringBuffer code = new StringBuffer(String.format("Class[] %s = new Class[%s];", name, parameters.size()));

        for (int i = 0; i < parameters.size(); ++i) {
            String javaType = LocalRunUtils.getJavaType(parameters.get(i).getTypeInfo());
            String clz = javaType + ".class";
            code.append(String.format("%s[%s]=%s;", name, i, clz));

        }

        return code.toString();
    }

    /**
     * Paths are escaped so that backslashes and quotes survive as Java string literals; for
     * example, C:\lib\a.jar appears as C:\\lib\\a.jar in the emitted source. When the property is
     * missing, the error is logged and an empty list is still declared.
     */
    public static String getFiles(Expression.ScalarFunction function, String name) {
        StringBuffer code = new StringBuffer(String.format("List<String> %s = new ArrayList();", name));

        Optional<Expression.ScalarFunction.Properties> prop = function.getPropertiesList().stream()
                .filter(p-> p.getKey().equals("796f6e6766656e672e6368616940616c69626162612d696e632e636f6d"))
                .findFirst();
        if (prop.isPresent()) {
            String[] paths = prop.get().getValue().split(System.getProperty("path.separator"));
            for (String path:paths) {
                code.append(String.format("%s.add(\"%s\");", name, toJavaStringContent(path)));
            }
        } else {
            logger.logError("UDF get Files error, function name:" + function.getFunction().getName());
        }

        return code.toString();
    }

    /**
     * Escapes backslash and double quote, and writes other characters below 0x20, plus DEL, as
     * three-digit octal escapes, so a tab becomes \011. The result is meant to sit between quotes
     * in generated Java source.
     */
    private static String toJavaStringContent(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c < 0x20 || c == 0x7f) {
                sb.append(String.format("\\%03o", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String getMainClass(Expression.ScalarFunction function, String name) {
        StringBuffer code = new StringBuffer();
        Expression.ScalarFunction.Properties prop =
                function.getPropertiesList().stream().filter(p->p.getKey().equals("64656a756e2e786965646a40616c69626162612d696e632e636f6d"))
                .findFirst().orElse(null);
        if (prop != null) {
            // When the property is absent this logs and returns an empty string, so the generated
            // code declares no variable under name.
            code.append(String.format("String %s = \"%s\";", name, toJavaStringContent(prop.getValue())));
        } else {
            logger.logError("UDF get MainClass error, function name:" + function.getFunction().getName());
        }

        return code.toString();
    }

}
