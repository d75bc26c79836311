/*
 * Keeps the process-wide registry of OdpsConnection objects, grouped in a map from OdpsService to
 * an insertion-ordered set. createOdpsConnection and loadStateFromPersistence both go through
 * addConnectionToMap, while the list, count and persistence methods flatten all the sets together.
 * getOdpsService reuses a service already keyed in the map when endpoints match ignoring case, so
 * new connections group under the same key.
 */
package com.aliyun.odps.studio.project.connection;

import com.aliyun.odps.studio.component.exception.ConnectionAlreadyExistsException;
import com.aliyun.odps.studio.component.exception.MalformedOdpsEndpointException;
import com.aliyun.odps.studio.component.model.NotNull;
import com.aliyun.odps.studio.project.meta.OdpsDummyMeta;
import com.aliyun.odps.studio.project.meta.OdpsMeta;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class StudioConnectionManager implements ConnectionManagerServices {

    private static final StudioConnectionManager INSTANCE = new StudioConnectionManager();

    public static StudioConnectionManager getInstance() {
        return INSTANCE;
    }

    private StudioConnectionManager() {}

    private Map<OdpsService, Set<OdpsConnection>> _connMap = new HashMap<>();

    @Override
    public Connection[] getStateForPersistence() {
        // Order follows the HashMap's iteration over services, then insertion order inside each
        // set.
        return _connMap.values().stream()
            .flatMap(Set::stream)
            .toArray(Connection[]::new);
    }

    @Override
    public void loadStateFromPersistence(Connection[] state) {
        // Merges into whatever the map already holds; nothing is cleared first, and the results of
        // each add are ignored.
        Arrays.stream(state).forEach(this::addConnectionToMap);
    }

    private boolean addConnectionToMap(Connection conn) {
        if(conn instanceof OdpsConnection) {
            OdpsConnection odpsConnection = (OdpsConnection) conn;
            OdpsService odpsService = odpsConnection.getOdpsService();
            // For an unseen service, getOrDefault hands back a fresh set that putIfAbsent then
            // stores; for a known service, putIfAbsent keeps the existing set, which add has
            // already changed in place.
            Set<OdpsConnection> odpsConnections = _connMap.getOrDefault(odpsService, new LinkedHashSet<>());
            // Neither OdpsConnection nor Connection overrides equals, so add returns false only
            // when this same instance is already in the set.
            boolean isNewConnection = odpsConnections.add(odpsConnection);
            _connMap.putIfAbsent(odpsService, odpsConnections);
            return isNewConnection;
        }
        // A Connection of any other type is not stored but is still reported as new.
        return true;
    }

    @Override
    @NotNull
    public OdpsService getOdpsService(@NotNull String endPoint, String odpsServiceAlias) throws MalformedOdpsEndpointException {
        // Matching ignores letter case, so endpoints that differ only in case resolve to the same
        // stored service.
        Optional<OdpsService> odpsService = _connMap.keySet().stream()
            .filter(k -> k.getEndpoint().equalsIgnoreCase(endPoint))
            .findFirst();
        if(odpsService.isPresent()) {
            return odpsService.get();
        }
        // The new service is not put into the map here; it becomes a key only once a connection
        // using it is added.
        return new OdpsService(odpsServiceAlias, endPoint);
    }

    @Override
    @NotNull
    public OdpsService getOdpsService(@NotNull String endPoint) throws MalformedOdpsEndpointException {
        // The endpoint doubles as the alias if a new service has to be created.
        return getOdpsService(endPoint, endPoint);
    }

    @Override
    @NotNull
    public OdpsConnection createOdpsConnection(@NotNull String name,
                                               @NotNull OdpsService odpsService,
                                               @NotNull String projectName,
                                               @NotNull OdpsAccess odpsAccess) throws ConnectionAlreadyExistsException {
        OdpsMeta odpsMeta = OdpsMeta.createOdpsSdkMetaWithLocalFileCache(odpsService, projectName, odpsAccess);
        OdpsConnection odpsConnection = new OdpsConnection(name, odpsService, projectName, odpsAccess, odpsMeta);
        boolean isNewConnection = addConnectionToMap(odpsConnection);
        if (!isNewConnection) {
            throw new ConnectionAlreadyExistsException();
        }
        return odpsConnection;
    }

    @Override
    public boolean removeOdpsConnection(@NotNull OdpsConnection odpsConnection) {
        OdpsService odpsService = odpsConnection.getOdpsService();
        Set<OdpsConnection> odpsConnections = _connMap.get(odpsService);
        // An emptied set stays in the map, so its service is still returned by getOdpsService.
        return odpsConnections != null && odpsConnections.remove(odpsConnection);
    }

    @Override
    @NotNull
    public List<OdpsConnection> getAllOdpsConnections() {
        return _connMap.values().stream()
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }

    @Override
    @NotNull
    public OdpsConnection getDummyOdpsConnection() {
        // Each call builds a new, unregistered connection backed by OdpsDummyMeta, so it never
        // appears in the list, the count or the persisted state.
        OdpsService dummyService = new OdpsService("dummyOdpsService", "");
        OdpsAccess.AccessKeyAccess dummyAccess = new OdpsAccess.AccessKeyAccess("fakeId", "fakeKey");
        OdpsMeta dummyMeta = new OdpsDummyMeta();
        return new OdpsConnection("dummyConnection", dummyService, "dummyProject",
                                  dummyAccess, dummyMeta);
    }

    @Override
    public int getConnectionCount() {
        return (int) _connMap.values().stream()
            .flatMap(Collection::stream)
            .count();
    }
}
