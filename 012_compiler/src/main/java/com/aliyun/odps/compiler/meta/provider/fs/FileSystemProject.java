/*
 * Gives one project folder its tables, resources and functions sub-folders. Each is reached
 * through a Container that maps an entity name to an entry under its sub-folder and builds the
 * entity from the disk on demand. The containers differ in whether their entries are folders
 * (tables) or files (the other two), in how an entry becomes an entity, and in what create writes.
 */
package com.aliyun.odps.compiler.meta.provider.fs;

import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Functions;
import com.aliyun.odps.compiler.meta.HboPlan;
import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.compiler.meta.OdpsEntityContainer;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Resources;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.Tables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A project folder of a {@link FileSystemOdps}.
 */
public class FileSystemProject extends FileSystemEntity implements Project {

  private final FileSystemOdps odps;

  public FileSystemProject(FileSystemOdps odps, String name) {
    super(new File(odps.getRoot(), name), name, name);
    this.odps = odps;
  }

  File dir(String kind) {
    return new File(file, kind);
  }

  /**
   * Returns the sorted names of the sub-folders (folders true) or plain files (false). A path that
   * is absent or is not a folder makes File.list return null, which gives an empty list.
   */
  static List<String> list(File dir, boolean folders) {
    String[] names = dir.list((d, n) -> new File(d, n).isDirectory() == folders);
    if (names == null) {
      return Collections.emptyList();
    }
    Arrays.sort(names);
    return Arrays.asList(names);
  }

  /**
   * Children go first because File.delete does not remove a folder that still has contents; a
   * plain file has no children and is deleted directly.
   */
  static void deleteTree(File f) {
    File[] children = f.listFiles();
    if (children != null) {
      for (File c : children) {
        deleteTree(c);
      }
    }
    f.delete();
  }

  private abstract class Container<E extends OdpsEntity> implements OdpsEntityContainer<E> {
    final String kind;
    final boolean folders;

    Container(String kind, boolean folders) {
      this.kind = kind;
      this.folders = folders;
    }

    abstract E load(File f);

    @Override
    public E get(String name) {
      // exists is checked first, so an entry of the wrong kind, such as a plain file under tables,
      // yields null instead of an entity.
      return exists(name) ? load(new File(dir(kind), name)) : null;
    }

    @Override
    public boolean exists(String name) {
      File f = new File(dir(kind), name);
      return folders ? f.isDirectory() : f.isFile();
    }

    @Override
    public void delete(String name) {
      deleteTree(new File(dir(kind), name));
    }

    @Override
    public Iterator<E> iterator() {
      // Loads every entry up front, which for functions means reading each file.
      List<E> all = new ArrayList<>();
      for (String n : list(dir(kind), folders)) {
        all.add(load(new File(dir(kind), n)));
      }
      return all.iterator();
    }
  }

  private class FsTables extends Container<Table> implements Tables {
    FsTables() {
      super("tables", true);
    }

    @Override
    Table load(File f) {
      return new FileSystemTable(f, getName());
    }

    /**
     * Writes the table's schema (and its partitions' folders) into this project.
     */
    @Override
    public void create(Table table) {
      File tableDir = new File(dir(kind), table.getName());
      if (table.getSchema() == null) {
        // a table known by its name alone, whose schema is synced when it is read
        tableDir.mkdirs();
        return;
      }
      // The schema file must exist before the FileSystemTable is built, because its constructor
      // reads the partition columns from that file. The load is forced, so the source's partitions
      // get folders even when some already exist.
      FileSystemTable.writeSchema(tableDir, getName(), table);
      new FileSystemTable(tableDir, getName()).loadPartitions(table, true);
    }
  }

  private class FsResources extends Container<Resource> implements Resources {
    FsResources() {
      super("resources", false);
    }

    @Override
    Resource load(File f) {
      return new FileSystemResource(f, getName());
    }

    @Override
    public void create(Resource resource) {
      File target = new File(dir(kind), resource.getName());
      // Creates the resources folder when it is absent, since Files.copy does not create parent
      // folders.
      target.getParentFile().mkdirs();
      try (InputStream in = resource.getInputStream()) {
        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  private class FsFunctions extends Container<Function> implements Functions {
    FsFunctions() {
      super("functions", false);
    }

    @Override
    Function load(File f) {
      // Passes the enclosing project so the function can resolve its resource names later.
      return new FileSystemFunction(f, getName(), FsFunctions.this.owner());
    }

    FileSystemProject owner() {
      return FileSystemProject.this;
    }

    @Override
    public void create(Function function) {
      StringBuilder names = new StringBuilder();
      for (Resource r : function.getResources()) {
        // Joins the names with commas, so a.jar and b.py give a.jar,b.py, the form
        // FileSystemFunction's constructor splits again.
        names.append(names.length() > 0 ? "," : "").append(r.getName());
      }
      File target = new File(dir(kind), function.getName());
      target.getParentFile().mkdirs();
      String text = "class=" + function.getClassPath() + "\nresources=" + names + "\n";
      try {
        Files.write(target.toPath(), text.getBytes(StandardCharsets.UTF_8));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  @Override
  public Tables getTables() {
    // Each call returns a new view; the views keep no state, so all of them see the same folder.
    return new FsTables();
  }

  @Override
  public Functions getFunctions() {
    return new FsFunctions();
  }

  @Override
  public Resources getResources() {
    return new FsResources();
  }

  @Override
  public Map<String, String> getParameters() {
    return Collections.emptyMap();
  }

  /**
   * No history-based plans are kept in a metadata folder.
   */
  @Override
  public HboPlan getHboPlan(String planKey) {
    return null;
  }

  public FileSystemOdps getOdps() {
    return odps;
  }
}
