/*
 * Connects one IntelliJ project to the ODPS studio. It installs the project's task runner into the
 * shared StudioTaskManager, opens the explorer, terminal and (internal-only) robot tool windows,
 * and can register an ODPS project described by an `odps_config.ini` file in the project root.
 * `initComponent` runs first: it installs the runner and reads the config file. `projectOpened`
 * then creates the windows, runs the version check, and adds a frame listener that `projectClosed`
 * removes. The task manager and `LocalUDFUtil.userProjectPath` are shared by all open projects, so
 * whichever project was set up or activated last owns them.
 */
package com.aliyun.odps.studio.intellij.component.ui;

import com.aliyun.odps.compiler.compiler.Command;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalUDFUtil;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.intellij.component.control.IntelliJTaskRunner;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.ide.RobotWindow;
import com.aliyun.odps.studio.intellij.ide.debugger.OdpsRemoteManager;
import com.aliyun.odps.studio.intellij.version.StudioVersionChecker;
import com.aliyun.odps.studio.intellij.integration.terminal.OdpsTerminalWindow;
import com.aliyun.odps.studio.intellij.job.ui.list.JobExplorerWindow;
import com.aliyun.odps.studio.intellij.project.ui.ProjectExplorerWindow;
import com.aliyun.odps.studio.intellij.script.action.SetOdpsProjectAction;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.OdpsProjectAccess;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProjects;
import com.aliyun.odps.utils.StringUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.AbstractProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.JFrame;

public class OdpsStudioController extends AbstractProjectComponent {

    /**
     * Resolved against the project base path, so only a config file in the project root is read.
     */
    private static final String ACCESS_CONFIG_FILE = "odps_config.ini";
    private OdpsTerminalWindow odpsTerminalWindow;
    private ProjectExplorerWindow projectExplorerWindow;
    private JobExplorerWindow jobExplorerWindow;
    private RobotWindow robotWindow;
    private IntelliJTaskRunner taskRunner;

    private JFrame frame;

    /**
     * Stays null unless the config file exists, validates, and passes the connection test.
     */
    private StudioOdpsProject odpsProjectByConfigFile;

    public OdpsStudioController(Project project) {
        super(project);
        // Each project gets its own runner; it is only made the active one when passed to
        // StudioTaskManager.init.
        this.taskRunner = new IntelliJTaskRunner(myProject);
        // This static field is shared across projects; the last project to write it wins until a
        // frame activation resets it.
        LocalUDFUtil.userProjectPath = project.getBasePath();
    }


    // Dynamic listener
    private WindowListener changeTaskRunnerListener = new WindowAdapter() {
        @Override
        public void windowActivated(WindowEvent e) {
            StudioTaskManager.getInstance().init(taskRunner);
            LocalUDFUtil.userProjectPath = myProject.getBasePath();
        }
    };

    @Override
    public void initComponent() {
        StudioSettingsManager.getInstance().getStudioSettings().generalSettings
                .setEnableInternalFeatures(Environment.isInternal());

        StudioTaskManager.getInstance().init(taskRunner);

        prepareOdpsProjectByConfigFile();

    }

    @Override
    public void projectOpened() {
        {
            // The frame can be null; then no listener is added and projectClosed has nothing to
            // remove.
            frame = WindowManager.getInstance().getFrame(myProject);
            if (null != frame) {
                frame.addWindowListener(changeTaskRunnerListener);
            }
        }
        {
            // The null checks keep each window from being created twice if projectOpened runs more
            // than once.
            if (this.projectExplorerWindow == null) {
                this.projectExplorerWindow = new ProjectExplorerWindow(myProject);
                StudioManager.getInstance().getStudioLogger().info(OdpsStudioController.class, "ProjectExplorerWindow inited");
            }
            if (this.jobExplorerWindow == null) {
                this.jobExplorerWindow = new JobExplorerWindow(myProject);
                StudioManager.getInstance().getStudioLogger().info(OdpsStudioController.class, "JobExplorerWindow inited");
            }
            if (this.odpsTerminalWindow == null) {
                this.odpsTerminalWindow = new OdpsTerminalWindow(myProject);
                StudioManager.getInstance().getStudioLogger().info(OdpsStudioController.class, "OdpsTerminalWindow inited");
            }

            // The robot window is created only when the general settings report internal mode.
            if (this.robotWindow == null &&
                    StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isInternal()) {
                this.robotWindow = new RobotWindow(myProject);
                StudioManager.getInstance().getStudioLogger().info(OdpsStudioController.class, "RobotWindow inited");
            }
            // Deferred to the event queue; the field is non-null here because the block above has
            // just ensured it.
            ApplicationManager.getApplication().invokeLater(()->this.odpsTerminalWindow.createToolWindow());
        }
        // The cast expects the settings manager's checker to be a StudioVersionChecker; any other
        // type throws here and the rest of projectOpened is skipped.
        StudioVersionChecker studioVersionChecker
                = (StudioVersionChecker) StudioSettingsManager.getInstance().getVersionChecker();
        studioVersionChecker.checkForUpdate(myProject);

        if (ConfigUtil.isIDEA()) {
            OdpsRemoteManager.clearOutOfDateOdpsRemoteRunConfigurations(myProject);
        }
    }

