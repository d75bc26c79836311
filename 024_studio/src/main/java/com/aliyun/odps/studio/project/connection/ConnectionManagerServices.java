/*
 * Declares the contract for a connection registry: resolving an endpoint to an OdpsService;
 * creating, removing, listing and counting OdpsConnection objects; and supplying a dummy
 * connection. Through PersistenceService it also exports and reloads its connections as a
 * Connection array.
 */
package com.aliyun.odps.studio.project.connection;

import com.aliyun.odps.studio.component.exception.ConnectionAlreadyExistsException;
import com.aliyun.odps.studio.component.exception.MalformedOdpsEndpointException;
import com.aliyun.odps.studio.component.model.NotNull;

import java.util.List;

public interface ConnectionManagerServices extends PersistenceService<Connection[]> {

    @NotNull
    OdpsService getOdpsService(String endPoint, String odpsServiceAlias) throws MalformedOdpsEndpointException;

    @NotNull
    OdpsService getOdpsService(String endPoint) throws MalformedOdpsEndpointException;

    /**
     * Throws ConnectionAlreadyExistsException when the registry already holds an equal connection,
     * instead of returning one.
     */
    @NotNull
    OdpsConnection createOdpsConnection(@NotNull String name, @NotNull OdpsService service,
                                        @NotNull String projectName, @NotNull OdpsAccess access)
            throws ConnectionAlreadyExistsException;

    boolean removeOdpsConnection(@NotNull OdpsConnection odpsConnection);

    List<OdpsConnection> getAllOdpsConnections();

    OdpsConnection getDummyOdpsConnection();

    int getConnectionCount();
}
