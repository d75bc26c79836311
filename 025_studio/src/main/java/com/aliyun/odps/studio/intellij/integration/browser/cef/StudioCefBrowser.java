/*
 * Wraps one JCEF browser, obtained from the shared StudioCefClient, in the AbstractBrowser panel.
 * The constructor creates the browser with its query handler and load-end task and places its UI
 * component in the centre. The other methods forward to that browser, and dispose closes it
 * through the client and drops the reference.
 */
package com.aliyun.odps.studio.intellij.integration.browser.cef;

import com.aliyun.odps.studio.intellij.integration.browser.AbstractBrowser;

import java.awt.BorderLayout;
import java.awt.Dimension;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefMessageRouterHandler;

public class StudioCefBrowser extends AbstractBrowser {

    private static final long serialVersionUID = -111201498560267020L;
    private CefBrowser cefBrowser;

    public StudioCefBrowser(String url, CefMessageRouterHandler messageRouterHandler, Runnable
        loadEndRunner)
        throws Exception {
        cefBrowser = StudioCefClient.getInstance().createBrowser(url, messageRouterHandler,
            loadEndRunner);
        createUI();
    }

    private void createUI() {
        add(cefBrowser.getUIComponent(), BorderLayout.CENTER);
    }

    @Override
    public void loadUrl(String url) {
        cefBrowser.loadURL(url);
    }

    @Override
    public void dispose() {
        StudioCefClient.getInstance().closeBrowser(cefBrowser);
        removeAll();
        cefBrowser = null;
    }

    @Override
    public void setSize(int width, int height) {
        cefBrowser.getUIComponent().setPreferredSize(new Dimension(width, height));
    }

    @Override
    public void executeJavaScript(String script) {
        cefBrowser.executeJavaScript(script, cefBrowser.getURL(), 0);
    }

}
