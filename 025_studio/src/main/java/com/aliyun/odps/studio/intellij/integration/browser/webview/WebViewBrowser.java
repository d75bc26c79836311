/*
 * Embeds a JavaFX WebView inside a Swing panel and sends page loads and script calls to the JavaFX
 * application thread. The constructor builds the panel and blocks until the JavaFX scene and
 * engine exist. Only after that can loadUrl or executeJavaScript queue work that touches the
 * engine. After every successful page load, the given bridge object is exposed to page scripts as
 * window.myBridge and the ready handler runs. Scripts at or above a size limit skip the public
 * engine call and run through private WebPage members reached by reflection.
 */
package com.aliyun.odps.studio.intellij.integration.browser.webview;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.integration.cef.StudioCefManager;
import com.aliyun.odps.studio.intellij.integration.browser.AbstractBrowser;
import com.sun.webkit.WebPage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.locks.StampedLock;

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

import netscape.javascript.JSObject;

public class WebViewBrowser extends AbstractBrowser {
    private static final long serialVersionUID = -3927551040807689095L;

    /**
     * Size limit in characters: 10 * 1024 * 1024 = 10,485,760. A script of exactly that length
     * already takes the reflective path.
     */
    private static final int REFLECT_THRESHOLD = 10 * 1024 * 1024;

    /**
     * Both engine fields are assigned on the JavaFX thread inside initJFXUI, and
     * createBrowserPanel does not return before that assignment is done.
     */
    private WebView jfxWeb;
    private WebEngine webEngine;
    private Object bridge;
    private Runnable browserReadyHandler;

    /**
     * Held in write mode from createBrowserPanel until initJFXUI finishes. StampedLock has no
     * owning thread, so the JavaFX thread can release a stamp taken on the calling thread.
     */
    private final StampedLock JFX_THREAD_LOCK = new StampedLock();

    public WebViewBrowser(String startUrl, Object bridge, Runnable browserReadyHandler) {
        this.bridge = bridge;
        this.browserReadyHandler = browserReadyHandler;

        // Records in the shared CEF manager that a WebView browser has been started, before any
        // JavaFX work is queued.
        StudioCefManager.getInstance().setWebViewStarted(true);

        JFXPanel jfxPanel = createBrowserPanel();
        add(jfxPanel, BorderLayout.CENTER);

        if (StringUtil.isNotBlank(startUrl)) {
            loadUrl(startUrl);
        }
    }

    public JFXPanel createBrowserPanel() {
        JFXPanel jfxPanel = new JFXPanel();
        jfxPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Keeps the JavaFX runtime alive after its last window closes, so later runLater calls
        // from this browser still execute.
        Platform.setImplicitExit(false);
        long lock = JFX_THREAD_LOCK.writeLock();
        // The stamp is handed to initJFXUI, which releases it when setup ends. The second
        // writeLock below blocks the caller until that release, then is freed at once.
        Platform.runLater(() -> initJFXUI(jfxPanel, lock));
        // Make sure the JavaFX initialized complete.
        long lockToRelease = JFX_THREAD_LOCK.writeLock();
        JFX_THREAD_LOCK.unlock(lockToRelease);
        return jfxPanel;
    }

    /**
     * Runs on the JavaFX thread and builds the Scene, the WebView and their listeners. Releasing
     * the stamp is its last step, so the waiting caller sees webEngine already set.
     */
    private void initJFXUI(JFXPanel jfxPanel, long lock) {
        Group jfxRoot = new Group();
        Scene jfxScene = new Scene(jfxRoot);
        jfxPanel.setScene(jfxScene);
        jfxWeb = new WebView();

        // Input method requests that report no text location, offset 0, no selected text, and do
        // nothing on cancel.
        jfxWeb.setInputMethodRequests(new InputMethodRequests() {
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

        webEngine = jfxWeb.getEngine();

        jfxRoot.getChildren().add(jfxWeb);

        // Fires on every load state change, but only SUCCEEDED installs the bridge, so each
        // completed navigation sets window.myBridge again.
        webEngine.getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == Worker.State.SUCCEEDED) {
                // Bridge setup and the ready handler both run while holding this instance's
                // monitor.
                synchronized (WebViewBrowser.this) {
                    JSObject win = (JSObject) webEngine.executeScript("window");
                    win.setMember("myBridge", bridge);

                    if (browserReadyHandler != null) {
                        browserReadyHandler.run();
                    }
                }
            }
        });

