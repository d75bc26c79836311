package com.aliyun.odps.studio.account;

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
    private static final StudioLogger logger = StudioManager.getInstance().getStudioLogger();
    /**
     * Matches only when authCode directly follows the question mark; group 1 takes every
     * non-whitespace character after the equals sign, so "/buc?authCode=abc" yields "abc".
     */
    private static final Pattern AUTH_CODE_URL_PATTERN = Pattern.compile("\\?authCode=(\\S+)");

    private static final String LOCAL_HOST = "127.0.0.1";
    private static final String PORT_RANGE = "7005-7009";
    private static final String BUC_CONTEXT = "buc";
    private static final String ROBOT_BUC_CONTEXT = "robot_buc";

    private static int PORT;
    /**
     * One-shot listeners: the buc handler clears them after each callback, whether or not a token
     * was obtained.
     */
    private static final List<AsyncFinishListener<String>> listeners =
        new ArrayList<>();
    private static final List<UserLoginListener> loginListeners =
        new ArrayList<>();
    private volatile static boolean started = false;

    /**
     * Returns at once when already running; on any failure (no free port, bind error) it logs and
     * leaves started false, so a later call tries again.
     */
    public static void start() {
        if (started) {
            return;
        }
        try {
            PORT = detectIdlePort();
            HttpServer hs = HttpServer.create(new InetSocketAddress(LOCAL_HOST, PORT), 0);
            hs.createContext("/" + BUC_CONTEXT, new BucHandler());
            hs.createContext("/" + ROBOT_BUC_CONTEXT, new RobotBucHandler());
            // A null executor makes the server use its default one, which runs handlers on the
            // thread that start() creates.
            hs.setExecutor(null);
            hs.start();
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

    public static void addListeners(AsyncFinishListener<String> listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Adds a listener only once; unlike the one-shot listeners these stay registered and fire on
     * every buc callback.
     */
    public static void addLoginListeners(UserLoginListener listener) {
        synchronized (loginListeners) {
            if (!loginListeners.contains(listener)) {
                loginListeners.add(listener);
            }
        }
    }

    /**
     * Returns the first port, in the order DebugUtils gives them, that it reports as free; the
     * DebugException is caught by start().
     */
    private static int detectIdlePort() throws DebugException {
        int[] ports = DebugUtils.parsePortRange(PORT_RANGE);
        for (int p : ports) {
            if (DebugUtils.isLocalPortAvailable(p)) {
                return p;
            }
        }
        throw new DebugException("can't find any idle port in range:" + PORT_RANGE);
    }

    private static WebEngine robotEngine;
    private static String robotUrl;

    public static void setRobotInfo(WebEngine engine, String url) {
        robotEngine = engine;
        robotUrl = url;
    }

    private static void reloadRobot() {
        // Without a robot page (setRobotInfo not called) there is nothing to reload.
        if (robotEngine != null) {
            // WebEngine may only be used on the JavaFX application thread, while this runs on the
            // HTTP server thread, so the load is queued there.
            Platform.runLater(() -> robotEngine.load(robotUrl));
        }
    }

    /**
     * Answers the browser's callback request with a short page.
     */
    private static void respond(HttpExchange he) throws IOException {
        // Encoded first because sendResponseHeaders needs the body length in bytes, which differs
        // from the character count for non-ASCII messages.
        byte[] page = ("<html><body>" + StudioBundle.msg("user.login.success") + "</body></html>")
            .getBytes(StandardCharsets.UTF_8);
        he.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        he.sendResponseHeaders(200, page.length);
        try (OutputStream out = he.getResponseBody()) {
            out.write(page);
        }
    }

    static class BucHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange he) throws IOException {
            String url = he.getRequestURI().toString();
            // Replies before the token exchange so the browser gets its page without waiting on
            // it.
            respond(he);

            Matcher matcher = AUTH_CODE_URL_PATTERN.matcher(url);
            String accessToken = null;
            if (matcher.find()) {
                String authCode = matcher.group(1);
                accessToken = BucUtil.getAccessToken(authCode);
            }
            // Runs even when no authCode was found: the one-shot listeners are then only cleared,
            // and the login listeners still fire.
            notifyListeners(accessToken);
            notifyLoginListeners();
            reloadRobot();

        }

        /**
         * Delivers the token only when one was obtained, then empties the list under the same lock
         * so each registration is served by one callback.
         */
        private void notifyListeners(String accessToken) {
            synchronized (listeners) {
                if (accessToken != null) {
                    for (AsyncFinishListener<String> listener : listeners) {
                        listener.taskFinished(accessToken);
                    }
                }
                listeners.clear();
            }
        }
        private void notifyLoginListeners() {
            synchronized (loginListeners) {
                for (UserLoginListener listener : loginListeners) {
                    listener.loginSuccess();
                }
            }
        }
    }

    static class RobotBucHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange he) throws IOException {
            String url = he.getRequestURI().toString();
            respond(he);

            Matcher matcher = AUTH_CODE_URL_PATTERN.matcher(url);
            String accessToken = null;
            // Reloads the robot page only when the query carried an auth code; no listeners are
            // involved on this path.
            if (matcher.find()) {
                String authCode = matcher.group(1);
                accessToken = BucUtil.getAccessToken(authCode);
                reloadRobot();
            }

        }

    }


}
