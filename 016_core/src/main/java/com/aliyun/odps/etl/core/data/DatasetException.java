/*
 * Unchecked exception thrown by the dataset layer, usually wrapping an ODPS or tunnel failure as
 * its cause.
 */
package com.aliyun.odps.etl.core.data;

public class DatasetException extends RuntimeException {

    public DatasetException(String msg) {
        super(msg);
    }

    public DatasetException(String msg, Throwable th) {
        super(msg, th);
    }

}
