/*
 * Turns a metadata function's JAR resources into Java UDF objects for the compiler. initialize
 * must run first, because it sets the logger and builds the ordered loader list: Hive when the
 * context is Hive compatible, Flink when odps.sql.enable.flink.udf is true, and ODPS always last.
 * loadFunctions puts the jars on one shared class loader and loads the named class. It then asks
 * each loader in turn and keeps the first non-null result. The class loader is created on the
 * first load, kept across calls so jar URLs accumulate, and released by close.
 */
package com.aliyun.odps.compiler.function.udf.odps.java;

import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.UdfNoOverloadsException;
import com.aliyun.odps.compiler.function.UdfResolveException;
import com.aliyun.odps.compiler.function.udf.JavaUdfFunction;
import com.aliyun.odps.compiler.function.udf.OdpsUdfProvider;
import com.aliyun.odps.compiler.function.udf.flink.java.FlinkJavaUdfLoader;
import com.aliyun.odps.compiler.function.udf.hive.java.HiveJavaUdfLoader;
import com.aliyun.odps.compiler.log.FunctionResolveDiag;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Resource;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * JavaUdfProvider 的 ODPS 扩展, 依次尝试 Hive、Flink 和 ODPS UDF 加载.
 */
public class OdpsJavaUdfProvider implements OdpsUdfProvider {

    private Logger logger;
    private List<JavaUdfLoader> udfLoaders;
    /**
     * Created lazily by tryLoadClassFromJar and reused by every later call, though a retry may
     * swap it for a fresh one; it is still null if no function was ever loaded.
     */
    private UdfClassLoader classLoader;

    // 公开 URLClassLoader 的 addURL, 以便动态追加 jar 资源
    public static class UdfClassLoader extends URLClassLoader {

        public UdfClassLoader(ClassLoader parent) {
            super(new URL[0], parent);
        }

        @Override
        public void addURL(URL url) {
            super.addURL(url);
        }
    }

    @Override
    public void initialize(FunctionExecutionContext context) {
        logger = context.getLogger();
        udfLoaders = new ArrayList<>();
        if (context.isHiveCompatible()) {
            udfLoaders.add(new HiveJavaUdfLoader());
        }
        // Boolean.parseBoolean ignores case and yields false for a missing property, so Flink is
        // added only for values such as "true" or "TRUE".
        if (Boolean.parseBoolean(
            context.getProperties().getProperty("odps.sql.enable.flink.udf"))) {
            udfLoaders.add(new FlinkJavaUdfLoader());
        }
        // Added last so the Hive and Flink loaders get the first chance to claim the class.
        udfLoaders.add(new OdpsJavaUdfLoader());
        for (JavaUdfLoader loader : udfLoaders) {
            loader.initialize(context);
        }
    }

    /**
     * 以下是尝试将 metadata function 的资源转换为可用的 Java UDF, 按 loader 的顺序依次尝试,
     * 第一个成功加载的结果生效.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<? extends JavaUdfFunction> loadFunctions(Function metaFunction) {
        List<File> jarFiles = new ArrayList<>();
        for (Resource res : metaFunction.getResources()) {
            // 暂时只支持 jar 的类型的资源
            if (res.getType() != Resource.Type.JAR) {
                continue;
            }
            File resFile = new File(res.getLocalPath());
            jarFiles.add(resFile);
            logger.log(new FunctionResolveDiag("got jar resource: " + resFile.getPath()));
        }

        String name = metaFunction.getName();
        String classPath = metaFunction.getClassPath();

        Class<?> clazz = null;
        LoadedFunctions<?> functions;
        try {
            // The function's jars are added to the shared loader before lookup; a class still
            // missing after the single retry ends in the ClassNotFoundException branch, which
            // returns null instead of raising an error.
            clazz = tryLoadClassFromJar(classPath, jarFiles);
            // Keeps functions definitely assigned for the null check after the loop; it stays null
            // if no loader claims the class.
            functions = null;
        } catch (IOException ioe) {
            throw new UdfResolveException("function.udf.io.exception", name, ioe.getMessage());
        } catch (NoClassDefFoundError | UnsupportedClassVersionError | RuntimeException ex) {
            StringWriter sw = new StringWriter();
            try (PrintWriter pw = new PrintWriter(sw)) {
                ex.printStackTrace(pw);
            }
            logger.log(new FunctionResolveDiag("encounter runtime exception: " + sw));
            throw new UdfResolveException("function.udf.fail.class", classPath, name, ex.getMessage());
        } catch (ClassNotFoundException ignore) {
            // 不引起编译错误, 让后续的支持判断
            return null;
        }

        try {
            // The first non-null result wins; for example, with Hive enabled and the Hive loader
            // returning null, the Flink loader (if enabled) or the ODPS loader is asked next.
            for (JavaUdfLoader udfLoader : udfLoaders) {
                functions = udfLoader.loadFunctions(clazz, metaFunction);
                if (functions != null) {
                    break;
                }
            }
            if (functions == null) {
                throw new UdfResolveException("function.udf.invalid.class", classPath, name);
            }
        } catch (NoClassDefFoundError ndfe) {
            throw new UdfResolveException("function.udf.fail.class", classPath, name, ndfe.getMessage());
        }

        // A recognized class with no usable overloads raises an error carrying the loaders'
        // warnings rather than returning an empty list.
        if (functions.isEmpty()){
            throw new UdfNoOverloadsException(name, classPath, functions.getWarnings());
        }

        return (List<? extends JavaUdfFunction>) functions;
    }

    private Class<?> tryLoadClassFromJar(String classPath, List<File> jarFiles) throws IOException,
                                                                                       ClassNotFoundException {

        // lazy 创建 classLoader
        if (classLoader == null) {
            classLoader = new UdfClassLoader(OdpsJavaUdfProvider.class.getClassLoader());
        }

        // Jars are appended on every call, so the shared loader gathers the jars of every function
        // resolved so far.
        for (File jarFile : jarFiles) {
            URL url = jarFile.toURI().toURL();
            classLoader.addURL(url);
        }
        try {
            return classLoader.loadClass(classPath);
        } catch (ClassNotFoundException ex) {
            // 用持有相同 URL 的新 ClassLoader 重试一次
            logger.log(new FunctionResolveDiag(
                "class " + classPath + " not found in resources, retrying..."));
            // The replacement gets every URL collected so far, not just this function's jars, and
            // it replaces the shared field, so later calls use it too. A second
            // ClassNotFoundException propagates to loadFunctions.
            URL[] extras = classLoader.getURLs();
            classLoader = new UdfClassLoader(OdpsJavaUdfProvider.class.getClassLoader());
            for (URL extra : extras) {
                classLoader.addURL(extra);
            }
            return classLoader.loadClass(classPath);
        }
    }

    @Override
    public void close() throws IOException {
        // There is nothing to close if no function was ever loaded.
        if (classLoader != null) {
            classLoader.close();
        }
    }
}
