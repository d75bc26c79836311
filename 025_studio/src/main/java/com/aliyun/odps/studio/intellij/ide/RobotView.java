/*
 * Shows a web-based robot page inside a login-aware panel and ties it to the IDE's account and
 * tool-window state. Once the classpath HTML page loads, a Service object is attached to the
 * page's window so its scripts can call back into Java for user info, the robot name, environment
 * details, notifications and links. Account events decide availability: only a StudioUserAccount
 * with the ALI_WORK login type keeps the tool window available and loads the robot page. WebEngine
 * work goes through Platform.runLater and tool-window changes through invokeLater, so each runs on
 * its own UI thread.
 */
package com.aliyun.odps.studio.intellij.ide;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.studio.account.AccountChangeListener;
import com.aliyun.odps.studio.integration.account.LoginUtil;
import com.aliyun.odps.studio.account.OdpsAccount;
import com.aliyun.odps.studio.account.StudioUserAccount;
import com.aliyun.odps.studio.account.controller.OdpsAccountManager;
import com.aliyun.odps.studio.account.model.LoginType;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.manager.UserStatisticManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.MyHttpClient;
import com.aliyun.odps.studio.ide.StudioLogger;
import com.aliyun.odps.studio.intellij.StudioMain;
import com.aliyun.odps.studio.intellij.integration.account.BaseUserLoginPanel;
import com.aliyun.odps.studio.intellij.project.WebViewService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;
import com.intellij.openapi.wm.ex.ToolWindowManagerListener;

import java.io.IOException;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import netscape.javascript.JSObject;

import org.jetbrains.annotations.NotNull;

public class RobotView extends BaseUserLoginPanel implements AccountChangeListener {
    private static final StudioLogger logger = StudioManager.getInstance().getStudioLogger();
    /**
     * Resolved from the classpath once at class load; if the resource were absent, getResource
     * would return null and class initialisation would fail.
     */
    private static final String robotUrl = RobotView.class.getResource("/html/robot/robot.html").toString();
    /**
     * Same bundle key as RobotWindow.TOOL_WINDOW_ID, so both classes look up the same registered
     * tool window.
     */
    private final String ROBOT_WINDOW_ID = StudioBundle.msg("robot.toolwindow.id");
    private static final String QUERY_ROBOT_NAME = String.format("%s/getRobotName",  "http://service.example/robot-service");
    private ToolWindowManagerEx manager;

    public RobotView(Project project) {
        super(robotUrl);
        setSize(1000, 1000);
        setVisible(true);
        // manager must be set before initUI runs, because setToolWindowAvailable looks the window
        // up through it.
        manager = (ToolWindowManagerEx) ToolWindowManager.getInstance(project);
        initUI();
    }

    private void initUI() {
        // Listeners go in first so account changes after construction still reach this panel; with
        // no one logged in, the check below is skipped and availability is left to accountAdded.
        initListener();

        if (LoginUtil.isLogin()) {
            StudioUserAccount userAccount = (StudioUserAccount) OdpsAccountManager.getInstance().getAccountByName("STUDIO_USER_ACCOUNT");
            // Example: a user logged in with any type other than ALI_WORK gets the window made
            // unavailable plus a warning; an ALI_WORK user changes nothing here.
            if (userAccount.getLoginType() != LoginType.ALI_WORK) {
                setToolWindowAvailable(false);
                StudioUIManager.getInstance().getUI().showWarnNotifications("Warnning",
                    StudioBundle.msg("odps.project.action.aliyunUser.forbid.message"), null, null);
            }
        }
    }

    @Override
    protected void webViewLoadSuccess(WebEngine engine) {
        // A new Service and a new tool-window listener are created on every successful load;
        // setMember then publishes the Service as window.Service so page scripts can call its
        // public methods.
        Service service = new Service(engine);
        JSObject win = (JSObject) engine.executeScript("window");
        service.initSize();
        service.addToolWindowManagerListener();
        win.setMember("Service", service);
    }

    @Override
    protected void loginFailed(Exception e) {
        super.loginFailed(e);
        // The engine must be driven from the JavaFX thread, so the reload to the studio index page
        // is queued with runLater after the base handling.
        Platform.runLater(() -> {
            engine.load(LoginUtil.getStudioIndexPage());
        });
    }

    private void initListener() {
        addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                // Fires each time the panel joins a shown hierarchy, so every opening is counted,
                // not just the first.
                ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.INTEGRATION_OPEN_ROBOT);
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {

            }

