/*
 * Adapts an SDK resource to the compiler's Resource interface. Metadata getters read the SDK
 * object imp. Content is streamed through the Resources client given at construction, and
 * getLocalPath copies that stream into a file under the scratch directory of odps, so later calls
 * reuse the file.
 */
package com.aliyun.odps.compiler.meta.provider.sdk;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.compiler.meta.Resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/**
 * A resource read through the SDK client. Its content is downloaded into the scratch directory
 * when a local path is asked for.
 */
public class SdkResource implements Resource {
  final SdkOdps odps;
  final com.aliyun.odps.Resources resources;
  final com.aliyun.odps.Resource imp;

  SdkResource(SdkOdps odps, com.aliyun.odps.Resources resources, com.aliyun.odps.Resource imp) {
    this.odps = odps;
    this.resources = resources;
    this.imp = imp;
  }

  @Override
  public String getName() {
    return imp.getName();
  }

  @Override
  public String getProject() {
    return imp.getProject();
  }

  @Override
  public String getOwner() {
    return imp.getOwner();
  }

  @Override
  public Date getCreationTime() {
    return imp.getCreatedTime();
  }

  @Override
  public Date getLastModifiedTime() {
    return imp.getLastModifiedTime();
  }

  @Override
  public String getComment() {
    return imp.getComment();
  }

  @Override
  public Type getType() {
    // Maps the SDK type by enum constant name. A null SDK type gives UNKNOWN; a name that Type
    // lacks makes valueOf throw IllegalArgumentException.
    return imp.getType() == null ? Type.UNKNOWN : Type.valueOf(imp.getType().name());
  }

  @Override
  public InputStream getInputStream() {
    try {
      // OdpsException is checked, so it is wrapped in an unchecked RuntimeException to fit the
      // interface.
      return resources.getResourceAsStream(getProject(), getName());
    } catch (OdpsException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String getLocalPath() {
    // The path is scratchDir/project/name, for example scratch/p1/lib.jar. A file that already
    // exists is returned as it is, without comparing it to the remote content.
    File file = new File(odps.getScratchDir(), getProject() + File.separator + getName());
    if (!file.exists()) {
      file.getParentFile().mkdirs();
      try (InputStream in = getInputStream()) {
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        // Removes a partly written copy, so the next call downloads again instead of returning a
        // truncated file.
        file.delete();
        throw new RuntimeException(e);
      }
    }
    return file.getPath();
  }
}
