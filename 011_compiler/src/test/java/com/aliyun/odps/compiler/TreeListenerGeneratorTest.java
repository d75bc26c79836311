/*
 * Checks that the tree listener generator still produces the committed TreeWalker and TreeListener
 * sources. A copy of the generator's class file is loaded from a temporary target/classes
 * directory and its main is run with no arguments. Each generated file is then compared with its
 * committed counterpart, after code() has reduced both to their bare code.
 */
package com.aliyun.odps.compiler;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TreeListenerGeneratorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void regeneratesTheCommittedWalkerAndListener() throws Exception {
    // The generator writes beside the directory it was loaded from: load a copy of it from
    // <tmp>/target/classes so that it writes under <tmp>/src/main/java, not into the sources.
    Path classes = tmp.getRoot().toPath().resolve("target/classes");
    Path pkg = classes.resolve("com/aliyun/odps/compiler");
    Files.createDirectories(pkg);
    Path out = tmp.getRoot().toPath().resolve("src/main/java/com/aliyun/odps/compiler");
    Files.createDirectories(out);
    String name = TreeListenerGenerator.class.getName();
    try (InputStream in = TreeListenerGenerator.class.getResourceAsStream("TreeListenerGenerator.class")) {
      Files.copy(in, pkg.resolve("TreeListenerGenerator.class"));
    }
    ClassLoader parent = getClass().getClassLoader();
    try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()}, parent) {
      @Override
      protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
        // Only the generator is looked up in the copy before the parent is asked. Asking the
        // parent first would return the class already loaded from the build output, which would
        // then write into the real sources.
        if (n.equals(name)) {
          synchronized (getClassLoadingLock(n)) {
            Class<?> c = findLoadedClass(n);
            // Checking for an earlier definition under the lock returns the same class on a
            // repeated request, since defining a name twice in one loader throws LinkageError.
            return c != null ? c : findClass(n);
          }
        }
        return super.loadClass(n, resolve);
      }
    }) {
      // The cast makes the empty array the single String[] argument of main instead of the spread
      // varargs list.
      loader.loadClass(name).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
    }

    Path src = Paths.get("src/main/java/com/aliyun/odps/compiler");
    for (String file : new String[] {"TreeWalker.java", "TreeListener.java"}) {
      assertEquals(file, code(src.resolve(file)), code(out.resolve(file)));
    }
  }

  /** The code of a source file without its comments, layout, qualifiers and parameter names. */
  private static String code(Path file) throws Exception {
    // For example, "visit(Foo<T> node) {" becomes "visit(Foo<T>){", so differing parameter names,
    // comments or line breaks alone do not fail the comparison.
    return new String(Files.readAllBytes(file), "UTF-8")
        .replaceAll("(?s)/\\*.*?\\*/|//[^\n]*|@Override|com\\.aliyun\\.odps\\.compiler\\.", "")
        .replace("<P>(listener)", "<>(listener)")
        .replaceAll("\\b([\\w.]+(<\\w+>)?)\\s+\\w+\\s*([,)])", "$1$3")
        .replaceAll("\\s+", "");
  }
}
