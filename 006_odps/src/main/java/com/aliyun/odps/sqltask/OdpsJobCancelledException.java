package com.aliyun.odps.sqltask;

/**
 * Job is cancelled.
 */
public class OdpsJobCancelledException extends OdpsSqlTaskException {
}
