/*
 * Turns properties into a DdlOdps. DDL files come from the "ddl_files" list or, when that is
 * absent, from scanning "ddl_base_dir", and "project_name" becomes the default project.
 */
package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.compiler.meta.OdpsProvider;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Properties;

public class DdlOdpsProvider implements OdpsProvider {
  @Override
  public DdlOdps createOdps(Properties props) {
    assert (props != null);

    String ddlFilesProp = props.getProperty("ddl_files");
    String resourceBaseDir = props.getProperty("resource_base_dir");

    String[] ddlFiles;

    if (ddlFilesProp != null) {
      // Entries are separated by the platform path separator, ':' on Unix and ';' on Windows.
      ddlFiles = ddlFilesProp.split(File.pathSeparator);
    } else {
      // The base directory for project definition, where we should find ddl files.
      String ddlBaseDirPath = props.getProperty("ddl_base_dir");
      // In directory mode the base directory also serves as the resource base, overriding any
      // "resource_base_dir" property.
      resourceBaseDir = ddlBaseDirPath;
      File ddlBaseDir = new File(ddlBaseDirPath);

      // Each directory under ddlBaseDir is a Project
      File[] ddlDirs = ddlBaseDir.listFiles(new FileFilter() {
        public boolean accept(File file) {
          return file.isDirectory();
        }
      });

      ArrayList<String> ddlFilesList = new ArrayList<String>();

      // Only tables.ddl and functions.ddl directly inside each subdirectory are taken, tables
      // before functions within a directory; listFiles gives no guaranteed order across
      // directories.
      for (File ddlDir : ddlDirs) {
        File ddl = new File(ddlDir, "tables.ddl");

        if (ddl.exists())
          ddlFilesList.add(ddl.getAbsolutePath());

        ddl = new File(ddlDir, "functions.ddl");

        if (ddl.exists())
          ddlFilesList.add(ddl.getAbsolutePath());
      }

      ddlFiles = ddlFilesList.toArray(new String[ddlFilesList.size()]);
    }

    // A missing project_name is passed as null, which DdlOdps turns into "default".
    String defaultProject = props.getProperty("project_name");

    return new DdlOdps(defaultProject, ddlFiles, resourceBaseDir, props);
  }
}
