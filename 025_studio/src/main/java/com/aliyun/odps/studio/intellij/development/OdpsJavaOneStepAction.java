/*
 * Runs the one-step build-and-deploy flow for an ODPS Java class in a Maven module.
 * actionPerformed needs a project explorer and a resolvable Maven home. It resolves the selected
 * file to a runtime class name and DevType through getOdpsClass, then opens a DevOneStepPanel
 * filled with the expected jar path and the saved checkpoints. On OK, mvnCleanPackage runs "clean
 * package", and a background thread waits for that process to end before calling
 * addResourceAndFunction; a non-zero exit code skips the deploy. getOdpsClass accepts only files
 * under the Maven source roots, as checked by isFileInMavenSources.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.development.DeploySaveRecord;
import com.aliyun.odps.studio.development.DevOneStepPanel;
import com.aliyun.odps.studio.development.DevType;
import com.aliyun.odps.studio.integration.base.entity.BaseSavedRecord;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.DataWorksIntegrationUtil;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.intellij.execution.JavaExecutionUtil;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.ide.highlighter.JavaFileType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.idea.maven.execution.MavenRunConfigurationType;
import org.jetbrains.idea.maven.execution.MavenRunner;
import org.jetbrains.idea.maven.execution.MavenRunnerParameters;
import org.jetbrains.idea.maven.execution.MavenRunnerSettings;
import org.jetbrains.idea.maven.project.MavenGeneralSettings;
import org.jetbrains.idea.maven.project.MavenProject;
import org.jetbrains.idea.maven.project.MavenProjectsManager;
import org.jetbrains.idea.maven.utils.MavenUtil;

public class OdpsJavaOneStepAction extends OdpsDevOneStepAction {

    @Override
    public void actionPerformed(AnActionEvent event) {
        Project project = event.getProject();
        ProjectExplorer projectExplorer = ConfigUtil.getProjectExplorer(project);
        // Without a project explorer the action does nothing and shows no message.
        if (projectExplorer == null) {
            return;
        }
        MavenProjectsManager projectsManager = MavenProjectsManager.getInstance(project);
        // The configured Maven home is resolved to a directory. A null result means no usable
        // Maven install, and the action stops with an error dialog before usage is counted.
        File mavenHome = MavenUtil.resolveMavenHomeDirectory(projectsManager.getGeneralSettings().getMavenHome());
        if (mavenHome == null) {
            Messages.showErrorDialog(StudioBundle.msg("oneStep.dialog.noMaven"), "no maven home");
            return;
        }

        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.UDF_DEPLOY_JAVA_UDF);

        VirtualFile virtualFile = event.getData(PlatformDataKeys.VIRTUAL_FILE);
        // Gives the runtime class name and the DevType; the class name is used as the main class
        // in the panel.
        Pair<String, DevType> classAndType = getOdpsClass(project, virtualFile);

        String mainClass = classAndType.getFirst();

        MavenProject mavenProject = projectsManager.findContainingProject(virtualFile);
        // Points at the jar that the later build will produce, so the panel can show the path
        // before the file exists.
        String resourceFile = getPackageFile(mavenProject);

        // Saved deploy, resource and function records for this file are handed to the panel.
        DeploySaveRecord deploySaveRecord = OdpsDevOneStepAction.readCheckPoint(virtualFile);
        BaseSavedRecord resourceCheckpoint = DataWorksIntegrationUtil.readCheckPoint(
            virtualFile, DataWorksIntegrationUtil.BASE_RESOURCE_CHECK_POINT);
        BaseSavedRecord functionCheckpoint = DataWorksIntegrationUtil.readCheckPoint(
            virtualFile, DataWorksIntegrationUtil.BASE_FUNCTION_CHECK_POINT);
        DevOneStepPanel form = new DevOneStepPanel(
            projectExplorer, classAndType.getSecond(), resourceFile, mainClass, deploySaveRecord, resourceCheckpoint, functionCheckpoint);
        // Function types get their own dialog title; every other type uses the general Java title.
        String title = classAndType.getSecond().isFunction()
            ? StudioBundle.msg("oneStep.dialog.javaFunctionTitle") : StudioBundle.msg("oneStep.dialog.javaTitle");
        DialogBuilder dialog = new DialogBuilder()
            .title(title)
            .centerPanel(form);
        dialog.setOkOperation(() -> {
            // Invalid input returns without closing, so the dialog stays open for correction.
            if (!form.validateInput()) {
                return;
            }
            // The dialog is closed before the build starts, so the Maven run and the deploy take
            // place after it is gone.
            dialog.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
            // build the jar first, then deploy it once the maven process has finished
            mvnCleanPackage(project, mavenHome.getPath(), virtualFile,
                descriptor -> new Thread(() -> {
                    // The callback receives the run's descriptor once Maven has started. The
                    // waiting happens on a new thread, so polling does not block the thread that
                    // runs the callback.
                    try {
                        ProcessHandler ph = descriptor.getProcessHandler();
                        // Checks every 500 ms until the Maven process ends. A null handler skips
                        // the wait.
                        while (ph != null && !ph.isProcessTerminated()) {
                            Thread.sleep(500L);
                        }
                        Integer exitCode = ph == null ? null : ph.getExitCode();
                        // A missing exit code or 0 counts as success. Any other code, such as 1
                        // from a failed build, skips the deploy.
                        if (exitCode != null && exitCode != 0) {
                            return;
                        }
                        // Deploys only after the build has finished. Exceptions from the deploy or
                        // from the wait are caught and dropped.
                        addResourceAndFunction(project, virtualFile, form, classAndType);
                    } catch (Exception ignored) {
                    }
                }).start());
        });
        dialog.setHelpId(StudioHelpManagerImpl.HelpID.ADD_RESOURCE.getHelpId());
        dialog.show();
    }

    @Override
    public Pair<String, DevType> getOdpsClass(Project project, VirtualFile virtualFile) {
        // Returns null, meaning no deployable class, in each of these cases: no project or file, a
        // non-Java file, a file outside the Maven source roots, or a class OdpsDevUtil does not
        // recognise.
        if (project == null || virtualFile == null) {
            return null;
        }
        if (virtualFile.getFileType() instanceof JavaFileType) {
            MavenProjectsManager projectsManager = MavenProjectsManager.getInstance(project);
            MavenProject mavenProject = projectsManager.findContainingProject(virtualFile);
            if (mavenProject != null && isFileInMavenSources(mavenProject, virtualFile)) {
                Pair<PsiClass, DevType> classAndType = OdpsDevUtil.getOdpsJavaClass(project, virtualFile);
                if (classAndType != null) {
                    String javaMainClass = JavaExecutionUtil.getRuntimeQualifiedName(classAndType.getFirst());
                    // The PSI class is replaced by its runtime qualified name, which is the form
                    // the panel receives as the main class.
                    return new Pair<>(javaMainClass, classAndType.second);
                }
            }
        }
        return null;
    }

    public static void mvnCleanPackage(Project project, String mavenHome, VirtualFile virtualFile, ProgramRunner.Callback callback) {
        Module module = ModuleUtil.findModuleForFile(virtualFile, project);
        // Maven runs in the directory that holds the module file.
        String modulePath = new File(module.getModuleFilePath()).getParent();
        // The goal string is split into the list ['clean', 'package'], and no profiles are passed.
        MavenRunnerParameters parameters =
            new MavenRunnerParameters(true, modulePath, Arrays.asList(ParametersList.parse("clean package")), Collections.emptyList());
        MavenGeneralSettings generalSettings = new MavenGeneralSettings();
        // Only the Maven home is set on a fresh settings object; all other general options keep
        // their defaults.
        generalSettings.setMavenHome(mavenHome);
        // The runner settings are cloned, so clearing the properties and turning tests on affect
        // only this run, not the project's stored settings.
        MavenRunnerSettings runnerSettings = MavenRunner.getInstance(project).getSettings().clone();
        runnerSettings.setMavenProperties(new LinkedHashMap<>());
        runnerSettings.setSkipTests(false);
        MavenRunConfigurationType.runConfiguration(project, parameters, generalSettings, runnerSettings, callback);
    }

    public static String getPackageFile(MavenProject mavenProject) {
        // For example, build directory '/p/target', final name 'udf-1.0' and packaging 'jar' give
        // '/p/target/udf-1.0.jar', with the platform separator.
        return mavenProject.getBuildDirectory()
            + File.separator
            + mavenProject.getFinalName()
            + "." + mavenProject.getPackaging();
    }

    public static boolean isFileInMavenSources(MavenProject mavenProject, VirtualFile virtualFile) {
        List<String> sources = mavenProject.getSources();
        // A project with no source roots never matches.
        if (sources == null || sources.isEmpty()) {
            return false;
        }
        // Passing the path through File converts it to the platform's separator form before the
        // prefix test.
        String filePath = new File(virtualFile.getPath()).getPath();
        for (String source : sources) {
            // A plain string-prefix test: '/p/src/main/java/A.java' matches the root
            // '/p/src/main/java'.
            if (filePath.startsWith(source)) {
                return true;
            }
        }
        return false;
    }
}
