/*
 * Keeps one process-wide JCEF client that creates the Studio's browsers and routes their callbacks
 * back to per-browser handlers. Construction initialises CefApp on first use, with a native
 * library loader, the jar scheme and its resource handler, and a theme-matched background. It then
 * registers this object as the client's life-span, load and message-router handler. createBrowser
 * records each browser's query handler and load-end task, which onQuery, onQueryCanceled and
 * onLoadEnd look up by browser, and closeBrowser drops them. When the last counted browser closes,
 * the client is disposed and the singleton is cleared, so the next getInstance builds a fresh one.
 */
package com.aliyun.odps.studio.intellij.integration.browser.cef;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.integration.cef.StudioCefManager;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.ui.UIUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.CefSettings;
import org.cef.SystemBootstrap;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefQueryCallback;
import org.cef.callback.CefSchemeHandlerFactory;
import org.cef.callback.CefSchemeRegistrar;
import org.cef.handler.CefAppHandlerAdapter;
import org.cef.handler.CefMessageRouterHandler;
import org.cef.handler.CefResourceHandler;
import org.cef.network.CefRequest;

public class StudioCefClient extends CefHandlerAdapter {

    /**
     * Number of browsers created and not yet reported closed; onBeforeClose disposes the client
     * when it returns to zero.
     */
    private long browserCount = 0;
    /**
     * Per-browser query handlers; onQuery and onQueryCanceled forward to the entry for the calling
     * browser.
     */
    private Map<CefBrowser, CefMessageRouterHandler> messageRouterHandlerMap = new HashMap<>();
    /**
     * Per-browser tasks run from onLoadEnd.
     */
    private Map<CefBrowser, Runnable> loadEndMap = new HashMap<>();
    private final CefClient client_;
    private boolean useOsr;
    private boolean isTransparent;
    private static StudioCefClient instance;

    /**
     * Lazily creates the client with double-checked locking. It uses off-screen rendering on Linux
     * only, never transparency, and the arguments from StudioCefManager.
     */
    public static StudioCefClient getInstance() {
        if (instance == null) {
            synchronized (StudioCefClient.class) {
                if (instance == null) {
                    instance = new StudioCefClient(SystemInfo.isLinux, false,
                        StudioCefManager.getInstance().getCefArgs());
                }
            }
        }
        return instance;
    }

    public StudioCefClient(boolean useOSR, boolean isTransparent, String[] args) {
        super();
        this.useOsr = useOSR;
        this.isTransparent = isTransparent;
        CefApp cefApp_ = getCefApp(args, useOSR);
        client_ = cefApp_.createClient();
        client_.addLifeSpanHandler(this);
        client_.addLoadHandler(this);
        // Message router handler (JS binding) for the query actions
        CefMessageRouter msgRouter = CefMessageRouter.create();
        msgRouter.addHandler(this, true);
        client_.addMessageRouter(msgRouter);
    }

