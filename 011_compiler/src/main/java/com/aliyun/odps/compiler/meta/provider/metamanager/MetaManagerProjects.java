/*
 * Caches wrapped projects by lower-cased name in insertion order, creating each one on its first
 * get from the underlying instance's projects. Iteration covers only projects already fetched.
 * create(String) builds a new wrapper without caching it, while create(Project) and delete throw
 * UnsupportedOperationException.
 */
package com.aliyun.odps.compiler.meta.provider.metamanager;

import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Projects;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MetaManagerProjects implements Projects {

  final MetaManagerOdps odps;
  final Map<String, Project> projects = new LinkedHashMap<String, Project>();

  MetaManagerProjects(MetaManagerOdps odps) {
    assert odps != null;
    this.odps = odps;
  }

  @Override
  public Project get(String name) {
    // Lower-casing makes "Foo" and "foo" share one cache entry and one wrapper.
    name = name.toLowerCase();
    Project project = projects.get(name);
    if (project == null) {
      project = new MetaManagerProject(odps,
              odps.odps.getProjects().get(name));
      projects.put(name, project);
    }
    return project;
  }

  public boolean exists(String name) {
    // Returns true for any name without doing a lookup.
    return true;
  }

  @Override
  public void create(Project project) {
    throw new UnsupportedOperationException();
  }

  public void delete(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Iterator<Project> iterator() {
    return projects.values().iterator();
  }

  @Override
  public Project create(String name) {
    // Unlike get, this neither lower-cases the name nor stores the result in the cache.
    return new MetaManagerProject(odps,
            odps.odps.getProjects().get(name));
  }

}
