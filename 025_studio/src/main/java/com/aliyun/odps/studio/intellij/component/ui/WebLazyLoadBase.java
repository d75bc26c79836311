/*
 * Swing panel that shows a loading label until it has both data and visibility, and only then
 * lazily builds an embedded browser. The browser engine is CEF when Environment selects Chrome,
 * otherwise WebView. Data passed to setViewData is sent to the page through the subclass's
 * callScriptMethod. If the page's DOM is not ready yet, the data is cached and delivered by the
 * browser's DOM-ready callback instead. dataIsReady, webDomReady, webViewInited and cachedData
 * coordinate setViewData, the component listener and that callback, with `synchronized(this)`
 * guarding the hand-off between them.
 */
package com.aliyun.odps.studio.intellij.component.ui;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.intellij.integration.browser.AbstractBrowser;
import com.aliyun.odps.studio.intellij.integration.browser.cef.StudioCefBrowser;
import com.aliyun.odps.studio.intellij.integration.browser.webview.WebViewBrowser;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.cef.handler.CefMessageRouterHandler;

public abstract class WebLazyLoadBase<T> extends JPanel {

    /**
     * Updated by the component listener and read by setViewData to decide whether to start browser
     * creation.
     */
    volatile boolean isShowing;
    protected volatile boolean webDomReady = false;
    protected volatile boolean dataIsReady = false;
    /**
     * compareAndSet ensures createBrowser runs at most once; the flag stays true even if creation
     * throws, so it is not retried.
     */
    AtomicBoolean webViewInited = new AtomicBoolean(false);
    private String webUrl;
    private JLabel noDataLabel = new JLabel();
    /**
     * When true, the browser is 14 px narrower and 7 px shorter than the panel, e.g. an 800x600
     * panel gives a 786x593 browser.
     */
    private boolean decreaseWebSize;
    private volatile T cachedData;
    /**
     * When true, cachedData is kept after delivery, so getViewData still returns it.
     */
    private boolean forceCache;

    private AbstractBrowser studioBrowser;

    public WebLazyLoadBase(String loadingMsg, String noDataMsg) {
        this(loadingMsg, noDataMsg, false, true);
    }

    public WebLazyLoadBase(String loadingMsg, String noDataMsg, boolean forceCache, boolean decreaseWebSize) {
        this.forceCache = forceCache;
        this.decreaseWebSize = decreaseWebSize;
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setAlignmentX(JPanel.LEFT_ALIGNMENT);

        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                isShowing = true;
                // Builds the browser on first show, but only if data has already arrived.
                showWebView(false);
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                isShowing = false;
            }

            @Override
            public void componentResized(ComponentEvent e) {
                if (null != studioBrowser) {
                    if (decreaseWebSize) {
                        studioBrowser.setSize(e.getComponent().getWidth() - 14, e.getComponent().getHeight() - 7);
                    } else {
                        studioBrowser.setSize(e.getComponent().getWidth(), e.getComponent().getHeight());
                    }
                }
            }
        });

        this.noDataLabel.setText(noDataMsg);
        this.add(new JLabel(loadingMsg));
    }

    public void setWebUrl(String url) {
        this.webUrl = url;
    }

    /**
     * setWebUrl must be called before the first successful call, because the browser is created
     * with the current URL. reloadUrl only matters once the browser exists.
     */
    public void showWebView(boolean reloadUrl) {
        if (!dataIsReady) {
            return;// 有任意一个未执行,说明数据没有先ready.
        }
        if (webViewInited.compareAndSet(false, true)) {
            try {
                createBrowser();
            } catch (Exception e) {
                // The exception message goes into the no-data label.
                setNoDataMsg(e.getMessage());
            }
        } else if (reloadUrl) {
            studioBrowser.loadUrl(webUrl);
        }
    }

    public void createBrowser() throws Exception {
        {
            int width = this.getWidth();
            int height = this.getHeight();
            if (decreaseWebSize) {
                width = this.getWidth() - 14;
                height = this.getHeight() - 7;
            }

            // The CEF path swaps the browser into the panel at once and does not swap again on DOM
            // ready. The WebView path defers the swap until webDomIsReady(true).
            if (Environment.isChooseChromeEngine()) {
                ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.JOB_EXPLORER_DAG_USE_CEF);
                studioBrowser = new StudioCefBrowser(webUrl,
                        registorJsBridge(), () -> webDomIsReady(false));
                studioBrowser.setSize(width, height);
                updateWebViewToSwingUI();
            } else {
                studioBrowser = new WebViewBrowser(webUrl, registorJsBridge(), () -> webDomIsReady(true));
                studioBrowser.setSize(width, height);
            }
        }
    }
    public void dispose() {
        if (studioBrowser != null) {
            studioBrowser.dispose();
        }
    }
    /**
     * Returns no bridge by default; subclasses override it to handle page messages.
     */
    protected CefMessageRouterHandler registorJsBridge() {
        return null;
    }

    /**
     * webDomReady is set before taking the lock, so any later setViewData skips caching and calls
     * the script directly. Cached data is delivered here only if data is ready and a cache exists.
     */
    private void webDomIsReady(boolean updateUI) {
        webDomReady = true;
        synchronized (this) {
            if (dataIsReady && cachedData != null) {
                callScriptMethod(cachedData);
                if (!forceCache) {
                    cachedData = null;
                }
                if (updateUI) {
                    updateWebViewToSwingUI();
                }
            }
        }
    }

    /**
     * Posted to the event dispatch thread; replaces the loading label or other content with the
     * browser.
     */
    private void updateWebViewToSwingUI() {
        SwingUtilities.invokeLater(() -> {
            this.removeAll();
            this.add(studioBrowser);
            this.validate();
        });
    }

    public abstract void callScriptMethod(T data);

    /**
     * studioBrowser is null until createBrowser has run.
     */
    public void doExecuteScript(String script) {
        studioBrowser.executeJavaScript(script);
    }

    public void cacheDataToLocal(T data) {
        this.cachedData = data;
    }

    public void setNoDataMsg(String noDataMsg) {
        this.noDataLabel.setText(noDataMsg);
    }

    /**
     * Null data shows the no-data label and blocks browser creation. Non-null data takes one of
     * two paths: if the DOM is not ready it is cached, and browser creation starts if the panel is
     * visible; otherwise it is sent to the page immediately.
     */
    public void setViewData(T data) {
        if (null == data) {
            dataIsReady = false;
            this.removeAll();
            this.add(noDataLabel);
        } else {
            // cache the dag data for later.
            if (forceCache) {
                cacheDataToLocal(data);
                dataIsReady = true;
            }

            if (!webDomReady) {
                synchronized (this) {
                    // Second check under the same lock as webDomIsReady, so data cannot be cached
                    // after the callback has already drained the cache.
                    if (!webDomReady) {
                        cacheDataToLocal(data);
                        dataIsReady = true;
                        if (isShowing) {
                            showWebView(false);
                        }
                        return;
                    }
                }
            }
            // The DOM is ready, so the data goes straight to the page.
            callScriptMethod(data);
            updateWebViewToSwingUI();
        }
    }

    /**
     * Returns null after delivery unless forceCache is set.
     */
    public T getViewData() {
        return this.cachedData;
    }

    public void showCef() {
        SwingUtilities.invokeLater(() -> {
            this.removeAll();
            this.add(studioBrowser);
            this.validate();
        });
    }

    /**
     * Only hides the browser behind an empty label; the browser stays alive until dispose.
     */
    public void hideCef() {
        SwingUtilities.invokeLater(() -> {
            this.removeAll();
            this.add(new JLabel(""));
            this.validate();
        });
    }
}
