/*
 * Opens one upload session for a dataset when built, and each call to getSink returns a new
 * LoadODPS that writes into that same session. Each loader claims its own block ids from the
 * shared session. commit belongs after every sink is closed, since close finishes each loader's
 * last block, and commit failures become ETLRuntimeException.
 */
package com.aliyun.odps.etl.core.load;

import com.aliyun.odps.etl.core.api.ETLCompilationException;
import com.aliyun.odps.etl.core.api.ETLRuntimeException;
import com.aliyun.odps.etl.core.api.Loadable;
import com.aliyun.odps.etl.core.api.SingleSinkFactory;
import com.aliyun.odps.etl.core.data.Dataset;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;

import java.io.IOException;

/**
 * SinkFactory for ODPS loader.
 * All sinks share one upload session for the dataset.
 */
public class LoadODPSSingleSinkFactory implements SingleSinkFactory {
  LoadODPSContext context;
  Dataset dataset;
  TableTunnel.UploadSession uploadSession;

  public LoadODPSSingleSinkFactory(Dataset dataset, LoadODPSContext context) {
    this.context = context;
    this.dataset = dataset;

    // open upload session.
    try {
      // Opening the session here makes a dataset without a usable session fail at setup with
      // ETLCompilationException, rather than at the first row.
      uploadSession = dataset.newUploadSession();
    } catch (TunnelException e) {
      throw new ETLCompilationException("Can not open session for " + dataset.getDescriptor(), e);
    }
  }

  @Override
  public synchronized Loadable getSink() {
    return new LoadODPS(dataset, context, uploadSession);
  }

  @Override
  public void commit() {
    try {
      uploadSession.commit();
    } catch (IOException e) {
      throw new ETLRuntimeException("Fail to commit upload session " + dataset.getDescriptor(), e);
    } catch (TunnelException e) {
      throw new ETLRuntimeException("Fail to commit upload session " + dataset.getDescriptor(), e);
    }
  }
}
