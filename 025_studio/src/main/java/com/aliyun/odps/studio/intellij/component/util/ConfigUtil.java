/*
 * Gathers helpers that decide which files count as runnable script files and prepare their run
 * configurations and compile parameters. It also looks up the project's tool windows. A run is
 * typically prepared in three steps: buildDefaultParameters sets the target file and output
 * directory, initCompileParameters fills in compiler settings and the target project from
 * CompilerSettingUtil, and validateCompileParameters rejects incomplete parameters with an error
 * dialog. The remaining helpers find the current project, its bound data project, and the explorer
 * and job list views through the project's OdpsStudioController component.
 */
package com.aliyun.odps.studio.intellij.component.util;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQL;
import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQLFileType;
import com.aliyun.odps.studio.intellij.component.ui.IntelliJStudioUI;
import com.aliyun.odps.studio.intellij.component.ui.OdpsStudioController;
import com.aliyun.odps.studio.intellij.job.ui.list.JobExplorerWindow;
import com.aliyun.odps.studio.intellij.job.ui.list.JobListTableView;
import com.aliyun.odps.studio.intellij.project.ui.ProjectExplorerWindow;
import com.aliyun.odps.studio.intellij.script.OdpsModuleType;
import com.aliyun.odps.studio.intellij.script.OdpsRunConfiguration;
import com.aliyun.odps.studio.intellij.script.OdpsRunConfigurationType;
import com.aliyun.odps.studio.intellij.script.OdpsScriptVirtualFile;
import com.aliyun.odps.studio.intellij.script.OdpsSourceRootType;
import com.aliyun.odps.studio.job.submit.StudioCompileCommand;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.ide.scratch.ScratchFileType;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageUtil;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;

import java.io.File;
import java.util.List;
import java.util.Properties;

public class ConfigUtil {
    public static final int MODULE_WEIGHT = -1;
    public static final String MODULE_GROUP = "OdpsModuleGroup";
    public static final String PERSISTENCE_PREFIX = "MaxComputeStudio_";

    /**
     * True for files backed by a persistent id and for in-memory script files; every other kind of
     * file is treated as not compilable.
     */
    public static boolean shouldCompile(VirtualFile virtualFile) {
        return virtualFile instanceof VirtualFileWithId || virtualFile instanceof OdpsScriptVirtualFile;
    }

    /**
     * Accepts only id-backed files, explicitly excluding in-memory script files, whose type is the
     * OdpsQL file type or scratch files whose language resolves to OdpsQL. A null project always
     * gives false.
     */
    public static boolean isSourceOdpsScriptFile(Project project, VirtualFile virtualFile) {
        if (project != null && shouldCompile(virtualFile) && !(virtualFile instanceof OdpsScriptVirtualFile)) {
            FileType fileType = virtualFile.getFileType();
            if (fileType instanceof OdpsQLFileType) {
                return true;
            } else if (fileType instanceof ScratchFileType) {
                Language language = LanguageUtil.getLanguageForPsi(project, virtualFile);
                return language instanceof OdpsQL;
            }
        }
        return false;
    }

    /**
     * Returns the first run configuration of the OdpsRun type whose target file exactly equals
     * this file's path, or null if none matches.
     */
    public static RunnerAndConfigurationSettings getRunSettings(Project project, VirtualFile virtualFile) {
        RunManager manager = RunManager.getInstance(project);
        List<RunnerAndConfigurationSettings> configList = manager.getConfigurationSettingsList(new OdpsRunConfigurationType());
        for (RunnerAndConfigurationSettings config : configList) {
            StudioCompileCommand parameters = ((OdpsRunConfiguration) config.getConfiguration()).getParameters();
            if (virtualFile.getPath().equals(parameters.getTargetFile())) {
                return config;
            }
        }
        return null;
    }

    /**
     * Creates a configuration named after the file, attaches default parameters, registers it with
     * the run manager and returns it.
     */
    public static RunnerAndConfigurationSettings buildDefaultConfigurations(Project project, VirtualFile file) {
        StudioCompileCommand parameters = buildDefaultParameters(project, file);
        RunManager manager = RunManager.getInstance(project);
        RunnerAndConfigurationSettings configurationSettings = manager
                .createRunConfiguration(file.getName(), new OdpsRunConfigurationType().getFactory());
        ((OdpsRunConfiguration) configurationSettings.getConfiguration()).setParameters(parameters);
        manager.addConfiguration(configurationSettings, false);
        return configurationSettings;
    }

