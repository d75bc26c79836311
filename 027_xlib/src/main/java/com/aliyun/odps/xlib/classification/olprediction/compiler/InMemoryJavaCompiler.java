/*
 * Compiles source strings entirely in memory. Each source becomes a string-backed file object, and
 * a forwarding file manager redirects every class output into a CompiledCode registered with a
 * fresh DynamicClassLoader. The loader is returned once javac succeeds, and classes are defined
 * only later, when the caller loads them by name from it.
 */
package com.aliyun.odps.xlib.classification.olprediction.compiler;

import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Compiles Java sources held in strings with the JDK's compiler; the class files stay in memory,
 * in the returned class loader (a nested class gets its own entry).
 */
public class InMemoryJavaCompiler {

    public static DynamicClassLoader compile(String[] names, String[] codes) throws Exception {
        // Null when running on a JRE that has no compiler.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null) {
            throw new Exception("No Java compiler: run on a JDK.");
        }
        // Parented on this library's loader so the generated code can refer to library classes.
        final DynamicClassLoader cl = new DynamicClassLoader(InMemoryJavaCompiler.class.getClassLoader());
        List<JavaFileObject> units = new ArrayList<JavaFileObject>();
        for (int i = 0; i < names.length; i++) {
            final String code = codes[i];
            units.add(new SimpleJavaFileObject(URI.create("string:///" + names[i].replace('.', '/')
                    + JavaFileObject.Kind.SOURCE.extension), JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return code;
                }
            });
        }
        JavaFileManager fm = new ForwardingJavaFileManager<JavaFileManager>(
                javac.getStandardFileManager(null, null, null)) {
            @Override
            public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location, String className,
                    JavaFileObject.Kind kind, FileObject sibling) {
                // className is the binary name, so a nested class registers as Outer$Inner.
                CompiledCode c = new CompiledCode(className);
                cl.addCode(c);
                return c;
            }
        };
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        StringWriter out = new StringWriter();
        // On failure the message carries both the collected diagnostics and any other compiler
        // output.
        if (!javac.getTask(out, fm, diagnostics, null, null, units).call()) {
            throw new Exception("Compilation failed: " + diagnostics.getDiagnostics() + out);
        }
        return cl;
    }
}
