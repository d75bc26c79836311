/*
 * Finds the classes in the given jars that have an ancestor whose name is in parentClasses,
 * loading each .class entry through a URLClassLoader over the jars plus their dependency jars.
 * getTopClassPaths returns "jar!/entry" locations, optionally limited to one class name, with
 * classes under com.aliyun.odps.examples moved to the end; getTopClassNames returns the dotted
 * names. Both build the loader, open, scan and close each jar in list order, then close the
 * loader. copyJarToFolder copies one jar into a folder.
 */
package com.aliyun.odps.studio.debugger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JavaDecompileUtil {

    /**
     * Joins a jar path and an entry name, as in "/tmp/a.jar!/com/x/Foo.class".
     */
    public static final String JAR_SEPARATOR = "!/";

    /**
     * classPath is compared with the dotted class name of each match; null keeps every match.
     */
    public static List<String> getTopClassPaths(
            List<String> jarPaths,
            List<String> dependencyJarPaths,
            Set<String> parentClasses,
            String classPath
    ) throws IOException {
        URLClassLoader classLoader = buildClassLoader(jarPaths, dependencyJarPaths);
        List<String> entranceClasses = new ArrayList<>();
        List<String> exampleClasses = new ArrayList<>();
        for (String jarLocalPath : jarPaths) {
            JarFile jarFile = new JarFile(jarLocalPath);
            Enumeration allEntries = jarFile.entries();
            while (allEntries.hasMoreElements()) {
                JarEntry entry = (JarEntry) allEntries.nextElement();
                String className = getClassName(classLoader, entry, parentClasses);
                if (className != null && (classPath == null || className.equals(classPath))) {
                    String classLocalPath = jarLocalPath + JAR_SEPARATOR + entry.getName();
                    // Matches whose name starts with the examples package prefix are held back and
                    // appended after all others.
                    if (className.startsWith("com.aliyun.odps.examples")) {
                        exampleClasses.add(classLocalPath);
                        continue;
                    }
                    entranceClasses.add(classLocalPath);
                }
            }
            jarFile.close();
        }
        classLoader.close();

        // example classes go after all other classes
        entranceClasses.addAll(exampleClasses);

        return entranceClasses;
    }

    /**
     * Same scan as getTopClassPaths but without a name filter or reordering, returning dotted
     * class names.
     */
    public static List<String> getTopClassNames(
            List<String> jarPaths,
            List<String> dependencyJarPaths,
            Set<String> parentClasses
    ) throws IOException {
        URLClassLoader classLoader = buildClassLoader(jarPaths, dependencyJarPaths);
        List<String> classNames = new ArrayList<>();
        for (String jarLocalPath : jarPaths) {
            JarFile jarFile = new JarFile(jarLocalPath);
            Enumeration allEntries = jarFile.entries();
            while (allEntries.hasMoreElements()) {
                JarEntry entry = (JarEntry) allEntries.nextElement();
                String className = getClassName(classLoader, entry, parentClasses);
                if (className != null) {
                    classNames.add(className);
                }
            }
            jarFile.close();
        }
        classLoader.close();

        return classNames;
    }

    /**
     * Creates the folder and its parents if missing and overwrites a file of the same name;
     * copyJarToFolder("/a/x.jar", "/tmp/out") returns "/tmp/out/x.jar".
     */
    public static String copyJarToFolder(String jarPath, String folder) throws IOException {
        new File(folder).mkdirs();
        Path targetPath = Paths.get(folder, Paths.get(jarPath).getFileName().toString());
        Files.copy(Paths.get(jarPath), targetPath, StandardCopyOption.REPLACE_EXISTING);
        return targetPath.toString();
    }

    /**
     * URLs hold the jars first and then the dependencies, so lookups among these URLs search the
     * jars first; the thread context class loader is the parent and is asked before them.
     */
    private static URLClassLoader buildClassLoader(List<String> jarPaths, List<String> dependencyJarPaths) throws IOException {
        int jarCount = jarPaths.size();
        // A null or empty dependency list adds no slots.
        if (!(dependencyJarPaths == null || dependencyJarPaths.isEmpty())) {
            jarCount += dependencyJarPaths.size();
        }


        URL[] allJarUrls = new URL[jarCount];
        for (int i = 0; i < jarPaths.size(); i++) {
            allJarUrls[i] = new File(jarPaths.get(i)).toURI().toURL();
        }

        if (dependencyJarPaths != null && !dependencyJarPaths.isEmpty()) {
            for (int j = 0; j < dependencyJarPaths.size(); j++) {
                String dependencyJarPath = dependencyJarPaths.get(j);
                allJarUrls[jarPaths.size() + j] = new File(dependencyJarPath).toURI().toURL();
            }
        }
        return new URLClassLoader(allJarUrls, Thread.currentThread().getContextClassLoader());
    }

    /**
     * Turns an entry such as com/x/Foo.class into com.x.Foo, loads it and walks up its
     * superclasses, returning the name at the first ancestor listed in parentClasses. The class
     * itself is not checked, and the result is null once a class has no superclass (Object,
     * interfaces) or the entry is not a .class file.
     */
    private static String getClassName(URLClassLoader classLoader, JarEntry entry, Set<String> parentClasses) {
        String entryName = entry.getName();
        if (entryName.endsWith(".class")) {
            try {
                String className = entryName.substring(0, entryName.length() - ".class".length()).replaceAll("/", ".");
                Class clazz = classLoader.loadClass(className);
                do {
                    if (clazz.getSuperclass() == null) {
                        return null;
                    }
                    clazz = clazz.getSuperclass();
                } while (!parentClasses.contains(clazz.getName()));

                return className;
            } catch (Throwable ex) {
                return null;
            }
        }

        return null;
    }

}
