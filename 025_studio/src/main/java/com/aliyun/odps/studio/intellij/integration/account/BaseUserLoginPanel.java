/*
 * Hosts a JavaFX web page inside a Swing panel for signing in, and turns a finished sign-in into a
 * stored studio account. createUI builds the web view on the JavaFX thread and loads either
 * originalUrl or the studio index page. When a page finishes loading at a matching scheme, host
 * and port, the panel itself is set on the page's window as myBridge, so page script can call
 * loginSuccess. loginSuccess reads the cookies for the given domain, calls afterLogin, then
 * fetches user detail, access key and photo in a background task, registers the account and
 * refreshes matching project keys. Failures go to loginFailed, which notifies, logs and clears the
 * stored account and login cookie.
 */
package com.aliyun.odps.studio.intellij.integration.account;

import com.aliyun.odps.studio.account.BucUtil;
import com.aliyun.odps.studio.integration.account.LoginUtil;
import com.aliyun.odps.studio.account.OdpsAccess;
import com.aliyun.odps.studio.account.StudioUserAccount;
import com.aliyun.odps.studio.account.controller.OdpsAccountManager;
import com.aliyun.odps.studio.account.model.Ak;
import com.aliyun.odps.studio.account.model.LoginType;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.service.TenantService;
import com.aliyun.odps.studio.integration.cef.StudioCefManager;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.OdpsProjectAccess;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.google.common.collect.Maps;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.input.InputMethodRequests;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

public class BaseUserLoginPanel extends JPanel {

    /**
     * Address passed by the creator: it is loaded when already logged in, and it is one of the two
     * origins whose pages receive the bridge.
     */
    private String originalUrl;
    /**
     * Starting size of the panel and web view in pixels; later resizes replace the web view size
     * through the component listener.
     */
    private final int width = 1000;
    private final int height = 700;

    /**
     * Assigned only inside the runLater block, so it stays null until the JavaFX thread has run
     * that block; onLoadStateChanged reads it.
     */
    protected WebEngine engine;

    public BaseUserLoginPanel(String originalUrl) {
        super();
        this.setLayout(new BorderLayout());
        this.setPreferredSize(new Dimension(width, height));
        this.originalUrl = originalUrl;
        this.createUI();
    }

