package com.aliyun.odps.studio.project.connection;

/**
 * Base type for stored connections; the manager only tracks OdpsConnection instances and skips
 * other subtypes.
 */
public class Connection {
    // No fields, no methods.
}