            @Override
            public void ancestorMoved(AncestorEvent event) {

            }
        });
        // Adding this panel to the account manager's shared listener list is what makes
        // accountAdded and accountDeleted below get called.
        OdpsAccountManager.getInstance().listeners.add(this);
    }

    @Override
    public void accountAdded(OdpsAccount account) {
        // Only StudioUserAccount changes matter; e.g. adding an ALI_WORK user makes the window
        // available and reloads the robot page, while any other login type only hides the window.
        if (account instanceof StudioUserAccount) {
            if (((StudioUserAccount) account).getLoginType() != LoginType.ALI_WORK) {
                setToolWindowAvailable(false);
            } else {
                setToolWindowAvailable(true);
                Platform.runLater(() -> {
                    engine.load(robotUrl);
                });
            }
        }
    }

    @Override
    public void accountDeleted(OdpsAccount account) {
        if (account instanceof StudioUserAccount) {
            // Deleting the studio user sends the page back to the index page; tool-window
            // availability is left as it was.
            Platform.runLater(() -> {
                engine.load(LoginUtil.getStudioIndexPage());
            });
        }
    }

    @Override
    public void accountUpdated(OdpsAccount oldValue, OdpsAccount newValue) {

    }

    @Override
    public void defaultAccountChanged(OdpsAccount oldValue, OdpsAccount newValue) {

    }

    private void setToolWindowAvailable(boolean available) {
        // The window is looked up now, but its availability changes later on the IDE event thread.
        ToolWindow window = manager.getToolWindow(ROBOT_WINDOW_ID);
        ApplicationManager.getApplication().invokeLater(()->{
            window.setAvailable(available, null);
        });
    }

    /**
     * Inner class so the page bridge can reach this panel's manager and engine; visible is the
     * Java side's record of whether the robot tool window is shown, which the page learns about
     * through changeState().
     */
    public class Service extends WebViewService {
        private boolean visible = false;

        public void addToolWindowManagerListener() {
            manager.addToolWindowManagerListener(new ToolWindowManagerListener() {
                @Override
                public void toolWindowRegistered(@NotNull String s) {

                }

                @Override
                public void stateChanged() {
                    ToolWindow toolWindow = manager.getToolWindow(ROBOT_WINDOW_ID);
                    if (toolWindow != null) {
                        // Acts only when visibility differs from the cached flag. Example: flag
                        // false, window opened, so true differs and changeVisibleState flips the
                        // flag to true; the next state event sees true equal to true and does
                        // nothing.
                        final boolean _visible = toolWindow.isVisible();
                        if (_visible != visible) {
                            changeVisibleState();
                        }
                    }
                }
            });
        }

        public Service(WebEngine engine) {
            super(engine, RobotView.this);
        }

        private void initVisible() {
            ToolWindow window = manager.getToolWindow(ROBOT_WINDOW_ID);
            if (window != null)
                visible = window.isVisible();
        }

        public String getUserInfo() {
            // For an ALI_WORK user, returns JSON with userId, nickName and the freshly read
            // visible flag; for any other login type, returns an empty string.
            StudioUserAccount studioUserAccount = (StudioUserAccount) OdpsAccountManager.getInstance().getAccountByName("STUDIO_USER_ACCOUNT");
            if (studioUserAccount.getLoginType() == LoginType.ALI_WORK) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userId", studioUserAccount.getUserDetail().getBucId());
                jsonObject.put("nickName", studioUserAccount.getUserDetail().getNick());
                initVisible();
                jsonObject.put("visible", visible);
                return jsonObject.toJSONString();
            } else {
                return "";
            }
        }

        public String getRobotName() {
            // Returns the response body as a string; on IOException it logs a warning and returns
            // null, so the page must cope with a null name.
            try {
                return MyHttpClient.doGetString(QUERY_ROBOT_NAME);
            } catch (IOException e) {
                logger.warn(RobotView.class, "fail to query robot name from server", e);
            }

            return null;
        }

        public void changeVisibleState() {
            // Flips the flag without reading the window, then runs the page script on the JavaFX
            // thread; a script error is printed, not passed back to the caller.
            visible = !visible;
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        engine.executeScript("changeState()");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        public void messageNotification(String message) {
            StudioUIManager.getInstance().getUI().showInfoNotification(StudioBundle.msg("robot.toolwindow.id"),
                StudioBundle.msg("robot.notification.content") + message, null);
        }

        public void openUrlInBrowser(String url){
            StudioManager.getInstance().getBrowserWorker().openUrl(url);
        }

        public String getEnvInfo(){
            JSONObject obj = new JSONObject();
            // Keys are bundle texts rather than fixed names, so the JSON field names depend on the
            // bundle in use.
            obj.put(StudioBundle.msg("robot.environment.os"), System.getProperty("os.name"));

            obj.put(StudioBundle.msg("robot.enviroment.java"), System.getProperty("java.version"));
            obj.put(StudioBundle.msg("robot.enviroment.studio"), StudioMain.VERSION);
            obj.put(StudioBundle.msg("robot.enviroment.intellij"),  UserStatisticManager.getInstance().getUserStatistic().getIdeaInfo());

            return obj.toString();
        }
    }
}
