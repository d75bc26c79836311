/*
 * Persists the studio's ODPS project list to the IDE's application config, while the list itself
 * lives in the project registry held by StudioManager. When saving, the platform calls getState,
 * which exports the registry as an array. At startup it calls loadState, which passes the stored
 * array back into the registry. Two private helpers translate between OdpsConnection objects and a
 * flat record holding an access id, key, endpoint and project name.
 */
package com.aliyun.odps.studio.intellij;

import com.aliyun.odps.studio.component.exception.MalformedOdpsEndpointException;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.project.connection.Connection;
import com.aliyun.odps.studio.project.connection.OdpsAccess;
import com.aliyun.odps.studio.project.connection.OdpsConnection;
import com.aliyun.odps.studio.project.connection.OdpsService;
import com.aliyun.odps.studio.project.connection.StudioConnectionManager;
import com.aliyun.odps.studio.project.meta.OdpsMeta;
import com.aliyun.odps.studio.project.odps.StudioOdpsProjects;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The state is written under the name StudioOdpsProjects to odpsprojects.xml in the application
 * config directory, and getComponentName returns the same string.
 */
@State(
    name = "StudioOdpsProjects",
    storages = {
        @Storage(
            file = "$APP_CONFIG$/odpsprojects.xml"
        )
    }
)
public class IntelliJOdpsProjects implements ApplicationComponent,
        PersistentStateComponent<com.aliyun.odps.studio.project.odps.StudioOdpsProject[]> {

    // Nothing to set up or release here, because the project registry is owned by StudioManager
    // rather than by this component.
    @Override
    public void initComponent() {

    }

    @Override
    public void disposeComponent() {

    }

    @NotNull
    @Override
    public String getComponentName() {
        return "StudioOdpsProjects";
    }

    @Nullable
    @Override
    public com.aliyun.odps.studio.project.odps.StudioOdpsProject[] getState() {

        StudioOdpsProjects odpsProjects = StudioManager.getInstance().getStudioOdpsProjects();
        return odpsProjects.toArray();
    }

    @Override
    public void loadState(com.aliyun.odps.studio.project.odps.StudioOdpsProject[] studioOdpsProjects) {
        StudioOdpsProjects odpsProjects = StudioManager.getInstance().getStudioOdpsProjects();
        odpsProjects.load(studioOdpsProjects);
    }

    // Casts each connection to OdpsConnection, so any other Connection type throws
    // ClassCastException; project name and endpoint are always copied into the record.
    private StudioOdpsProject[] convertToOdpsProjects(Connection[] connections) {
        return Arrays.stream(connections)
            .map((conn) -> {
                OdpsConnection odpsConnection = (OdpsConnection) conn;
                StudioOdpsProject project = new StudioOdpsProject();
                OdpsProjectAccess projectAccess = new OdpsProjectAccess();
                project.projectAccess = projectAccess;
                OdpsAccess odpsAccess = odpsConnection.getOdpsAccess();
                // Only access-key credentials are copied, and the secret goes into accessKey; any
                // other access type leaves accessId and accessKey null.
                if (odpsAccess instanceof OdpsAccess.AccessKeyAccess) {
                    projectAccess.accessId = ((OdpsAccess.AccessKeyAccess) odpsAccess).getAccessId();
                    projectAccess.accessKey = ((OdpsAccess.AccessKeyAccess) odpsAccess).getAccessSecret();
                }
                projectAccess.projectName = odpsConnection.getProjectName();
                projectAccess.endPoint = odpsConnection.getOdpsService().getEndpoint();
                return project;
            })
            .toArray(StudioOdpsProject[]::new);
    }

    // Projects whose projectAccess is null are filtered out before conversion. For the rest, the
    // project name serves as both the connection name and the ODPS project name.
    private Connection[] convertToConnections(StudioOdpsProject[] state) {
        return Arrays.stream(state)
            .filter((proj) -> proj.projectAccess != null)
            .map((proj) -> {
                try {
                    OdpsAccess access = new OdpsAccess.AccessKeyAccess(
                        proj.projectAccess.accessId, proj.projectAccess.accessKey);
                    // Resolves the stored endpoint through StudioConnectionManager; a
                    // MalformedOdpsEndpointException from there is caught below.
                    OdpsService service = StudioConnectionManager.getInstance()
                        .getOdpsService(proj.projectAccess.endPoint);
                    return new OdpsConnection(
                        proj.projectAccess.projectName,
                        service,
                        proj.projectAccess.projectName,
                        access,
                        OdpsMeta.createOdpsSdkMetaWithLocalFileCache(
                            service, proj.projectAccess.projectName, access
                        )
                    );
                } catch (MalformedOdpsEndpointException e) {
                    return null;
                }
            })
            .toArray(Connection[]::new);
    }

    // Flat holder with public fields; convertToOdpsProjects fills only projectAccess, leaving
    // baseUrl and synced unset.
    public class StudioOdpsProject {
        public String baseUrl;
        public String synced;
        public OdpsProjectAccess projectAccess;
    }

    // Credentials, endpoint and project name for one project, as read and written by the two
    // converters above.
    public class OdpsProjectAccess {
        public String accessId;
        public String accessKey;
        public String endPoint;
        public String projectName;
    }
}
