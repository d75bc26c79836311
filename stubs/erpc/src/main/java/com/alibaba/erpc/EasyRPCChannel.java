/*
 * Stand-in for the RPC client library's channel. A call connects to the server, writes the full
 * method name (writeUTF) and the length-delimited request, and reads the length-delimited answer.
 * A failed exchange marks the controller failed and throws ServiceException.
 */
package com.alibaba.erpc;

import com.google.protobuf.BlockingRpcChannel;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

public class EasyRPCChannel implements BlockingRpcChannel {

  private final SocketAddress remoteAddress;

  EasyRPCChannel(SocketAddress remoteAddress) {
    this.remoteAddress = remoteAddress;
  }

  public EasyRPCController newRpcController() {
    return new EasyRPCController();
  }

  @Override
  public Message callBlockingMethod(Descriptors.MethodDescriptor method, RpcController controller,
                                    Message request, Message responsePrototype)
      throws ServiceException {
    try (Socket socket = new Socket()) {
      socket.connect(remoteAddress);
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      out.writeUTF(method.getFullName());
      request.writeDelimitedTo(out);
      out.flush();
      Message response = responsePrototype.getParserForType().parseDelimitedFrom(socket.getInputStream());
      if (response == null) {
        throw new IOException("No answer to " + method.getFullName());
      }
      return response;
    } catch (IOException e) {
      controller.setFailed(e.getMessage());
      throw new ServiceException(e);
    }
  }
}
