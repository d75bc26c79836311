package com.aliyun.odps.studio.intellij.job.ui;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.ide.StudioLogger;
import com.sun.webkit.WebPage;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Swing panel that shows a loading label until both the page has loaded in a JavaFX WebView and
 * data has been set, then swaps in the web panel. Data set before the page is ready is cached and
 * pushed on the first successful load.
 */
public abstract class WebLazyLoadBase<T> extends JPanel {

    /**
     * Scripts of this many characters or more go through the reflective path in doExecuteScript
     * instead of WebEngine.executeScript.
     */
    private static final int REFLECT_THRESHOLD = 10 * 1024 * 1024; // 10M
    private static final StudioLogger LOG = StudioManager
            .getInstance()
            .getStudioLogger();

    volatile boolean isShowing;

    protected volatile boolean webDomReady = false;
    protected volatile boolean dataIsReady = false;
    AtomicBoolean webViewInited = new AtomicBoolean(false);

    private String webUrl;
    private JFXPanel jfxPanel;
    private WebView jfxWeb;
    protected WebEngine webEngine;
    private JLabel noDataLabel = new JLabel();

    /**
     * Holds data until the page is ready. Without forceCache it is cleared after the first render,
     * so getViewData can then return null.
     */
    private volatile T cachedData;
    private boolean forceCache;
    private boolean decreaseWebSize;

    /**
     * @param loadingMsg
     * @param noDataMsg
     */
    public WebLazyLoadBase(String loadingMsg, String noDataMsg) {
        // By default the cache is not kept and the web view is shrunk to leave room for scroll
        // bars.
        this(loadingMsg,noDataMsg,false,true);
    }

