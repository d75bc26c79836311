/*
 * Maps the metadata API onto a root folder that holds one sub-folder per project. Every lookup
 * goes straight to the disk and nothing is cached; each Projects or Caches view is a new object
 * with no state of its own. Caches never exist here: get gives null, exists gives false and
 * iteration is empty.
 */
package com.aliyun.odps.compiler.meta.provider.fs;

import com.aliyun.odps.compiler.meta.Cache;
import com.aliyun.odps.compiler.meta.Caches;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Projects;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Metadata of projects kept in a folder:
 * <pre>
 *   &lt;root&gt;/&lt;project&gt;/tables/&lt;table&gt;/schema.ddl   the table's CREATE TABLE statement
 *   &lt;root&gt;/&lt;project&gt;/tables/&lt;table&gt;/k1=v1/k2=v2/  one folder per partition (its data files)
 *   &lt;root&gt;/&lt;project&gt;/resources/&lt;resource&gt;         resource files
 *   &lt;root&gt;/&lt;project&gt;/functions/&lt;function&gt;         lines class= and resources=name,...
 * </pre>
 */
public class FileSystemOdps implements Odps {

  private final File root;
  /**
   * Not checked against the folders; it may name a project that has no folder, or be null.
   */
  private String defaultProject;

  public FileSystemOdps(String root, String defaultProject) {
    this.root = new File(root);
    this.defaultProject = defaultProject;
  }

  public File getRoot() {
    return root;
  }

  @Override
  public String getDefaultProject() {
    return defaultProject;
  }

  @Override
  public void setDefaultProject(String defaultProject) {
    this.defaultProject = defaultProject;
  }

  @Override
  public Projects getProjects() {
    return new Projects() {
      @Override
      public Project create(String projectName) {
        // mkdirs also creates the root if needed; when it fails, get finds no folder and create
        // returns null.
        new File(root, projectName).mkdirs();
        return get(projectName);
      }

      @Override
      public Project get(String name) {
        return exists(name) ? new FileSystemProject(FileSystemOdps.this, name) : null;
      }

      @Override
      public boolean exists(String name) {
        // Only a folder counts, so a plain file with the project's name is not a project.
        return new File(root, name).isDirectory();
      }

      @Override
      public void create(Project entity) {
        create(entity.getName());
      }

      @Override
      public void delete(String name) {
        // Removes the project folder and everything under it.
        FileSystemProject.deleteTree(new File(root, name));
      }

      @Override
      public Iterator<Project> iterator() {
        List<Project> projects = new ArrayList<>();
        // Lists only sub-folders, sorted by name, and builds the whole list at call time, so later
        // changes on disk do not affect the returned iterator.
        for (String name : FileSystemProject.list(root, true)) {
          projects.add(new FileSystemProject(FileSystemOdps.this, name));
        }
        return projects.iterator();
      }
    };
  }

  /**
   * No caches are kept in a metadata folder.
   */
  @Override
  public Caches getCaches() {
    return new Caches() {
      @Override
      public Cache get(String name) {
        return null;
      }

      @Override
      public boolean exists(String name) {
        return false;
      }

      @Override
      public void create(Cache entity) {
        // A cache cannot be stored in the folder, so creating one fails while deleting one does
        // nothing.
        throw new UnsupportedOperationException("caches are not kept in " + root);
      }

      @Override
      public void delete(String name) {
      }

      @Override
      public Iterator<Cache> iterator() {
        return Collections.emptyIterator();
      }
    };
  }

  /**
   * Nothing is held open, so there is nothing to release.
   */
  @Override
  public void close() {
  }
}