    /**
     * The Swing pieces are built on the calling thread, while the scene, web view and listeners
     * are built later on the JavaFX application thread.
     */
    private void createUI() {

        StudioCefManager.getInstance().setWebViewStarted(true);//report that the web view has started

        // JavaFX rendering must be done in a JFXPanel
        JFXPanel panel = new JFXPanel();
        panel.setVisible(true);
        this.add(panel, BorderLayout.CENTER);
        this.setVisible(true);

        JPanel refer = this;

        // Keeps the JavaFX runtime alive after its last window closes, so a later login panel in
        // the same process can still run JavaFX work.
        Platform.setImplicitExit(false);

        // Initialize all JavaFX controls on the JavaFX application thread
        Platform.runLater(() -> {
            Group root = new Group();
            Scene scene = new Scene(root);
            panel.setScene(scene);

            final WebView webView = new WebView();
            webView.setPrefSize(width, height);
            // Supplies an input-method handler that returns null or 0 for every query and ignores
            // cancel requests.
            webView.setInputMethodRequests(new InputMethodRequests() {
                @Override
                public Point2D getTextLocation(int offset) {
                    return null;
                }

                @Override
                public int getLocationOffset(int x, int y) {
                    return 0;
                }

                @Override
                public void cancelLatestCommittedText() {
                }

                @Override
                public String getSelectedText() {
                    return null;
                }
            });

            engine = webView.getEngine();

            // A logged-in session opens originalUrl directly; otherwise the studio index page is
            // shown first.
            if(LoginUtil.isLogin()){
                engine.load(originalUrl);
            }else{
                engine.load(LoginUtil.getStudioIndexPage());
            }

            root.getChildren().add(webView);

            // Forwards each Swing resize to the web view on the JavaFX thread, because the view
            // sits in a Group, which does not resize its children.
            refer.addComponentListener(
                new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent e) {
                        int newWidth = e.getComponent().getWidth();
                        int newHeight = e.getComponent().getHeight();
                        Platform.runLater(() -> webView.setPrefSize(newWidth, newHeight));
                    }
                }
            );

            engine.getLoadWorker().stateProperty()
                .addListener(
                             (ObservableValue<? extends Worker.State> observable,
                              Worker.State oldState,
                              Worker.State newState) -> onLoadStateChanged(observable, oldState, newState));
        });
    }

    /**
     * Hook called on the JavaFX thread after the bridge has been set on a matching page; it does
     * nothing here.
     */
    protected void webViewLoadSuccess(WebEngine engine){}

    /**
     * Hook run on the caller's thread after the login cookie has been found and before user info
     * is fetched; it does nothing here.
     */
    protected void afterLogin(){}

    /**
     * Can be called from page script through the myBridge object. A blank address only logs a
     * warning, and a missing cookie returns silently; in both cases neither afterLogin nor
     * loginFailed runs.
     */
    public void loginSuccess(String domainUrl) {

        if(StringUtil.isBlank(domainUrl)) {

            StudioManager.getInstance().getStudioLogger()
                .warn(BaseUserLoginPanel.class, "Login success but can't find domain url.");
            return;
        }

        try {
            URI loginUri = URI.create(domainUrl);
            // Asks the default cookie handler for the cookies it would send to this address,
            // joined under the "Cookie" key. If no default handler is set, getDefault returns
            // null, and the resulting exception reaches loginFailed.
            Map<String, List<String>> httpCookies = CookieHandler.getDefault().get(loginUri, Maps.newHashMap());

            if (httpCookies == null || !CollectionsUtil.isNotEmpty(httpCookies.get("Cookie")) || httpCookies.get("Cookie").size() == 0) {
                return;
            }

            // Runs before the background fetch, so a subclass can close its dialog while user info
            // is still loading.
            afterLogin();

            // Starts the task from the Swing thread; the network lookups themselves then run off
            // the UI thread under a progress indicator.
            SwingUtilities.invokeLater(() -> {
                StudioTaskManager.getInstance().runBackgroundTask(
                    new BackgroundTaskAdapter("getting user info...") {
                        @Override
                        public void run(ProgressIndicator progressIndicator) {
                            // Only the first value of the Cookie list is parsed into the account.
                            String cookiesStr = httpCookies.get("Cookie").get(0);
                            StudioUserAccount studioUserAccount = new StudioUserAccount(BucUtil.parseCookies(cookiesStr));

                            // check work or yun
                            if (loginUri.getHost().endsWith("corp-intranet.example")) {
                                // A host ending in the suffix above marks a work login, and every
                                // other host counts as a main cloud login; getUserAk later
                                // receives this type.
                                studioUserAccount.setLoginType(LoginType.ALI_WORK);
                            } else {
                                studioUserAccount.setLoginType(LoginType.ALI_YUN_MAIN);
                            }

                            try {
                                //get info
                                TenantService tenantClient = TenantService.getInstance(studioUserAccount);
                                //user detail
                                studioUserAccount.setUserDetail(tenantClient.getUserDeatil());

                                // user ak
                                Ak tenantAk = tenantClient.getUserAk(studioUserAccount.getLoginType());
                                // Wraps the returned id and key in an access object;
                                // updateProjectAccess later copies both into the matching
                                // projects.
                                studioUserAccount.setAkAccess(
                                    OdpsAccess.AccessKeyAccess.getAccessByAK(tenantAk.getAccessId(), tenantAk.getAccessKey()));

                                // user photo
                                studioUserAccount.setProfilePhoto(tenantClient.saveProfilePhoto(StudioSettingsManager.getInstance().getStudioSettings().generalSettings.userDir));

                                // add account to model.
                                OdpsAccountManager.getInstance().addNewAccount(studioUserAccount);

                                //update user info to project
                                updateProjectAccess(studioUserAccount);
                                // Reached only when every step succeeded. An exception in any
                                // step, including one after the account was added, goes to
                                // loginFailed, which deletes the account stored under
                                // STUDIO_USER_ACCOUNT.
                                StudioManager.getInstance().getStudioLogger().info(BaseUserLoginPanel.class, StudioBundle.msg("user.login.success"));
                            } catch (Exception e) {
                                loginFailed(e);
                            }
                        }
                    }
                );
            });
        } catch (Exception e) {
            loginFailed(e);
        }
    }

    /**
     * For each project whose access source is DATAWORKS and whose user matches the new account's
     * cloud account, ignoring case, replaces the stored access id and key when either differs,
     * then refreshes the project. Projects with no access or a blank user are skipped.
     */
    private void updateProjectAccess(StudioUserAccount studioUserAccount) {
        Collection<StudioOdpsProject> studioOdpsProjects = StudioManager.getInstance().getStudioOdpsProjects().getProjects();

        for (StudioOdpsProject studioOdpsProject : studioOdpsProjects) {
            OdpsProjectAccess projectAccess = studioOdpsProject.getProjectAccess();
            String yunAccount = studioOdpsProject.getUser();
            if (projectAccess == null || StringUtil.isBlank(yunAccount)) {
                continue;
            }
            // Keeps only the text after the first dollar sign when that sign is not the first
            // character. For example, "abc$xyz" becomes "xyz", while "$xyz" stays as it is.
            if (yunAccount.indexOf("$") > 0 && yunAccount.indexOf("$") < yunAccount.length()) {
                yunAccount = yunAccount.substring(yunAccount.indexOf("$") + 1, yunAccount.length());
            }

            if (projectAccess.getAccessSourceType() == OdpsProjectAccess.AccessSourceType.DATAWORKS && yunAccount.equalsIgnoreCase(studioUserAccount.getUserDetail().getYunAccount())) {
                // Both comparisons ignore case, so a change in letter case alone writes nothing.
                if (!projectAccess.getAccessId().equalsIgnoreCase(studioUserAccount.getAkAccess().getAccessId()) || !projectAccess.getAccessKey().equalsIgnoreCase(studioUserAccount.getAkAccess().getAccessSecret())) {
                    projectAccess.setAccessId(studioUserAccount.getAkAccess().getAccessId());
                    projectAccess.setAccessKey(studioUserAccount.getAkAccess().getAccessSecret());
                    // to make access key update
                    ProjectExplorer projectExplorer = ConfigUtil.getProjectExplorer(ConfigUtil.getCurrentProject());
                    // The explorer comes from the current IDE project, not from studioOdpsProject;
                    // when none is found, the new keys stay set but no refresh happens.
                    if (projectExplorer != null) {
                        projectExplorer.updateProject(studioOdpsProject);
                    }
                }
            }
        }
    }

    /**
     * Callable from any thread: the notification is posted to the Swing thread, while logging and
     * cleanup run on the caller's thread.
     */
    protected void loginFailed(Exception e) {
        SwingUtilities
            .invokeLater(() -> StudioUIManager.getInstance().getUI()
                .showErrorNotification("Failed",
                    "Sorry, login in failed, please login again. Error message: "
                        + e.getMessage(),
                    null));
        StudioManager.getInstance().getStudioLogger().warn(BaseUserLoginPanel.class,
            "Sorry, login in failed, please login again. Error message: "
                + e.getMessage(), e);

        // 登陆失败，清理历史cookie设置
        OdpsAccountManager.getInstance().deleteAccount("STUDIO_USER_ACCOUNT");
        // Clears both the account named STUDIO_USER_ACCOUNT and the login cookie, so a retry
        // starts signed out.
        LoginUtil.clearLoginCookie();
    }

    /**
     * Runs on the JavaFX thread for every load state change. Only SUCCEEDED is acted on, so each
     * completed navigation checks the location again and sets the bridge again.
     */
    private void onLoadStateChanged(ObservableValue<? extends Worker.State> observable,
        Worker.State oldState,
        Worker.State newState) {

        if (newState == Worker.State.SUCCEEDED) {
            // expose this panel to the page script as "myBridge", only for the login pages this panel opened
            if (isTrustedLocation(engine.getLocation())) {
                JSObject win = (JSObject) engine.executeScript("window");
                win.setMember("myBridge", this);

                // notify subclasses, which may expose objects of their own to it, that the page has loaded
                webViewLoadSuccess(engine);
            }
        }
    }

    private boolean isTrustedLocation(String location) {
        if (StringUtil.isBlank(location)) {
            return false;
        }
        try {
            URI current = URI.create(location);
            for (String trusted : new String[] {originalUrl, LoginUtil.getStudioIndexPage()}) {
                if (StringUtil.isBlank(trusted)) {
                    continue;
                }
                URI trustedUri = URI.create(trusted);
                // With Objects.equals, a null scheme or host matches only another null.
                if (Objects.equals(current.getScheme(), trustedUri.getScheme())
                    && Objects.equals(current.getHost(), trustedUri.getHost())
                    && current.getPort() == trustedUri.getPort()) {
                    return true;
                }
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
        return false;
    }
}
