/*
 * Reads a function file once, at construction, into a class path and a list of resource names.
 * Each call to getResources then resolves those names against the owning project's resources
 * folder.
 */
package com.aliyun.odps.compiler.meta.provider.fs;

import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Resource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A function file of a project: its class (line class=) and resources (line resources=).
 */
public class FileSystemFunction extends FileSystemEntity implements Function {

  private final FileSystemProject owner;
  private String classPath;
  private final List<String> resourceNames = new ArrayList<>();

  FileSystemFunction(File file, String project, FileSystemProject owner) {
    super(file, project, file.getName());
    this.owner = owner;
    try {
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
        // Only the text before the first '=' is the key, so a value may itself contain '='; lines
        // without '=' are skipped.
        int eq = line.indexOf('=');
        if (eq < 0) {
          continue;
        }
        String key = line.substring(0, eq).trim();
        String value = line.substring(eq + 1).trim();
        if (key.equals("class")) {
          // A later class= line replaces an earlier one; with no such line the class path stays
          // null.
          classPath = value;
        } else if (key.equals("resources")) {
          // Names are split on commas, trimmed, and blanks dropped, so "a.jar, ,b.py" yields a.jar
          // and b.py; several resources= lines add up.
          for (String r : value.split(",")) {
            if (!r.trim().isEmpty()) {
              resourceNames.add(r.trim());
            }
          }
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public String getClassPath() {
    return classPath;
  }

  @Override
  public List<Resource> getResources() {
    List<Resource> resources = new ArrayList<>();
    for (String name : resourceNames) {
      Resource r = owner.getResources().get(name);
      if (r == null) {
        // Fails on the first name that has no file under the resources folder, instead of
        // returning a shorter list.
        throw new IllegalStateException("function " + getName() + " names missing resource " + name);
      }
      resources.add(r);
    }
    return resources;
  }

  @Override
  public List<String> getResourceNames() {
    return resourceNames;
  }
}
