package com.aliyun.odps.compiler.meta.provider.fs;

import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.OdpsProvider;

import java.util.Properties;

/**
 * The "odpsql-fs" metadata provider: metadata kept in a local folder (setting local_root), the
 * default project named by project_name. See {@link FileSystemOdps} for the layout.
 */
public class FileSystemOdpsProvider implements OdpsProvider {

  @Override
  public Odps createOdps(Properties props) {
    String root = props.getProperty("local_root");
    // The root is required; without it there is no folder to read.
    if (root == null) {
      throw new IllegalArgumentException("'local_root' is not set in props");
    }
    // project_name may be absent, which leaves the default project null.
    return new FileSystemOdps(root, props.getProperty("project_name"));
  }
}
