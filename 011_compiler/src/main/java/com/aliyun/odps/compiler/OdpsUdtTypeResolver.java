/*
 * initialize builds a class loader over the JAR resources listed in a session setting, with this
 * class's own loader as its parent. resolve joins the package and class names, loads the class
 * without initializing it, retries it as a nested class, and passes the found class to the Java
 * language extension for its static-context type. close releases the loader, so the order of calls
 * is initialize, then resolve, then close.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Resolves a Java class named in a script (a user-defined type) to its static context: the
 * classes of the compiler's class path, and those of the JAR resources named by the
 * odps.sql.session.resources setting. Names that load no class give null.
 */
public class OdpsUdtTypeResolver implements UdtTypeResolver {
  private CompilerContext context;
  private URLClassLoader classLoader;

  @Override
  public void initialize(CompilerContext context) {
    this.context = context;
    List<URL> jars = new ArrayList<>();
    String prop = context.getProperties().getProperty("odps.sql.session.resources");
    // A missing or empty setting leaves a loader that sees only its parent's classes.
    if (prop != null && !prop.isEmpty()) {
      for (ResourceReferenceFromStringLiteral ref :
          MetaInfoGen.getResourceReferenceFromStringLiterals(context.getDefaultProject(),
              Collections.singletonList(new StringLiteral(prop)),
              BadResourceFormatException.builder())) {
        Resource res = context.getResourceResolver().resolve(ref.getProject(), ref.getName());
        // References that do not resolve, resources that are not JARs, and resources with no local
        // copy are all skipped without a message.
        if (res != null && res.getType() == Resource.Type.JAR && res.getLocalPath() != null) {
          try {
            jars.add(new File(res.getLocalPath()).toURI().toURL());
          } catch (MalformedURLException e) {
            // A local path that cannot be made into a URL stops initialization, with the path as
            // the message.
            throw new IllegalArgumentException(res.getLocalPath(), e);
          }
        }
      }
    }
    classLoader = new URLClassLoader(jars.toArray(new URL[0]), getClass().getClassLoader());
  }

  @Override
  public Type resolve(String packageName, String className) {
    String name = packageName == null || packageName.isEmpty() ? className
                                                               : packageName + "." + className;
    Class<?> clazz = load(name);
    // Package a.b with class Outer.Inner first tries a.b.Outer.Inner and then a.b.Outer$Inner.
    // Only the last dot is replaced, and a name with no dot, or with only a leading dot, gets no
    // retry.
    if (clazz == null && name.lastIndexOf('.') > 0) {
      // a nested class, written with a dot before its simple name
      int dot = name.lastIndexOf('.');
      clazz = load(name.substring(0, dot) + "$" + name.substring(dot + 1));
    }
    return clazz == null ? null : context.getTypeConversion()
        .getLanguageExtension(TypeConversion.Language.JAVA).getStaticContext(clazz);
  }

  private Class<?> load(String name) {
    try {
      // Passing false means the static initializers of the loaded class do not run here.
      return Class.forName(name, false, classLoader);
    } catch (ClassNotFoundException | LinkageError e) {
      return null;
    }
  }

  @Override
  public void close() throws IOException {
    // Null when initialize never ran.
    if (classLoader != null) {
      classLoader.close();
    }
  }
}
