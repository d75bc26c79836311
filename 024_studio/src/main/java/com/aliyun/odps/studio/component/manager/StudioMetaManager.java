/*
 * Singleton that gathers the tables and functions a SQL query references and has a DDLGenerator
 * write their DDL under the meta cache root taken from studio settings. refreshMeta parses the
 * query into two project-keyed maps held on the instance. It then builds a DDLGenCommand from the
 * project's props file and hands that command the same maps. Nothing in this class resets the maps
 * between calls.
 */
package com.aliyun.odps.studio.component.manager;

import com.aliyun.odps.compiler.DDLGenerator;
import com.aliyun.odps.compiler.compiler.CompilerInput;
import com.aliyun.odps.compiler.compiler.DDLGenCommand;
import com.aliyun.odps.compiler.compiler.StringCompilerInput;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.OdpsProjectAccess;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StudioMetaManager {

    private static final StudioMetaManager INSTANCE = new StudioMetaManager();

    public static StudioMetaManager getInstance() {
        return INSTANCE;
    }

    /**
     * One generator serves both the entity collection and the DDL generation.
     */
    private DDLGenerator myDdlGenerator = new DDLGenerator();
    private Map<String /* project */, Set<String> /* tables */> myTablesByProjectName = new HashMap<>();
    private Map<String /* project */, Set<String> /* functions */> myFunctionsByProjectName = new HashMap<>();

    private StudioMetaManager() {

    }

    /**
     * Default: remote metadata through the ODPS SDK, a copy on the local file system, synced
     * automatically.
     */
    private MetaStrategy DEFAULT_META_STRATEGY = new MetaStrategy(MetaSchemeType.ODPS_SDK, MetaSchemeType.LOCAL_FILESYSTEM, MetaSyncMethod.AUTOMATIC);

    public static class MetaStrategy {

        MetaSchemeType remoteScheme;
        MetaSchemeType localScheme;
        MetaSyncMethod syncMethod;

        public MetaStrategy(MetaSchemeType remoteScheme, MetaSchemeType localScheme, MetaSyncMethod syncMethod) {
            this.remoteScheme = remoteScheme;
            this.localScheme = localScheme;
            this.syncMethod = syncMethod;
        }
    }

    public enum MetaSyncMethod {
        MANUAL,
        AUTOMATIC;
    }

    public enum MetaSchemeType {
        ODPS_SDK,
        ODPS_META_MANAGER,
        LOCAL_FILESYSTEM,
        CUSTOM_DATABASE
    }

    /**
     * Builder that can be created only through withProject, because the constructor is private.
     */
    public static class MetaFilter {
        private Map<String, Set<String>> myTablesByProjectName = new HashMap<>();
        private Map<String, Set<String>> myFunctionsByProjectName = new HashMap<>();

        private MetaFilter() {

        }

        public static MetaFilter withProject(String projectName) {
            return new MetaFilter();
        }

        public MetaFilter includeTablesInSync(String projectName, String... tables) {

            return this;
        }
    }

    public void syncMeta() {

    }

    public void syncMeta(MetaFilter metaFilter) {

    }

    /**
     * A null project returns before anything is parsed or written. Collection must run first,
     * because the command takes the maps that collection has just filled.
     */
    public void refreshMeta(String queryName, String queryText, StudioOdpsProject odpsProject) {
        if (odpsProject == null) {
            return;
        }
        String odpsProjectName = odpsProject.getProjectName(); // If the SQL does not represent the specific project, need applying default project
        collectEntities(queryName, queryText, odpsProjectName);
        // Generated DDL goes under the metaCacheRoot of the general settings.
        String metaFileSystemRootDir = StudioSettingsManager.getInstance().getStudioSettings().generalSettings.metaCacheRoot;
        OdpsProjectAccess projectAccess = odpsProject.getProjectAccess();
        // An IOException from asPropsFile or generate is logged and shown through the UI instead
        // of propagating; other exceptions still escape.
        try {
            File propsFile = projectAccess.asPropsFile();
            // The props file is passed by its absolute path.
            DDLGenCommand ddlGenCommand = new DDLGenCommand(propsFile.getAbsolutePath(), null, metaFileSystemRootDir, false);
            ddlGenCommand.setTables(myTablesByProjectName);
            ddlGenCommand.setFunctions(myFunctionsByProjectName);
            myDdlGenerator.generate(ddlGenCommand, StudioLoggingManager.getInstance().getConsoleLogger());
        } catch (IOException e) {
            StudioUIManager.getInstance().getUI().logErrorAndNotice(StudioMetaManager.class, "refreshMeta exception", e);
        }
    }

    /**
     * Wraps the text as a named compiler input and lets the generator record the referenced tables
     * and functions in the shared maps, grouped by project. The given project is used for names
     * that carry no project.
     */
    private void collectEntities(String queryName, String queryText, String defaultProjectName) {
        CompilerInput query = new StringCompilerInput(queryName, queryText);
        myDdlGenerator.collectEntities(defaultProjectName, query, myTablesByProjectName, myFunctionsByProjectName, StudioLoggingManager.getInstance().getConsoleLogger());
    }
}
