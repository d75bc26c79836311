/*
 * Delegates every Odps call to the Odps obtained lazily from a Guice injector. On close it closes
 * the injector's shared clients, and on write it serializes the model to the given stream.
 */
package com.aliyun.odps.meta2;

import com.aliyun.odps.compiler.meta.Caches;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Projects;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.meta2.client.meta.PanguClient;
import com.aliyun.odps.meta2.model.OdpsModel;
import com.aliyun.odps.meta2.serde.SerDeUtil;
import com.google.inject.Injector;

import java.io.OutputStream;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OdpsWrapperImpl implements OdpsWrapper {

  private static final Logger LOG = LoggerFactory.getLogger(OdpsWrapperImpl.class);

  private final Injector injector;
  /**
   * Null until first use unless a subclass assigns it; protected so that subclasses can supply
   * their own instance.
   */
  protected Odps odps;

  public OdpsWrapperImpl(Injector injector) {
    this.injector = injector;
  }

  /**
   * Fetches the Odps on the first call and caches it; later calls return the same object.
   */
  private Odps getOdps() {
    if (odps == null) {
      odps = injector.getInstance(Odps.class);
    }
    return odps;
  }

  @Override
  public String getDefaultProject() {
    return getOdps().getDefaultProject();
  }

  @Override
  public void setDefaultProject(String project) {
    getOdps().setDefaultProject(project);
  }

  @Override
  public Projects getProjects() {
    return getOdps().getProjects();
  }

  @Override
  public Caches getCaches() {
    return getOdps().getCaches();
  }

  /**
   * Closes the metastore client, then the Pangu client, then Odps. An exception from one of them
   * stops the later closes and is only logged, not propagated. With a null injector nothing is
   * closed.
   */
  @Override
  public void close() {
    try {
      if (injector != null) {
        MetaHiveClient metaHiveClient = injector.getInstance(MetaHiveClient.class);
        metaHiveClient.close();
        PanguClient panguClient = injector.getInstance(PanguClient.class);
        panguClient.close();
        Odps odps = injector.getInstance(Odps.class);
        odps.close();
      }
    } catch (Exception e) {
      LOG.error(ExceptionUtils.getFullStackTrace(e));
    }
    LOG.info("Close the odps instance.");
  }

  @Override
  public void reset() {
    getOdps().reset();
  }

  @Override
  public void write(OutputStream output) {
    // The cast requires the Odps to be an OdpsModel, which the default Odps binding provides.
    SerDeUtil.serialize((OdpsModel) getOdps(), output);
  }
}