    /**
     * Builds default parameters for the file. When the file is not a source script an error box is
     * shown, but the parameters are still returned with no target file set, and
     * validateCompileParameters later rejects them.
     */
    public static StudioCompileCommand buildDefaultParameters(Project project, VirtualFile file) {
        StudioCompileCommand parameters = new StudioCompileCommand();

        if (isSourceOdpsScriptFile(project, file)) {
            parameters.setTargetFile(file.getPath());
        } else {
            IntelliJStudioUI.showErrorBox("OdpsQL execution error", "The file is not an OdpsQL script file.");
        }

        Module module = ModuleUtil.findModuleForFile(file, project);

        if (module != null && ModuleUtil.getModuleType(module) == OdpsModuleType.INSTANCE) {
            // The option key is the Target constant's name followed by "Path", read from modules
            // of the Odps module type only.
            String targetPath = module.getOptionValue(OdpsSourceRootType.Target.name() + "Path");
            if (targetPath != null) {
                parameters.setOutputBase(targetPath);
            }
        }

        // Files outside such a module, or in a module with no target path option, fall back to the
        // system temporary directory.
        if (parameters.getOutputBase() == null) {
            parameters.setOutputBase(System.getProperty("java.io.tmpdir"));
        }

        return parameters;
    }

    /**
     * Checks output directory, target file presence, that the target resolves to a virtual file
     * without refreshing, and target project, in that order. Only the first failure is reported.
     */
    public static boolean validateCompileParameters(StudioCompileCommand parameters) {
        if (parameters.getOutputBase() == null) {
            IntelliJStudioUI.showErrorBox(StudioBundle.msg("odps.sql.run.error.outputPathNotSet"));
            return false;
        }

        if (parameters.getTargetFile() == null) {
            IntelliJStudioUI.showErrorBox(StudioBundle.msg("odps.sql.run.error.scriptNotSet"));
            return false;
        }

        VirtualFile virtualFile = VfsUtil.findFileByIoFile(new File(parameters.getTargetFile()), false);
        if (virtualFile == null) {
            IntelliJStudioUI.showErrorBox(StudioBundle.msg("odps.sql.run.error.scriptNotSet"));
            return false;
        }

        if (parameters.getTargetProject() == null) {
            IntelliJStudioUI.showErrorBox(StudioBundle.msg("odps.sql.run.error.projectNotSet"));
            return false;
        }

        return true;
    }

    /**
     * Does nothing without a target file. Otherwise it overwrites the compiler settings and target
     * project on every call, and it creates empty properties and macros only when they are
     * missing.
     */
    public static void initCompileParameters(Project project, StudioCompileCommand parameters) {
        if (parameters.getTargetFile() == null) {
            return;
        }

        // Can be null if the path no longer resolves. The calls below then yield default compiler
        // settings and a project taken only from the controller.
        VirtualFile file = VfsUtil.findFileByIoFile(new File(parameters.getTargetFile()), false);

        CompilerSettings compilerSettings = CompilerSettingUtil.readCompilerSettingsFromVirtualFile(project, file);
        parameters.setCompilerSettings(compilerSettings);

        StudioOdpsProject odpsProject = getFileOdpsProject(project, file);
        parameters.setTargetProject(odpsProject);

        if (parameters.getProperties() == null) {
            parameters.setProperties(new Properties());
        }

        if (parameters.getMacros() == null) {
            parameters.setMacros(new Properties());
        }
    }

    /**
     * Compares the full product name case-insensitively against one fixed name.
     */
    public static boolean isIDEA() {
        return "IntelliJ IDEA".equalsIgnoreCase(ApplicationNamesInfo.getInstance().getFullProductName());
    }

    /**
     * Returns the first entry of the open projects array, or null when no project is open.
     */
    public static Project getCurrentProject() {
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        if (projects != null && projects.length > 0) {
            return projects[0];
        }
        return null;
    }

    public static StudioOdpsProject getOdpsProject(String endpoint, String projectName) {
        return StudioManager.getInstance().getStudioOdpsProjects().get(endpoint, projectName);
    }

    /**
     * A project bound to the file through its attributes takes priority; otherwise the project
     * comes from the controller's config file, and that lookup requires a non-null project.
     */
    public static StudioOdpsProject getFileOdpsProject(Project project, VirtualFile virtualFile) {
        StudioOdpsProject odpsProject = CompilerSettingUtil.readOdpsProjectFromVirtualFile(virtualFile);
        if (odpsProject == null) {
            odpsProject = project.getComponent(OdpsStudioController.class).getOdpsProjectByConfigFile();
        }
        return odpsProject;
    }

    /**
     * Returns null when the project is null or its explorer window has not been created.
     */
    public static ProjectExplorer getProjectExplorer(Project project) {
        if (project != null) {
            ProjectExplorerWindow window = project.getComponent(OdpsStudioController.class).getProjectExplorerWindow();
            if (window != null) {
                return window.getProjectExplorer();
            }
        }
        return null;
    }

    /**
     * Returns null when the project is null or the job explorer window does not exist.
     */
    public static JobListTableView getJobListTableView(Project project) {
        if (project != null) {
            JobExplorerWindow window = project.getComponent(OdpsStudioController.class).getJobExplorerWindow();
            if (window != null) {
                return window.getJobListTableView();
            }
        }
        return null;
    }
}
