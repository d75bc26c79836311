/*
 * Lists the partitions of a JDY table by calling a store master over RPC, and turns each returned
 * partition id into a DataInfo. The nuwa master address is normalised and then resolved to a tcp
 * endpoint. The RPC channel is opened on the port after that endpoint's port. The listing request
 * is then sent and retried while the reply carries error code 13. One RPC client and one address
 * resolver are created when the class loads and are shared by every instance; each instance holds
 * only its master address and its prebuilt request.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

import alsario.odps.jdy.proto.OdpsJdy;

import com.alibaba.erpc.EasyRPCChannel;
import com.alibaba.erpc.EasyRPCClient;
import com.alibaba.erpc.EasyRPCController;
import com.aliyun.apsara.nuwa.client.AddressResolver;
import com.aliyun.apsara.nuwa.client.AddressResolverFactory;
import com.aliyun.apsara.nuwa.common.exception.BaseException;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.DataInfo;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.PathEvent;
import com.google.protobuf.ServiceException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JdyDataClient implements DataClient {
  private static final Log LOG = LogFactory.getLog(JdyDataClient.class);

  private String masterAddress;
  private OdpsJdy.ListJdyPartitionsRequest request;

  private static final EasyRPCClient easyRPCClient = new EasyRPCClient();
  private static final AddressResolver addressResolver;
  static {
    easyRPCClient.start();
    addressResolver = AddressResolverFactory.newAddressResolver();
  }

  public JdyDataClient(String masterAddress,
                       OdpsJdy.ListJdyPartitionsRequest request) {
    this.masterAddress = masterAddress;
    this.request = request;
  }

  @Override
  public void list(PathEvent path, List<DataInfo> infos, List<PathEvent> paths) throws IOException {
    LOG.info("masterAddress: " + masterAddress);
    // The normalised address is written back into the field. Normalising it again leaves it
    // unchanged, so repeated calls to list resolve the same address.
    masterAddress = FixNuwaAddress(masterAddress);
    String endPoint = null;
    try {
      endPoint = addressResolver.getEndPoint(masterAddress);
      LOG.info("get master address " + endPoint);
    } catch (BaseException e) {
      LOG.warn("get master address with exception:" + e.getMessage());
      throw new RuntimeException(e);
    }

    // the RPC port is the one after the resolved endpoint port
    String[] addr = endPoint.substring("tcp://".length()).split(":");
    SocketAddress remoteAddress = new InetSocketAddress(addr[0], Integer.parseInt(addr[1]) + 1);
    EasyRPCChannel channel = easyRPCClient.openChannel(remoteAddress);

    // The same controller is reused for every retry, and its failed state is checked only after
    // the loop.
    EasyRPCController ctrl = channel.newRpcController();
    OdpsJdy.JdyStoreMasterService.BlockingInterface stub =
        OdpsJdy.JdyStoreMasterService.newBlockingStub(channel);
    OdpsJdy.ListJdyPartitionsResponse response = null;
    try {
      int num = 0;
      // At most 10 calls are made. If all of them return code 13, the last response is kept and is
      // rejected below as a nonzero error.
      while (num < 10) {
        response = stub.listJdyPartitions(ctrl, request);
        // error code 13 is retried
        if (response.getErrCode() == 13) {
          LOG.info("list jdy partitions failed : " + response.getErrMsg() + ". retry!");
          Thread.sleep(2000);
          ++num;
        } else {
          break;
        }
      }
    } catch (ServiceException e) {
      throw new IOException("list jdy partitions failed", e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("list jdy partitions interrupted", e);
    }

    // If the call never returned, an IOException has been raised above; if the controller reports
    // failure, this block is skipped and infos stays empty.
    if (!ctrl.failed()) {
      if (response.getErrCode() != 0) {
        throw new RuntimeException("list partitions failed : " + response.getErrMsg());
      }

      LOG.info("partitionList: " + response.getPartitionsList().toString());

      for (String partitionId : response.getPartitionsList()) {
        DataInfo info = new DataInfo(partitionId, 0);
        infos.add(info);
      }
    }
  }

  private String FixNuwaAddress(String nuwaAddress) {
    if (!nuwaAddress.startsWith("nuwa://")) {
      throw new IllegalArgumentException("not a valid nuwa address");
    }

    String[] addr = nuwaAddress.split(":");
    if (addr.length > 2) {
      return addr[0] + ":" + addr[1] + addr[2].substring(addr[2].indexOf('/'));
    }
    return nuwaAddress;
  }
}
