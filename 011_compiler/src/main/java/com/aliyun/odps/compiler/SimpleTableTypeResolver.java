/*
 * Holds table type information in two sorted maps, from project name to table name to
 * TableTypeInfo. Every call lower-cases both names, so lookups ignore case. putIfAbsent adds
 * entries, resolve reads them and remove deletes them; initialize does nothing.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerContext;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Mocked Table type resolver. Used for analysis of SQL query without table/partition information.
 * Tables must be registered to this via putIfAbsent().
 */
public class SimpleTableTypeResolver implements TableTypeResolver {

  public SortedMap<String, SortedMap<String, TableTypeInfo>> tableTypes = new TreeMap<>();
  public String defaultProject;

  /**
   * @return null if no table exist
   */
  public TableTypeInfo resolve(String project, String name) {
    assert (project != null) : "SimpleTableResolver: project name to resolve should not be null";
    assert (name != null) : "SimpleTableResolver: table name to resolve should not be null";

    project = project.toLowerCase();
    name = name.toLowerCase();

    Map<String, TableTypeInfo> projectTables = tableTypes.get(project);
    if (projectTables == null) {
      return null;
    }

    return projectTables.get(name);
  }

  /**
   * Keeps an existing entry untouched and returns it; otherwise it creates the project's map if
   * needed, stores the new info and returns null. For example, putIfAbsent("P","T",x) followed by
   * putIfAbsent("p","t",y) returns x and keeps x.
   */
  public TableTypeInfo putIfAbsent(String project, String name, TableTypeInfo tableTypeInfo) {
    project = project.toLowerCase();
    name = name.toLowerCase();
    SortedMap<String, TableTypeInfo> projectTables = tableTypes.get(project);
    if (projectTables != null) {
      TableTypeInfo prev = projectTables.get(name);
      if (prev != null) {
        return prev;
      }
    } else {
      projectTables = new TreeMap<>();
      tableTypes.put(project, projectTables);
    }
    projectTables.put(name, tableTypeInfo);
    return null;
  }

  public TableTypeInfo remove(String project, String name) {
    project = project.toLowerCase();
    name = name.toLowerCase();

    Map<String, TableTypeInfo> projectTables = tableTypes.get(project);
    if (projectTables == null) {
      return null;
    }

    // The project's map stays in place even when this call empties it.
    return projectTables.remove(name);
  }

  @Override
  public void initialize(CompilerContext context) {
  }
}