    /**
     * @param loadingMsg
     * @param noDataMsg
     * @param forceCache
     * @param decreaseWebSize 可以使web不会过多的占据滚动条的宽度
     */
    public WebLazyLoadBase(String loadingMsg, String noDataMsg, boolean forceCache, boolean decreaseWebSize) {
        this.forceCache=forceCache;
        this.decreaseWebSize=decreaseWebSize;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setAlignmentX(JComponent.LEFT_ALIGNMENT);

        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentShown(ComponentEvent e) {
                isShowing = true;
                showWebView(false);
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                isShowing = false;
            }
        });

        noDataLabel.setText(noDataMsg);

        add(new JLabel(loadingMsg));
    }

    /**
     * 设置JFX加载的URL
     *
     * @param url
     */
    public void setWebUrl(String url) {
        this.webUrl = url;
    }

    /**
     * load web view if it has not load before,
     * reload the url when it has load before and reloadUrl is set
     */
    public void showWebView(boolean reloadUrl) {
        // Nothing is built until data has arrived. The compareAndSet makes sure only one caller
        // creates the web view, even if resize and setViewData race.
        if (dataIsReady) {
            if (webViewInited.compareAndSet(false, true)) {
                createWebView();
            } else if (reloadUrl) {
                // Page loads must run on the FX thread, and webEngine is assigned there in
                // initJFXUI.
                Platform.runLater(() -> {
                    webEngine.load(webUrl);
                });
            }
        }
    }

    public void createWebView() {
        // JFX UI must be built in the FX thread
        jfxPanel = new JFXPanel();
        jfxPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        jfxPanel.setVisible(true);

        /*
         * If no visible Stage instances exist, the JavaFX runtime calls Platform.exit
         * true —This is the default value. Use this value in the following situations:
         *
         * The application will not open any Stage instances, and should terminate when
         * it is started.
         *
         * The application will close all Stage instances, and should terminate when it
         * closes all Stage instances.
         *
         * false — Use this value in the following situations:
         *
         * The application will open a Stage instance, close it, and then open another
         * Stage instance.
         *
         * The application does not open a Stage instance when it is initially started,
         * but will open one later.
         */
        Platform.setImplicitExit(false);
        // Setting implicit exit to false first keeps the FX runtime alive while no Stage is open,
        // so later runLater calls still run.
        Platform.runLater(this::initJFXUI);

        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
                // jfxWeb is created later on the FX thread, so resize events may arrive before it
                // exists.
                if (null != jfxWeb) {
                    int width = e.getComponent().getWidth();
                    int height = e.getComponent().getHeight();
                    if (decreaseWebSize){
                        // Region 的大小看起来是自动设置的，如果需要我们可以在调用 setPreferSize
                        Platform.runLater(() -> WebLazyLoadBase.this.jfxWeb.setPrefSize(width - 14, height - 7));
                    }else{
                        Platform.runLater(() -> WebLazyLoadBase.this.jfxWeb.setPrefSize(width, height));
                    }
                }

            }
        });
    }

    private void initJFXUI() {
        Group jfxRoot = new Group();
        Scene jfxScene = new Scene(jfxRoot);
        jfxPanel.setScene(jfxScene);

        jfxWeb = new WebView();

        if (decreaseWebSize){
            // WebView Region 的大小看起来是自动设置的，如果需要我们可以在调用 setPreferSize
            jfxWeb.setPrefSize(getWidth() - 14, getHeight() - 7);
        }else{
            jfxWeb.setPrefSize(getWidth(), getHeight());
        }

        webEngine = jfxWeb.getEngine();

        jfxRoot.getChildren().add(jfxWeb);

        // Every new load marks the DOM not ready; every successful load of a real page, including
        // reloads, marks it ready and pushes cached data. The lock pairs with the checks in
        // setViewData.
        webEngine.getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == Worker.State.SCHEDULED) {
                synchronized (WebLazyLoadBase.this) {
                    webDomReady = false;
                }
            } else if (newValue == Worker.State.SUCCEEDED
                    && !"about:blank".equals(webEngine.getLocation())) {
                synchronized (WebLazyLoadBase.this) {
                    webDomReady = true;
                    webDomIsReady(webEngine);
                }
            }
        });

        // WebView Region 的大小看起来是和Scene联动的，当 Scene 设置Size的时候，我们需要调用如下代码联动
        jfxWeb.sceneProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                // Max size follows the scene size while the view is attached and is unbound when
                // it is detached.
                jfxWeb.setMaxSize(jfxScene.getWidth(), jfxScene.getHeight());
                jfxWeb.maxWidthProperty().bind(jfxScene.widthProperty());
                jfxWeb.maxHeightProperty().bind(jfxScene.heightProperty());
            } else {
                jfxWeb.maxWidthProperty().unbind();
                jfxWeb.maxHeightProperty().unbind();
            }
        });

        // load url in background also, let webview engine keep live
        webEngine.load(this.webUrl);
    }

    public void destroyWebView() {
        if (null != webEngine) {
            // The engine is kept and only pointed at a blank page.
            Platform.runLater(() -> webEngine.load("about:blank"));
        }
    }

    public abstract void callScriptMethod(T data);

    /**
     * For the first load dom success
     *
     * @param engine
     */
    public void webDomIsReady(WebEngine engine) {
        synchronized (this) {
            // dataIsReady先于本方法赋值，所以不用担心先渲染银数据
            if (dataIsReady && null != cachedData) {
                callScriptMethod(cachedData);
                if (!forceCache){
                    cachedData = null;
                }

                // only replace jfx panel with swing panel when the web initialize done
                // and data has prepared
                updateWebViewToSwingUI();
            }
        }
    }

    private void updateWebViewToSwingUI() {
        // append web view to UI
        SwingUtilities.invokeLater(() -> {
            removeAll();
            add(jfxPanel);
            validate();
        });
    }

    public void doExecuteScript(String script) {
        Platform.runLater(() -> {
            // Longer scripts go through the page's internal execute method directly. Field and
            // method names must match the WebPage class on the runtime.
            if (script.length() < REFLECT_THRESHOLD) {
                webEngine.executeScript(script);
            } else {
                invokeInternalExeScriptMethod(script);
            }
        });
    }

    private void invokeInternalExeScriptMethod(String script) {
        try {
            Field webPageField =
                    WebEngine.class.getDeclaredField("page");
            webPageField.setAccessible(true);
            WebPage webPage = (WebPage) webPageField.get(webEngine);
            Method lockMethod = WebPage.class.getDeclaredMethod("lockPage");
            lockMethod.setAccessible(true);
            Method unlockMethod = WebPage.class.getDeclaredMethod("unlockPage");
            unlockMethod.setAccessible(true);
            Method twkExeScriptMethod = WebPage.class
                    .getDeclaredMethod("twkExecuteScript",
                                       long.class, String.class);
            twkExeScriptMethod.setAccessible(true);
            Field disposeField = WebPage.class
                    .getDeclaredField("isDisposed");
            disposeField.setAccessible(true);
            boolean isDisposed = (Boolean) disposeField.get(webPage);
            // The page lock is held across the disposed and main-frame checks and the call.
            // finally always releases it, even on early return.
            lockMethod.invoke(null);
            try {
                if (isDisposed) {
                    return;
                }
                if (webPage.getMainFrame() == 0) {
                    return;
                }
                twkExeScriptMethod.invoke(webPage, webPage.getMainFrame(),
                                          script);
            } catch (java.lang.reflect.InvocationTargetException ex) {
                return;
            } finally {
                unlockMethod.invoke(null);
            }
        } catch (NoSuchFieldException | IllegalAccessException
                | NoSuchMethodException | InvocationTargetException e) {
            LOG.error(getClass(), "call executeScript by reflect failed", e);
        }
    }

    /**
     * Keep the data to render once the web view is ready
     *
     * @param data
     */
    public void cacheDataToLocal(T data) {
        this.cachedData = data;
    }

    public void setNoDataMsg(String noDataMsg) {
        noDataLabel.setText(noDataMsg);
    }

    public void setViewData(T data) {
        if (null == data) {
            dataIsReady = false;
            removeAll();
            add(noDataLabel);
        } else {
            // With forceCache, every non-null value is kept so it can be re-rendered on reload.
            if (forceCache){
                cacheDataToLocal(data);
                dataIsReady=true;
            }
            // Double-checked under the same lock as the load listener, so data is either cached
            // before the DOM is ready or rendered directly after, never lost in between.
            if (!webDomReady) {
                synchronized (this) {
                    if (!webDomReady) {
                        cacheDataToLocal(data);
                        dataIsReady = true;
                        // If the panel is already visible, the web view is created now. Otherwise
                        // componentShown does it.
                        if (isShowing) {
                            showWebView(false);
                        }
                        return;
                    }
                }
            }
            callScriptMethod(data);
            updateWebViewToSwingUI();
        }
    }

    public T getViewData(){
        return cachedData;
    }
}
