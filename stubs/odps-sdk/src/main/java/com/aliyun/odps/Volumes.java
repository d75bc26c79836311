/* Stand-in for the service SDK's volume collection: folders under the warehouse's volumes folder. */
package com.aliyun.odps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Volumes {

  private final Odps odps;

  Volumes(Odps odps) {
    this.odps = odps;
  }

  /** The folder holding a volume's files (one sub-folder per volume partition). */
  public static Path dir(String project, String volume) throws OdpsException {
    return Warehouse.projectDir(project).resolve("volumes").resolve(volume);
  }

  public boolean exists(String name) throws OdpsException {
    return exists(odps.getDefaultProject(), name);
  }

  public boolean exists(String project, String name) throws OdpsException {
    return Files.isDirectory(dir(project, name));
  }

  public Volume get(String name) throws OdpsException {
    if (!exists(name)) {
      throw new NoSuchObjectException("Volume not found: " + name);
    }
    return new Volume(odps.getDefaultProject(), name);
  }

  public void create(String name, String comment, Volume.Type type) throws OdpsException {
    create(odps.getDefaultProject(), name, comment, type);
  }

  public void create(String project, String name, String comment, Volume.Type type)
      throws OdpsException {
    if (exists(project, name)) {
      throw new OdpsException("Volume already exists: " + name, null, "ODPS-0110061");
    }
    try {
      Files.createDirectories(dir(project, name));
      Files.write(dir(project, name).resolve(".volume"),
                  (type + "\n" + (comment == null ? "" : comment)).getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
  }

  public void delete(String name) throws OdpsException {
    if (!exists(name)) {
      throw new NoSuchObjectException("Volume not found: " + name);
    }
    Warehouse.delete(dir(odps.getDefaultProject(), name));
  }
}
