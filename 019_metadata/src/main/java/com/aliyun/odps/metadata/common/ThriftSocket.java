package com.aliyun.odps.metadata.common;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * A Thrift socket with separate connect and read timeouts, in milliseconds.
 */
public class ThriftSocket extends TSocket {

    public ThriftSocket(String host, int port, int connectTimeout, int timeout)
            throws TTransportException {
        // TSocket takes the read timeout before the connect timeout, the reverse of this
        // constructor.
        super(new TConfiguration(), host, port, timeout, connectTimeout);
    }
}
