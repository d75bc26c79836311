/*
 * Lets a service export its state of type T and later reload it.
 */
package com.aliyun.odps.studio.project.connection;

public interface PersistenceService<T> {

    T getStateForPersistence();

    void loadStateFromPersistence(T state);
}
