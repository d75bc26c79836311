package com.aliyun.odps.studio.integration.account;

import com.aliyun.odps.debugger.DebugException;
import com.aliyun.odps.debugger.DebugUtils;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.StudioLogger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

public class MyHttpServer {

    private final static StudioLogger logger = StudioManager.getInstance().getStudioLogger();

    /**
     * Group 1 captures the non-whitespace text after "?authCode=", so the code must be the first
     * query parameter.
     */
    private final static Pattern AUTH_CODE_URL_PATTERN = Pattern.compile("\\?authCode=(\\S+)");

    private final static String LOCAL_HOST = "127.0.0.1";
    private final static String PORT_RANGE = "7005-7009";
    private final static String BUC_CONTEXT = "buc";
    private final static String ROBOT_BUC_CONTEXT = "robot_buc";
    /**
     * Stays 0 until start finds a port, so callback URLs built before that carry port 0.
     */
    private static int PORT;

    /**
     * One-shot listeners: each /buc callback clears them, whether or not a token was obtained.
     */
    private final static List<AsyncFinishListener<String>> listeners = new ArrayList<>();
    /**
     * Persistent listeners, notified on every /buc callback and never removed.
     */
    private final static List<UserLoginListener> loginListeners = new ArrayList<>();

    /**
     * Set only after server.start succeeds, so a failed start leaves it false and a later call
     * tries again; volatile so other threads see the change.
     */
    private volatile static boolean started = false;
    private static WebEngine robotEngine;
    private static String robotUrl;

    /**
     * Returns at once after a successful start; any failure, including no free port, is logged and
     * not thrown.
     */
    public static void start() {
        if (started) {
            return;
        }
        try {
            PORT = detectIdlePort();
            HttpServer server = HttpServer.create(new InetSocketAddress(LOCAL_HOST, PORT), 0);
            server.createContext("/" + BUC_CONTEXT, new BucHandler());
            server.createContext("/" + ROBOT_BUC_CONTEXT, new RobotBucHandler());
            server.setExecutor(null); // creates a default executor
            server.start();
            started = true;
        } catch (Exception e) {
            logger.error(MyHttpServer.class, "start MyHttpServer failed", e);
        }
    }

    public static boolean isStarted() {
        return started;
    }

    public static String getBucCallBackUrl() {
        return String.format("http://%s:%s/%s", LOCAL_HOST, PORT, BUC_CONTEXT);
    }

    public static String getRobotBucCallBackUrl() {
        return String.format("http://%s:%s/%s", LOCAL_HOST, PORT, ROBOT_BUC_CONTEXT);
    }

    /**
     * No duplicate check, so a listener added twice is called twice on the next callback.
     */
    public static void addListeners(AsyncFinishListener<String> listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void addLoginListeners(UserLoginListener listener) {
        synchronized (loginListeners) {
            // Duplicate check uses equals, so an equal listener is registered once.
            if (!loginListeners.contains(listener)) {
                loginListeners.add(listener);
            }
        }
    }

    private static int detectIdlePort() throws DebugException {
        // Ports are tried in range order and the first available one wins; DebugException when
        // none is free is caught and logged by start.
        int[] ports = DebugUtils.parsePortRange(PORT_RANGE);
        for (int port : ports) {
            if (DebugUtils.isLocalPortAvailable(port)) {
                return port;
            }
        }
        throw new DebugException("can't find any idle port in range:" + PORT_RANGE);
    }

    public static void setRobotInfo(WebEngine engine, String url) {
        // Stores the page that reloadRobot later loads; until this is called, reloads do nothing.
        robotEngine = engine;
        robotUrl = url;
    }

    private static void reloadRobot() {
        // WebEngine may only be touched on the JavaFX thread, hence runLater; without a robot page
        // (setRobotInfo not called) there is nothing to reload.
        if (robotEngine != null) {
            Platform.runLater(() -> robotEngine.load(robotUrl));
        }
    }

    /**
     * Answers the browser's callback request with a short page.
     */
    private static void respond(HttpExchange exchange) throws IOException {
        // The page is encoded to UTF-8 before sending so the declared length matches the bytes
        // written.
        byte[] page = ("<html><body>" + StudioBundle.msg("user.login.success") + "</body></html>")
            .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        // Headers must go out before the body stream is written, with the exact byte count as
        // content length.
        exchange.sendResponseHeaders(200, page.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    /**
     * Handles the main login callback and drives every notification in order: one-shot token
     * listeners, then login listeners, then the robot reload.
     */
    static class BucHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String url = exchange.getRequestURI().toString();
            // Responding first means the browser already has its page even if the token exchange
            // below throws.
            respond(exchange);
            Matcher matcher = AUTH_CODE_URL_PATTERN.matcher(url);
            String accessToken = null;
            // find rather than matches, because the URI also contains the path before the query.
            if (matcher.find()) {
                String authCode = matcher.group(1);
                accessToken = BucUtil.getAccessToken(authCode);
            }
            // A null token still reaches this call, which then skips the listeners but clears
            // them.
            notifyListeners(accessToken);
            // Login listeners fire on every callback, even one without an authCode.
            notifyLoginListeners();
            reloadRobot();
        }

        private void notifyListeners(String accessToken) {
            synchronized (listeners) {
                // 设定buc token
                if (accessToken != null) {
                    for (AsyncFinishListener<String> listener : listeners) {
                        listener.taskFinished(accessToken);
                    }
                }
                // Clearing inside the same lock means a listener registered during notification
                // waits and serves the next callback.
                listeners.clear();
            }
        }

        private void notifyLoginListeners() {
            synchronized (loginListeners) {
                // Listeners run while the lock is held, so another thread calling
                // addLoginListeners waits until all have finished.
                for (UserLoginListener listener : loginListeners) {
                    listener.loginSuccess();
                }
            }
        }
    }

    /**
     * Handles the robot callback: it reloads the robot page only when an authCode is present and
     * notifies no listeners.
     */
    static class RobotBucHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String url = exchange.getRequestURI().toString();
            respond(exchange);
            Matcher matcher = AUTH_CODE_URL_PATTERN.matcher(url);
            String accessToken = null;
            if (matcher.find()) {
                String authCode = matcher.group(1);
                accessToken = BucUtil.getAccessToken(authCode);
                //重新加载
                reloadRobot();
            }
        }
    }
}
