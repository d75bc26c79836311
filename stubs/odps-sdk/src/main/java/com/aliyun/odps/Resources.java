/*
 * Stand-in for the service SDK's resource collection. Resources are files of the warehouse's
 * resources folder: <name> holds the content (a table resource: its table) and <name>.meta the
 * type and comment.
 */
package com.aliyun.odps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Resources implements Iterable<Resource> {

  private final Odps odps;

  Resources(Odps odps) {
    this.odps = odps;
  }

  private static Path file(String project, String name) throws OdpsException {
    return Warehouse.resourceDir(project).resolve(name);
  }

  public boolean exists(String name) throws OdpsException {
    return exists(odps.getDefaultProject(), name);
  }

  public boolean exists(String project, String name) throws OdpsException {
    return Files.isRegularFile(file(project, name + ".meta"));
  }

  public Resource get(String name) throws OdpsException {
    return get(odps.getDefaultProject(), name);
  }

  public Resource get(String project, String name) throws OdpsException {
    if (!exists(project, name)) {
      throw new NoSuchObjectException("Resource not found: " + project + "." + name);
    }
    try {
      List<String> meta = Files.readAllLines(file(project, name + ".meta"), StandardCharsets.UTF_8);
      Resource.Type type = Resource.Type.valueOf(meta.get(0));
      Resource r;
      if (type == Resource.Type.TABLE) {
        String target = new String(Files.readAllBytes(file(project, name)), StandardCharsets.UTF_8);
        String[] tp = target.split("/", 2);
        String table = tp[0];
        String tproject = null;
        if (table.contains(".")) {
          tproject = table.substring(0, table.indexOf('.'));
          table = table.substring(table.indexOf('.') + 1);
        }
        r = new TableResource(table, tproject, tp.length > 1 ? new PartitionSpec(tp[1]) : null);
      } else {
        r = new Resource();
        r.setType(type);
      }
      r.setName(name);
      r.setProject(project);
      r.setComment(meta.size() > 1 ? meta.get(1) : null);
      r.createdTime = new Date(Warehouse.modified(file(project, name + ".meta")));
      r.lastModifiedTime = new Date(Warehouse.modified(file(project, name)));
      return r;
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
  }

  public void create(Resource r) throws OdpsException {
    create(odps.getDefaultProject(), r);
  }

  public void create(String project, Resource r) throws OdpsException {
    if (exists(project, r.getName())) {
      throw new OdpsException("Resource already exists: " + r.getName(), null, "ODPS-0110061");
    }
    write(project, r, null);
  }

  /** Creates a file resource with the stream's content. */
  public void create(String project, Resource r, InputStream in) throws OdpsException {
    if (exists(project, r.getName())) {
      throw new OdpsException("Resource already exists: " + r.getName(), null, "ODPS-0110061");
    }
    write(project, r, in);
  }

  public void update(Resource r) throws OdpsException {
    update(odps.getDefaultProject(), r);
  }

  public void update(String project, Resource r) throws OdpsException {
    if (!exists(project, r.getName())) {
      throw new NoSuchObjectException("Resource not found: " + r.getName());
    }
    write(project, r, null);
  }

  public void update(String project, Resource r, InputStream in) throws OdpsException {
    if (!exists(project, r.getName())) {
      throw new NoSuchObjectException("Resource not found: " + r.getName());
    }
    write(project, r, in);
  }

  private void write(String project, Resource r, InputStream in) throws OdpsException {
    try {
      Files.createDirectories(Warehouse.resourceDir(project));
      if (in != null) {
        Files.copy(in, file(project, r.getName()), StandardCopyOption.REPLACE_EXISTING);
      } else if (r.getType() == Resource.Type.TABLE || !Files.exists(file(project, r.getName()))) {
        Files.write(file(project, r.getName()), r.getTarget().getBytes(StandardCharsets.UTF_8));
      }
      String meta = r.getType().name() + "\n" + (r.getComment() == null ? "" : r.getComment());
      Files.write(file(project, r.getName() + ".meta"), meta.getBytes(StandardCharsets.UTF_8));
      r.setProject(project);
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
  }

  public InputStream getResourceAsStream(String project, String name) throws OdpsException {
    if (!exists(project, name)) {
      throw new NoSuchObjectException("Resource not found: " + name);
    }
    try {
      return Files.newInputStream(file(project, name));
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
  }

  public void delete(String name) throws OdpsException {
    delete(odps.getDefaultProject(), name);
  }

  public void delete(String project, String name) throws OdpsException {
    if (!exists(project, name)) {
      throw new NoSuchObjectException("Resource not found: " + name);
    }
    try {
      Files.deleteIfExists(file(project, name));
      Files.delete(file(project, name + ".meta"));
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
  }

  public Iterator<Resource> iterator() {
    return iterator(odps.getDefaultProject());
  }

  public Iterator<Resource> iterator(String project) {
    List<Resource> list = new ArrayList<>();
    try {
      Path dir = Warehouse.resourceDir(project);
      if (Files.isDirectory(dir)) {
        try (Stream<Path> s = Files.list(dir)) {
          for (String n : s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".meta"))
              .sorted().collect(Collectors.toList())) {
            list.add(get(project, n.substring(0, n.length() - ".meta".length())));
          }
        }
      }
    } catch (OdpsException | IOException e) {
      throw new ReloadException(e);
    }
    return list.iterator();
  }
}