        // While the WebView sits in a scene, its maximum size follows the scene's width and
        // height. The bindings are dropped when it leaves the scene.
        jfxWeb.sceneProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                jfxWeb.setMaxSize(jfxScene.getWidth(), jfxScene.getHeight());
                jfxWeb.maxWidthProperty().bind(jfxScene.widthProperty());
                jfxWeb.maxHeightProperty().bind(jfxScene.heightProperty());
            } else {
                jfxWeb.maxWidthProperty().unbind();
                jfxWeb.maxHeightProperty().unbind();
            }
        });
        JFX_THREAD_LOCK.unlockWrite(lock);
    }

    @Override
    public void executeJavaScript(String script) {
        // Queued on the JavaFX thread because WebEngine calls must happen there.
        Platform.runLater(() -> {
            if (script.length() < REFLECT_THRESHOLD) {
                webEngine.executeScript(script);
            } else {
                // Scripts of REFLECT_THRESHOLD or more go through
                // the internal executeScript method by reflection.
                invokeInternalExeScriptMethod(script);
            }
        });
    }

    /**
     * Reads WebEngine's private page field, then calls WebPage's static lockPage. It checks that
     * the page is not disposed and has a main frame, then runs twkExecuteScript on that frame.
     * unlockPage runs in finally once lockPage has returned. Errors raised by the script call
     * itself are ignored, while lookup or access failures are logged as errors.
     */
    private void invokeInternalExeScriptMethod(String script) {
        try {
            Field webPageField = WebEngine.class.getDeclaredField("page");
            webPageField.setAccessible(true);
            WebPage webPage = (WebPage) webPageField.get(webEngine);

            Method lockMethod = WebPage.class.getDeclaredMethod("lockPage");
            lockMethod.setAccessible(true);
            Method unlockMethod = WebPage.class.getDeclaredMethod("unlockPage");
            unlockMethod.setAccessible(true);
            Method twkExeScriptMethod = WebPage.class.getDeclaredMethod("twkExecuteScript", long.class, String.class);
            twkExeScriptMethod.setAccessible(true);

            Field disposeField = WebPage.class.getDeclaredField("isDisposed");
            disposeField.setAccessible(true);
            boolean isDisposed = (Boolean) disposeField.get(webPage);

            lockMethod.invoke(null);
            try {
                if (isDisposed) {
                    return;
                }
                // A main-frame value of 0 ends the call without running the script.
                if (webPage.getMainFrame() == 0) {
                    return;
                }
                twkExeScriptMethod.invoke(webPage, webPage.getMainFrame(), script);
            } catch (InvocationTargetException e) {
                // do nothing
            } finally {
                unlockMethod.invoke(null);
            }
        } catch (NoSuchFieldException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            StudioManager.getInstance().getStudioLogger()
                    .error(getClass(), "call executeScript by reflect failed", e);
        }
    }

    @Override
    public void loadUrl(String url) {
        // Queued on the JavaFX thread; the engine exists because the constructor already waited
        // for initJFXUI.
        Platform.runLater(() -> webEngine.load(url));
    }

    @Override
    public void dispose() {

    }

    /**
     * If the WebView has not been created yet, the requested size is ignored.
     */
    @Override
    public void setSize(int width, int height) {
        if (jfxWeb != null) {
            jfxWeb.setPrefSize(width, height);
        }
    }
}
