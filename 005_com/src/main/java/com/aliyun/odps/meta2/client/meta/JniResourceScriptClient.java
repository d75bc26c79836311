/*
 * Downloads project resources into a scratch directory through the native MetaClientJni, using a
 * default project, a handler value and the directory, all injected as named Guice strings. The
 * handler string is parsed to a long once, at construction, and the native client is created on
 * the first download.
 */
package com.aliyun.odps.meta2.client.meta;

import com.aliyun.odps.FileUtils;
import com.aliyun.odps.meta.client.jni.MetaClientJni;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class JniResourceScriptClient implements ResourceScriptClient {
  private static final Logger LOG = LoggerFactory.getLogger(JniResourceScriptClient.class);
  private MetaClientJni client;

  private String defaultProjectName;
  /**
   * This numeric handle is passed to every native download call; a non-numeric configured value
   * makes construction fail with NumberFormatException.
   */
  private long taskResourceHelperHandler;
  private String scratchdir;

  @Inject
  public JniResourceScriptClient(@Named("meta.default.project") String defaultProjectName,
                                 @Named("task.resource.helper.handler") String taskResourceHelperHandler,
                                 @Named("metaservice.scratchdir") String scratchdir) {
    this.defaultProjectName = defaultProjectName;
    this.taskResourceHelperHandler = Long.parseLong(taskResourceHelperHandler);
    this.scratchdir = scratchdir;
  }

  private MetaClientJni getClient() {
    if (client == null) {
      client = new MetaClientJni();
    }
    return client;
  }

  @Override
  public String downloadResource(String projectName, String resourceName) {
    if (projectName == null) {
      projectName = defaultProjectName;
    }
    // The guard skips building the formatted message when debug logging is off.
    if (LOG.isDebugEnabled()) {
      LOG.debug(String.format("Download Resource: %s.%s", projectName, resourceName));
    }
    // The RESOURCES subdirectory under scratchdir is created before the native call, which
    // receives scratchdir as its target.
    FileUtils.mkdirs(Paths.get(scratchdir, "RESOURCES").toFile().getAbsolutePath());
    // The result is returned exactly as the native call gives it, with no null or error check
    // here.
    return getClient().OnDownloadFileToSharedCache(taskResourceHelperHandler,
                                                   projectName,
                                                   resourceName,
                                                   scratchdir);
  }
}
