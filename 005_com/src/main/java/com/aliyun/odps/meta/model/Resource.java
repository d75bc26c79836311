/*
 * Describes a project resource and gets its content on demand, either as a stream from the meta
 * client or as a downloaded local file whose path is cached. Three factories create resources:
 * from an ODPS SDK resource, from a Hive metastore resource, or as a copy of another resource
 * pointing at a file under a given local directory. No factory sets the MetaManagerContext, so
 * updateMetaManagerContext must run before getInputStream or any download.
 */
package com.aliyun.odps.meta.model;

import com.aliyun.odps.meta.client.MetaConf;
import com.aliyun.odps.meta.exception.MetaException;

import java.io.InputStream;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class Resource implements com.aliyun.odps.compiler.meta.Resource {

  Type type;
  String name;
  String owner;
  String storageDesc;
  String localPath;
  transient MetaManagerContext metaManagerContext;
  private Date creationTime;
  private Date lastModifiedTime;
  String project;

  @Override
  public String getProject() {
    return this.project;
  }

  public String getOwner() {
    return this.owner;
  }

  public Date getCreationTime() {
    return this.creationTime;
  }

  public Date getLastModifiedTime() {
    return this.lastModifiedTime;
  }

  public String getComment() {
    return null;
  }

  public Type getType() {
    return this.type;
  }

  public InputStream getInputStream() {
    return metaManagerContext.getMetaClient().getReasourceAsStream(project, name);
  }

  /**
   * Downloads once and caches the path. The helper handle is read from configuration as a long; a
   * value that is not a number becomes a MetaException naming the setting and its value. A null
   * path from the client counts as a failed download.
   */
  private String getLocalPath(String prj, String dir) throws MetaException {
    if (localPath == null) {
      if (StringUtils.isEmpty(prj)) {
        throw new MetaException("Project should NOT be empty");
      }
      if (StringUtils.isEmpty(dir)) {
        throw new MetaException("Local directory should NOT be empty");
      }
      MetaConf metaConf = metaManagerContext.getMetaConf();
      Long taskResourceHelperHander;
      try {
        taskResourceHelperHander = metaConf.getLongVar(MetaConf.ConfVar.TASK_RESOURCE_HELPER_HANDLER);
      } catch (NumberFormatException e) {
        throw new MetaException(
            "Unexpected " + MetaConf.ConfVar.TASK_RESOURCE_HELPER_HANDLER.name + metaConf
                .getVar(
                    MetaConf.ConfVar.TASK_RESOURCE_HELPER_HANDLER));
      }

      localPath = metaManagerContext.getMetaClient()
          .downloadResource(taskResourceHelperHander, prj, name, dir);
      if (localPath == null) {
        throw new MetaException("Download resource failed");
      }
    }
    return localPath;
  }

  /**
   * Uses the resource's own project, or the configured default project when that is empty, and
   * downloads into the configured scratch directory.
   */
  public String getLocalPath() throws MetaException {
    if (localPath != null) {
      return localPath;
    }
    MetaConf metaConf = metaManagerContext.getMetaConf();
    String currentProject = metaConf.getVar(MetaConf.ConfVar.META_DEFAULT_PROJECT);
    String tmpdir = metaConf.getVar(MetaConf.ConfVar.META_SCATCHDIR);
    return getLocalPath(!StringUtils.isEmpty(project) ? project : currentProject, tmpdir);
  }

  static Resource create(com.aliyun.odps.Resource ores) {
    Resource resource = new Resource();
    resource.project = ores.getProject();
    resource.name = ores.getName();
    resource.owner = ores.getOwner();
    // The SDK type name is upper-cased to match this Type enum; a name with no matching constant
    // makes valueOf throw IllegalArgumentException.
    resource.type = Type.valueOf(ores.getType().name().toUpperCase());
    return resource;
  }

  static public Resource create(Resource res, String localResourceBaseDir) {
    Resource resource = new Resource();
    resource.project = res.getProject();
    resource.name = res.getName();
    resource.owner = res.getOwner();
    resource.type = res.getType();
    // Presets the local path, e.g. base "dir" and name "a.jar" give "dir/a.jar", so getLocalPath
    // returns it without downloading or needing a context.
    resource.localPath = localResourceBaseDir + "/" + resource.name;
    return resource;
  }

  @Override
  public String getName() {
    return name;
  }

  private Resource() {
  }

  void updateMetaManagerContext(MetaManagerContext metaManagerContext) {
    this.metaManagerContext = metaManagerContext;
  }

  static public Resource create(MetaManagerContext ctx, String project,
                                org.apache.hadoop.hive.metastore.api.Resource resource) {
    Resource res = new Resource();
    // A non-empty project in the extend column overrides the caller's project.
    res.project = StringUtils.isEmpty(resource.getExtendCol().get("project")) ? project
        : resource.getExtendCol().get("project");
    res.name = resource.getName();
    res.owner = resource.getCreator();
    res.storageDesc = resource.getStorageDesc();
    res.type = Type.valueOf(resource.getType().toUpperCase());
    // Both timestamps are used as given, as milliseconds.
    res.creationTime = new Date(resource.getCreateTime());
    res.lastModifiedTime = new Date(resource.getLastModifyTime());
    return res;
  }

  @Override
  public String toString() {
    return "Resource{" +
        "category=" + type +
        ", name='" + name + '\'' +
        ", storageDesc='" + storageDesc + '\'' +
        ", localPath='" + localPath + '\'' +
        ", project='" + project + '\'' +
        '}';
  }
}
