/*
 * Loads one project's resources from base_dir/project/resources at construction. It reads the
 * directory flat by default, or one level deeper when ddlLocal is set.
 */
package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Resources;

import java.io.File;

public class DdlResources extends MapEntityContainer<Resource> implements Resources {
  String projectName;

  DdlResources(DdlOdps odps, String projectName, String basePath) {
    super(odps);
    this.projectName = projectName;
    // base_dir/proj_name/resources
    basePath = (basePath + File.separator + projectName + File.separator + "resources");
    File file = new File(basePath);
    if (odps.ddlLocal) {
      createLocalRunResource(odps, file);
    } else {
      if (file.exists()) {
        // Every entry becomes a resource, directories included, named by its entry name and
        // pointed at its full path.
        for (String s : file.list()) {
          DdlResource ddlResource = new DdlResource(odps, projectName, s, basePath + File.separator + s);
          create(ddlResource);
        }
      }
    }
  }
  
  private void createLocalRunResource(DdlOdps odps, File resRootFile) {
    if (!resRootFile.exists()) {
      return;
    }
    // Only entries inside subdirectories are loaded; plain files directly under resources are
    // ignored, and a name repeated in two subdirectories goes to create twice.
    for (File file : resRootFile.listFiles()) {
      if (file.isDirectory()) {
        for (String s : file.list()) {
          DdlResource ddlResource = new DdlResource(odps, projectName, s, file.getAbsolutePath().toString()+ File.separator + s);
          create(ddlResource);
        }
      }
    }
  }
}
