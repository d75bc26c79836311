/*
 * Narrows the operation lookup to updaters; OdpsUpdaterProvider implements it for table user
 * statistics.
 */
package com.aliyun.odps.meta2.operation;

public interface UpdateProvider extends OperationProvider<Updater> {
}
