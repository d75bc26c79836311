/*
 * Supplies do-nothing defaults for the JCEF load, life-span and message-router callbacks, so one
 * subclass can register itself as all three handlers and override only the callbacks it needs.
 * Boolean callbacks answer false and the native reference getter answers zero.
 */
package com.aliyun.odps.studio.intellij.integration.browser.cef;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefLifeSpanHandler;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefMessageRouterHandler;

public class CefHandlerAdapter extends CefLoadHandlerAdapter implements CefLifeSpanHandler,
    CefMessageRouterHandler {

    @Override
    public boolean onBeforePopup(final CefBrowser cefBrowser, final CefFrame cefFrame,
                                 final String
                                     targetUrl, final String targetFrameName) {
        // Returning false does not cancel the popup.
        return false;
    }

    @Override
    public void onAfterCreated(final CefBrowser cefBrowser) {
    }

    @Override
    public void onAfterParentChanged(final CefBrowser cefBrowser) {
    }

    @Override
    public boolean doClose(final CefBrowser cefBrowser) {
        // False leaves closing to the default close behaviour.
        return false;
    }

    @Override
    public void onBeforeClose(final CefBrowser cefBrowser) {
    }

    @Override
    public boolean onQuery(CefBrowser cefBrowser, CefFrame cefFrame, long l, String s,
                           boolean b, CefQueryCallback cefQueryCallback) {
        // False reports the query as not handled by this handler.
        return false;
    }

    @Override
    public void onQueryCanceled(CefBrowser cefBrowser, CefFrame cefFrame, long l) {
    }

    @Override
    public void setNativeRef(String s, long l) {
    }

    @Override
    public long getNativeRef(String s) {
        return 0;
    }
}