    /**
     * Reads connection keys from the config file, validates them, and tests the connection. Only
     * when both succeed is the project registered, and a failure at either step is just logged as
     * a warning. For example, a base path "/work/demo" gives "/work/demo/odps_config.ini".
     */
    private void prepareOdpsProjectByConfigFile() {
        try {
            String accessFile = myProject.getBasePath() + File.separator + ACCESS_CONFIG_FILE;
            if (Files.exists(Paths.get(accessFile))) {
                Properties prop = Command.loadProperties(accessFile);

                OdpsProjectAccess access = new OdpsProjectAccess();
                access.setEndPoint(StringUtil.trimSpace(((String) prop.get("end_point"))));
                access.setProjectName(StringUtil.trimSpace((String) prop.get("project_name")));
                access.setAccessId(StringUtil.trimSpace((String) prop.get("access_id")));
                access.setAccessKey(StringUtil.trimSpace((String) prop.get("access_key")));
                access.setTunnelEndPoint(StringUtil.trimSpace((String) prop.get("tunnel_endpoint")));
                access.setLogviewHost(StringUtil.trimSpace((String) prop.get("log_view_host")));
                // A non-blank message means the settings are invalid, so no connection is
                // attempted.
                String validMsg = access.validate();
                if (StringUtils.isNotBlank(validMsg)) {
                    StudioManager.getInstance().getStudioLogger().warn(OdpsStudioController.class, validMsg);
                } else {
                    // A null result means the connection test passed.
                    String connMsg = OdpsUtil.testOdps(access);
                    if (connMsg != null) {
                        StudioManager.getInstance().getStudioLogger().warn(OdpsStudioController.class, connMsg);
                    } else {
                        odpsProjectByConfigFile = new StudioOdpsProject(access, null);
                        StudioOdpsProjects odpsProjects = StudioManager.getInstance().getStudioOdpsProjects();
                        // The project becomes this project's script project only if the shared
                        // list did not already contain it. addProject is called in both cases.
                        if (!odpsProjects.contains(odpsProjectByConfigFile)) {
                            SetOdpsProjectAction.setScriptOdpsProject(myProject, odpsProjectByConfigFile, myProject.getBaseDir(), true);
                        }
                        odpsProjects.addProject(odpsProjectByConfigFile);
                    }
                }
            }
        } catch (Throwable t) {
            // Catching Throwable keeps any failure, including an Error, from escaping
            // initComponent; it is only logged.
            StudioManager.getInstance().getStudioLogger().error(OdpsStudioController.class, "prepareOdpsProjectByConfigFile exception", t);
        }
    }

    @Override
    public void projectClosed() {
        if (null != frame) {
            frame.removeWindowListener(changeTaskRunnerListener);
        }
    }

    /**
     * Null until projectOpened has run.
     */
    public ProjectExplorerWindow getProjectExplorerWindow() {
        return projectExplorerWindow;
    }

    public JobExplorerWindow getJobExplorerWindow() {
        return jobExplorerWindow;
    }

    public OdpsTerminalWindow getOdpsTerminalWindow() {
        return odpsTerminalWindow;
    }

    /**
     * Null when the config file is absent, invalid, or unreachable, or its processing threw.
     */
    public StudioOdpsProject getOdpsProjectByConfigFile() {
        return odpsProjectByConfigFile;
    }
}
