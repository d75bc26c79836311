/*
 * Decides which ODPS project a SQL script file in an IntelliJ project runs against. Construction
 * does two things in order. It moves old file-to-project entries from studio settings onto the
 * files themselves. It then tries to build a project from an odps_config.ini file in the project's
 * base directory. Lookups prefer a file's own binding and fall back to the config-file project.
 * The first time that project is registered, a background task binds every leaf under the base
 * directory to it and syncs script meta.
 */
package com.aliyun.odps.studio.intellij.script;

import com.aliyun.odps.compiler.compiler.Command;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.util.CompilerSettingUtil;
import com.aliyun.odps.studio.intellij.component.util.ResourceEditorUtil;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.OdpsProjectAccess;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProjects;
import com.aliyun.odps.utils.StringUtils;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class OdpsqlEditorController {
    /**
     * Looked up only directly under the project base path, not in subdirectories.
     */
    private static final String ACCESS_CONFIG_FILE = "odps_config.ini";
    private Project project;
    /*
     * an odps project read from odps config file(name is the static value 'odps_config.ini'),
     * might be null.
     */
    private StudioOdpsProject odpsProjectByConfigFile;

    /**
     * Both setup steps run once here; calling setProject later repeats neither.
     */
    public OdpsqlEditorController(Project project) {
        this.project = project;
        transferLagacyScriptProjectMapping();
        prepareOdpsProjectByConfigFile();
    }

    public StudioOdpsProject getSqlFileTargetProject(VirtualFile virtualFile) {
        /*
         * Odps project bound from system setting by virtual file has highest priority.
         */
        StudioOdpsProject odpsProject = CompilerSettingUtil.readOdpsProjectFromVirtualFile(virtualFile);
        if (odpsProject == null) {
            /*
             * if not found from project setting, then find it from odps config file.
             */
            odpsProject = odpsProjectByConfigFile;
        }
        // May be null when the file has no binding and no usable config file was found.
        return odpsProject;
    }

    /**
     * Migrates settings entries whose key starts with this project's location hash. Each matching
     * entry is removed whether or not its file still exists, so migration happens at most once per
     * entry.
     */
    private void transferLagacyScriptProjectMapping() {
        HashMap<String, String> vfileToProjectMap =
                StudioSettingsManager.getInstance().getStudioSettings().odpsQLSettings.projectVfileToProjectMap;
        if (null != vfileToProjectMap && !vfileToProjectMap.isEmpty()) {
            Iterator<Map.Entry<String, String>> iterator = vfileToProjectMap.entrySet().iterator();
            String prefix = project.getLocationHash();

            while (iterator.hasNext()) {
                final Map.Entry<String, String> entry = iterator.next();
                if (entry.getKey().startsWith(prefix)) {
                    // Strips the hash to recover the path; a key made of the hash followed by a
                    // path yields just that path.
                    String filePath = entry.getKey().replaceFirst(prefix, "");
                    // Passing false looks the file up without refreshing the VFS, so only files it
                    // already knows are found.
                    VirtualFile virtualFile = VfsUtil.findFileByIoFile(new File(filePath), false);
                    /*
                     * Binding from file to odps project.
                     */
                    if (null != virtualFile) {
                        StudioOdpsProject odpsProject =
                                StudioManager.getInstance().getStudioOdpsProjects().get(null, entry.getValue());
                        CompilerSettingUtil.bindOdpsProjectToVirtualFile(virtualFile, odpsProject);
                    }
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Any failed step returns early and leaves odpsProjectByConfigFile null. Any Throwable is
     * logged rather than thrown, so a broken config file does not stop construction.
     */
    private void prepareOdpsProjectByConfigFile() {
        try {
            String accessFile = project.getBasePath() + File.separator + ACCESS_CONFIG_FILE;
            if (Files.exists(Paths.get(accessFile))) {
                Properties prop = Command.loadProperties(accessFile);
                OdpsProjectAccess access = new OdpsProjectAccess();
                // Missing keys give null, which trimSpace passes through unchanged for validate to
                // report.
                access.setEndPoint(trimSpace((String) prop.get("end_point")));
                access.setProjectName(trimSpace((String) prop.get("project_name")));
                access.setAccessId(trimSpace((String) prop.get("access_id")));
                access.setAccessKey(trimSpace((String) prop.get("access_key")));
                access.setTunnelEndPoint(trimSpace((String) prop.get("tunnel_endpoint")));
                // A non-blank message means the settings are incomplete or invalid. It is logged
                // as a warning and the file is ignored.
                String validMsg = access.validate();
                if (StringUtils.isNotBlank(validMsg)) {
                    StudioManager.getInstance().getStudioLogger().warn(OdpsqlEditorController.class, validMsg);
                    return;
                }
                // A non-null message means the test connection failed.
                String connMsg = OdpsUtil.testOdps(access);
                if (null != connMsg) {
                    StudioManager.getInstance().getStudioLogger().warn(OdpsqlEditorController.class, connMsg);
                    return;
                }

                odpsProjectByConfigFile = new StudioOdpsProject(access, null);
                StudioOdpsProjects odpsProjects = StudioManager.getInstance().getStudioOdpsProjects();
                // The meta sync runs only if the project was not already registered; the
                // addProject call below runs either way.
                if (!odpsProjects.contains(odpsProjectByConfigFile)) {
                    ProgressManager.getInstance().run(new Task.Backgroundable(project,
                            StudioBundle.msg("odps.script.meta.sync"), false) {
                        @Override
                        public void run(final ProgressIndicator progressIndicator) {
                            // The IntelliJ indicator is wrapped so meta sync stops when IntelliJ
                            // reports cancellation.
                            odpsProjectByConfigFile.getMeta().sync(new com.aliyun.odps.studio.component.control.ProgressIndicator() {
                                @Override
                                public boolean isCanceled() {
                                    return progressIndicator.isCanceled();
                                }
                            }, odpsProjectByConfigFile.getProjectName());

                            // Binds and syncs every file under the base directory, which also
                            // overrides bindings made during migration.
                            syncScriptMeta(progressIndicator, project, project.getBaseDir());
                        }
                    });
                }
                odpsProjects.addProject(odpsProjectByConfigFile);
            }
        } catch (Throwable ct) {
            StudioManager.getInstance().getStudioLogger().error(OdpsqlEditorController.class,
                    "prepareOdpsProjectByConfigFile exception", ct);
        }
    }

    /**
     * Walks the tree depth-first. Any entry with no children, including an empty directory, is
     * treated as a script and bound to the config-file project.
     */
    private void syncScriptMeta(com.intellij.openapi.progress.ProgressIndicator progressIndicator,
                                Project project, VirtualFile virtualFile) {
        VirtualFile[] children = virtualFile.getChildren();
        if (null != children && children.length > 0) {
            for (VirtualFile child : children) {
                syncScriptMeta(progressIndicator, project, child);
            }
        } else {
            CompilerSettingUtil.bindOdpsProjectToVirtualFile(virtualFile, odpsProjectByConfigFile);
            ResourceEditorUtil.syncMetaInScriptFile(progressIndicator, project, virtualFile, null);
        }
    }

    /**
     * Returns null for null input, so absent properties stay distinguishable from blank ones.
     */
    private String trimSpace(String value) {
        if (null != value) {
            return value.trim();
        }
        return value;
    }

    public Project getProject() {
        return project;
    }

    /**
     * Changes only the stored reference; the migration and config-file project already built for
     * the old project are kept.
     */
    public void setProject(Project project) {
        this.project = project;
    }
}