    private CefApp getCefApp(String[] args, boolean useOSR) {
        // The loader, app handler and settings are set up only while CefApp is not yet
        // initialised; otherwise the existing app is reused as it is.
        if (CefApp.getState() != CefApp.CefAppState.INITIALIZED) {
            // The JVM reads java.library.path once at start-up, so a library in the natives folder
            // SystemUtils.injectLibraryPath adds later is loaded by its path in that list.
            SystemBootstrap.setLoader(libname -> {
                try {
                    System.loadLibrary(libname);
                } catch (UnsatisfiedLinkError e) {
                    // Falls back to searching each java.library.path entry for the platform file
                    // name, e.g. libname "jcef" maps to "libjcef.so" on Linux.
                    for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
                        File lib = new File(dir, System.mapLibraryName(libname));
                        if (lib.isFile()) {
                            System.load(lib.getAbsolutePath());
                            return;
                        }
                    }
                    // Rethrows the original error when no directory holds the library.
                    throw e;
                }
            });
            // CefApp is a single instance per application, obtained via "getInstance()".
            // The app handler has to be registered before that instance is created.
            CefApp.addAppHandler(new CefAppHandlerAdapter(args) {

                @Override
                public void stateHasChanged(CefApp.CefAppState state) {
                    if (state == CefApp.CefAppState.TERMINATED) {
                        StudioManager.getInstance().getStudioLogger()
                            .info(StudioCefClient.class, "close cef");
                    }
                }

                @Override
                public void onRegisterCustomSchemes(CefSchemeRegistrar registrar) {
                    // Registers jar as a custom scheme during CEF start-up, and the outcome is
                    // only logged.
                    if (registrar.addCustomScheme("jar", true, false,
                        false, false, false, false, false)) {
                        StudioManager.getInstance().getStudioLogger()
                            .info(StudioCefClient.class, "registrar jar scheme success.");
                    }
                }

                @Override
                public void onContextInitialized() {
                    CefApp cefApp = CefApp.getInstance();

                    // Every request to the jar scheme with domain file gets a fresh
                    // JarSchemeResourceHanlder, which reads its resource when created.
                    cefApp.registerSchemeHandlerFactory(JarSchemeResourceHanlder.scheme,
                        JarSchemeResourceHanlder.domain,
                        new CefSchemeHandlerFactory() {
                            @Override
                            public CefResourceHandler create(CefBrowser browser, CefFrame frame,
                                                             String
                                                                 schemeName, CefRequest request) {
                                if (schemeName.equals(JarSchemeResourceHanlder.scheme)) {
                                    return new JarSchemeResourceHanlder(request.getURL());
                                }
                                // Other schemes get no handler from this factory.
                                return null;
                            }
                        });
                    super.onContextInitialized();
                }
            });

            // JCEF is configured from the properties in "settings".
            CefSettings settings = new CefSettings();
            // Windowless rendering follows the off-screen flag chosen in getInstance.
            settings.windowless_rendering_enabled = useOSR;
            // Opaque background matching the IDE theme: dark grey under Darcula, white otherwise.
            settings.background_color = UIUtil.isUnderDarcula() ?
                settings.new ColorType(255, 60, 63, 65) :
                settings.new ColorType(255, 255, 255, 255);
            return CefApp.getInstance(args, settings);
        } else {
            return CefApp.getInstance();
        }
    }

    public CefBrowser createBrowser(String url, CefMessageRouterHandler messageRouterHandler,
                                    Runnable loadEndRunner) throws Exception {
        if (client_ == null) {
            throw new Exception("init cef client failed, client is null.");
        }
        CefBrowser cefBrowser = client_
            .createBrowser(url, useOsr, isTransparent);
        // Every created browser is counted, whether or not handlers are given, and onBeforeClose
        // counts it down.
        browserCount++;
        // Null handlers are not stored, so onQuery answers false for that browser and no load-end
        // task runs.
        if (messageRouterHandler != null) {
            messageRouterHandlerMap.put(cefBrowser, messageRouterHandler);
        }
        if (loadEndRunner != null) {
            loadEndMap.put(cefBrowser, loadEndRunner);
        }
        return cefBrowser;
    }

    public void closeBrowser(CefBrowser cefBrowser) {
        if (cefBrowser == null) {
            return;
        }
        // Handlers are dropped before closing, so callbacks arriving while the browser closes find
        // none.
        messageRouterHandlerMap.remove(cefBrowser);
        loadEndMap.remove(cefBrowser);
        // The true argument forces the close.
        cefBrowser.close(true);
    }

    @Override
    public void onBeforeClose(final CefBrowser cefBrowser) {
        // Called for each browser of this client as it closes.
        browserCount--;
        if (browserCount == 0) {
            // Dispose the client once the last browser is closed.
            if (client_ != null) {
                client_.dispose();
            }
            // Clearing the singleton makes the next getInstance build a new client, which reuses
            // the already initialised CefApp.
            instance = null;
        }
    }

    @Override
    public boolean onQuery(CefBrowser cefBrowser, CefFrame cefFrame, long l, String s, boolean b,
                           CefQueryCallback cefQueryCallback) {
        CefMessageRouterHandler messageRouterHandler = messageRouterHandlerMap.get(cefBrowser);
        if (messageRouterHandler != null) {
            // The handler's own result is returned, so false lets the router treat the query as
            // unhandled.
            return messageRouterHandler.onQuery(cefBrowser, cefFrame, l, s, b, cefQueryCallback);
        }
        return false;
    }

    @Override
    public void onQueryCanceled(CefBrowser cefBrowser, CefFrame cefFrame, long l) {
        CefMessageRouterHandler messageRouterHandler = messageRouterHandlerMap.get(cefBrowser);
        if (messageRouterHandler != null) {
            messageRouterHandler.onQueryCanceled(cefBrowser, cefFrame, l);
        }
    }

    @Override
    public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {
        // Runs the browser's task on every load end reported for it, whatever the frame or HTTP
        // status.
        if (loadEndMap.get(browser) != null) {
            loadEndMap.get(browser).run();
        }
    }
}
