package com.aliyun.odps.etl.core.load;

import com.aliyun.odps.Odps;
import com.aliyun.odps.etl.core.api.ETLRuntimeException;
import com.aliyun.odps.etl.core.api.Loadable;
import com.aliyun.odps.etl.core.api.MultiSinkFactory;
import com.aliyun.odps.etl.core.data.Dataset;
import com.aliyun.odps.etl.core.data.DatasetException;
import com.aliyun.odps.etl.core.data.Datasets;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SinkFactory for ODPS loader.
 * Keeps one dataset and one upload session per dataset descriptor.
 */
public class LoadODPSMultiSinkFactory implements MultiSinkFactory {
  LoadODPSContext context;
  ConcurrentHashMap<String, Dataset> datasetMap;
  ConcurrentHashMap<String, TableTunnel.UploadSession> uploadSessionMap;

  public LoadODPSMultiSinkFactory(Odps odps, LoadODPSContext context) {
    Datasets.init(odps);
    this.context = context;
    datasetMap = new ConcurrentHashMap<String, Dataset>();
    uploadSessionMap = new ConcurrentHashMap<String, TableTunnel.UploadSession>();
  }

  /**
   * Get loader based on record.
   *
   * @param desc : dataset descriptor.
   */
  @Override
  public synchronized Loadable newSink(String desc) {
    try {
      Dataset dataset;
      TableTunnel.UploadSession session;

      // Check-then-put runs under the factory lock, so a new descriptor gets exactly one dataset
      // and one session.
      if (!datasetMap.containsKey(desc)) {
        // load dataset
        dataset = Datasets.create(desc);
        datasetMap.put(desc, dataset);

        // open upload session.
        try {
          session = dataset.newUploadSession();
        } catch (TunnelException e) {
          throw new ETLRuntimeException("Can not new session for " + dataset.getDescriptor(), e);
        }
        uploadSessionMap.put(desc, session);
      } else {
        dataset = datasetMap.get(desc);
        session = uploadSessionMap.get(desc);
      }

      // Every sink for the same descriptor shares one upload session; each sink writes its own
      // blocks.
      return new LoadODPS(dataset, context, session);
    } catch (DatasetException e) {
      throw new ETLRuntimeException(e.getMessage());
    }
  }

  @Override
  public void commit() {
    // commit all the upload session.
    for (Map.Entry<String, TableTunnel.UploadSession> entry : uploadSessionMap.entrySet()) {
      TableTunnel.UploadSession session = entry.getValue();
      try {
        session.commit();
      } catch (IOException e) {
        throw new ETLRuntimeException("Fail to commit upload session: " + entry.getKey(), e);
      } catch (TunnelException e) {
        throw new ETLRuntimeException("Fail to commit upload session: " + entry.getKey(), e);
      }
    }
  }
}
