/*
 * Abstract RPC handler that reads a request, writes its reply into respBuffer and returns an int.
 */
package com.aliyun.odps.proxy.fuxi.api;

public abstract class RpcHandlerCallback {
    public abstract int handle(RpcRequest request, StringBuffer respBuffer);
}
