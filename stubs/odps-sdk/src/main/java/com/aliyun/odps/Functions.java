/* Stand-in for the service SDK's function collection: one file per function in the warehouse's functions folder. */
package com.aliyun.odps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Functions implements Iterable<Function> {

  private final Odps odps;

  Functions(Odps odps) {
    this.odps = odps;
  }

  private static Path file(String project, String name) throws OdpsException {
    return Warehouse.projectDir(project).resolve("functions").resolve(name.toLowerCase());
  }

  public boolean exists(String name) throws OdpsException {
    return exists(odps.getDefaultProject(), name);
  }

  public boolean exists(String project, String name) throws OdpsException {
    return Files.isRegularFile(file(project, name));
  }

  public Function get(String name) throws OdpsException {
    return get(odps.getDefaultProject(), name);
  }

  public Function get(String project, String name) throws OdpsException {
    if (!exists(project, name)) {
      throw new NoSuchObjectException("Function not found: " + project + "." + name);
    }
    try {
      List<String> lines = Files.readAllLines(file(project, name), StandardCharsets.UTF_8);
      Function f = new Function();
      f.setName(lines.get(0));
      f.setClassPath(lines.get(1));
      f.setResources(lines.size() > 2 && !lines.get(2).isEmpty()
                     ? Arrays.asList(lines.get(2).split(",")) : new ArrayList<>());
      f.attach(odps, project);
      f.createdTime = new Date(Warehouse.modified(file(project, name)));
      return f;
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
  }

  public void create(Function f) throws OdpsException {
    create(odps.getDefaultProject(), f);
  }

  public void create(String project, Function f) throws OdpsException {
    if (exists(project, f.getName())) {
      throw new OdpsException("Function already exists: " + f.getName(), null, "ODPS-0110061");
    }
    write(project, f);
  }

  public void update(Function f) throws OdpsException {
    update(odps.getDefaultProject(), f);
  }

  public void update(String project, Function f) throws OdpsException {
    if (!exists(project, f.getName())) {
      throw new NoSuchObjectException("Function not found: " + f.getName());
    }
    write(project, f);
  }

  private void write(String project, Function f) throws OdpsException {
    for (String r : f.getResourceNames()) {
      if (!odps.resources().exists(project, r)) {
        throw new NoSuchObjectException("Resource not found: " + r);
      }
    }
    String text = f.getName() + "\n" + f.getClassPath() + "\n" + String.join(",", f.getResourceNames());
    try {
      Files.createDirectories(file(project, f.getName()).getParent());
      Files.write(file(project, f.getName()), text.getBytes(StandardCharsets.UTF_8));
      f.attach(odps, project);
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
  }

  public void delete(String name) throws OdpsException {
    delete(odps.getDefaultProject(), name);
  }

  public void delete(String project, String name) throws OdpsException {
    if (!exists(project, name)) {
      throw new NoSuchObjectException("Function not found: " + name);
    }
    try {
      Files.delete(file(project, name));
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
  }

  public Iterator<Function> iterator() {
    return iterator(odps.getDefaultProject());
  }

  /**
   * Reads every function of the project when the iterator is made, so a bad file throws here,
   * while the SDK's iterator fetches pages of the list from the service as it goes.
   */
  public Iterator<Function> iterator(String project) {
    List<Function> list = new ArrayList<>();
    try {
      Path dir = Warehouse.projectDir(project).resolve("functions");
      if (Files.isDirectory(dir)) {
        try (Stream<Path> s = Files.list(dir)) {
          for (String n : s.map(p -> p.getFileName().toString()).sorted()
              .collect(Collectors.toList())) {
            list.add(get(project, n));
          }
        }
      }
    } catch (OdpsException | IOException e) {
      throw new ReloadException(e);
    }
    return list.iterator();
  }
}
