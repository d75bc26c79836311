/*
 * Process-wide singleton holding the studio's shared services: the project list, user
 * authorization, logger, icon provider, browser worker, version string, and the job refresh and
 * queue services. Host start-up swaps most of them in through setters. The logger starts as a
 * console logger and the projects and authorization start as new instances, while icons, browser
 * worker and version stay null until set. changeMetaRoot queues one background metadata task per
 * current project through StudioTaskManager, so that manager must be initialised first.
 */
package com.aliyun.odps.studio.component.manager;

import com.aliyun.odps.studio.account.UserAuthorization;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.BrowserWorker;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.control.StudioIcons;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.StudioConsoleLogger;
import com.aliyun.odps.studio.ide.StudioLogger;
import com.aliyun.odps.studio.job.InstanceDataUpdater;
import com.aliyun.odps.studio.job.queue.JobQueueService;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProjects;

public final class StudioManager {
    private static final StudioManager INSTANCE = new StudioManager();
    public static final String DUMMY_IDENTIFIER = "_OdpsStudioZZZ";

    private StudioManager() {
    }

    public static StudioManager getInstance() {
        return INSTANCE;
    }

    private StudioOdpsProjects studioOdpsProjects = new StudioOdpsProjects();

    private UserAuthorization userAuthorization = new UserAuthorization();

    private StudioIcons icons;

    private StudioLogger logger = new StudioConsoleLogger();

    private String _version;

    private BrowserWorker browserWorker;

    /**
     * The refresh tasks of opened job views and the pollers of queue views; their threads start
     * with the first task.
     */
    private final InstanceDataUpdater instanceDataUpdater = new InstanceDataUpdater();
    private final JobQueueService jobQueueService = new JobQueueService();

    public void setStudioOdpsProjects(StudioOdpsProjects studioProject) {
        this.studioOdpsProjects = studioProject;
    }

    public void changeMetaRoot() {
        for (StudioOdpsProject odpsProject : studioOdpsProjects.getProjects()) {
            // The task name is a bundle message formatted with the project name, and each
            // anonymous task captures its own project.
            StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter(StudioBundle.msg("projectExplorerView.info.meta", odpsProject.getProjectName())) {
                @Override
                public void run(ProgressIndicator indicator) {
                    // Synced is cleared before the metadata work and set again only after
                    // changeMetaRoot returns, so if that call throws, the flag stays false.
                    odpsProject.setSynced(false);
                    odpsProject.getMeta().changeMetaRoot(indicator, odpsProject);
                    odpsProject.setSynced(true);
                }
            });
        }
    }

    public StudioOdpsProjects getStudioOdpsProjects() {
        return studioOdpsProjects;
    }

    public UserAuthorization getUserAuthorization() {
        return userAuthorization;
    }

    public void setUserAuthorization(UserAuthorization auth) {
        this.userAuthorization = auth;
    }

    public void setIconProvider(StudioIcons iconsProvider) {
        this.icons = iconsProvider;
    }

    public void setStudioLogger(StudioLogger studioLogger) {
        this.logger = studioLogger;
    }

    public StudioLogger getStudioLogger() {
        return logger;
    }

    /**
     * Static shortcut that returns null until setIconProvider has been called.
     */
    public static StudioIcons icons() {
        return getInstance().icons;
    }

    public String getCurrentVersion() {
        return _version;
    }

    public void setCurrentVersion(String version) {
        this._version = version;
    }

    public InstanceDataUpdater getInstanceDataUpdater() {
        return instanceDataUpdater;
    }

    public JobQueueService getJobQueueService() {
        return jobQueueService;
    }

    public BrowserWorker getBrowserWorker() {
        return browserWorker;
    }

    public void setBrowserWorker(BrowserWorker browserWorker) {
        this.browserWorker = browserWorker;
    }
}
