/*
 * Builds an in-memory catalog from DDL files. The constructor reads the ddl_local flag, picks a
 * resource base directory, creates the default project and then passes itself to
 * DdlDefinitionCollector to read the files. addTable, addFunction and addResource file an entity
 * under its project, creating the project on first reference. Caches are not read from DDL but
 * delegated to CacheClient.MOCK().
 */
package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.compiler.meta.Cache;
import com.aliyun.odps.compiler.meta.Caches;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Projects;
import com.aliyun.odps.meta.client.CacheClient;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;

public class DdlOdps implements Odps {
  String defaultProject;
  DdlProjects projects;
  boolean ddlLocal = false;

  public DdlOdps(String defaultProject, String[] ddlFiles, String resourceBaseDir,
      Properties props) {
    assert (ddlFiles != null && ddlFiles.length > 0);

    // ddlLocal must be set before any project exists, because each DdlResources constructor reads
    // it to choose how to scan resource files.
    if (props.getProperty("ddl_local") != null)
      ddlLocal = props.getProperty("ddl_local").equals("true");

    // Without an explicit base directory, resources are looked up beside the first DDL file:
    // "ddl/p.ddl" gives "ddl", while a bare "p.ddl" has no parent and falls back to ".".
    if (resourceBaseDir == null) {
      resourceBaseDir = new File(ddlFiles[0]).getParent();
      if (resourceBaseDir == null) {
        resourceBaseDir = ".";
      }
    }

    if (defaultProject == null) {
      defaultProject = "default";
    }

    this.defaultProject = defaultProject;
    projects = new DdlProjects(this, resourceBaseDir);

    // The default project exists even if no DDL statement mentions it, and its resources directory
    // is scanned at this point.
    projects.create(defaultProject);

    DdlDefinitionCollector collector = new DdlDefinitionCollector();
    collector.collect(this, ddlFiles, props);
  }

  @Override
  public String getDefaultProject() {
    return defaultProject;
  }

  @Override
  public void setDefaultProject(String project) {
    defaultProject = project;
  }

  void addTable(DdlTable table) {
    getOrCreateProject(table.getProject()).getTables().create(table);
  }

  void addFunction(DdlFunction function) {
    getOrCreateProject(function.getProject()).getFunctions().create(function);
  }

  void addResource(DdlResource resource) {
    getOrCreateProject(resource.getProject()).getResources().create(resource);
  }

  Project getOrCreateProject(String name) {
    Project project = projects.get(name);

    if (project == null) {
      project = projects.create(name);
    }

    return project;
  }

  @Override
  public Projects getProjects() {
    return projects;
  }

  @Override
  public Caches getCaches() {
    // Returns a fresh adapter on each call; lookup, existence and deletion go to
    // CacheClient.MOCK(), while create and iteration throw UnsupportedOperationException.
    return new Caches() {
      @Override
      public Cache get(String name) {
        return CacheClient.MOCK().getCache(name);
      }

      public boolean exists(String name) {
        return CacheClient.MOCK().getCache(name) != null;
      }

      @Override
      public void create(Cache entity) {
        throw new UnsupportedOperationException();
      }

      @Override
      public void delete(String name) {
        CacheClient.MOCK().removeCache(name);
      }

      public Iterator<Cache> iterator() {
        throw new UnsupportedOperationException();
      }
    };
  }

  @Override
  public void close() {
  }

}
