/*
 * Swing panel that embeds a JavaFX WebView to display a page from a URL and tracks whether the
 * latest load succeeded. The constructor adds an empty JFXPanel right away. A background task
 * sleeps 500 ms, then schedules initJFXUI on the JavaFX thread, which builds the scene, attaches a
 * load-state listener and loads the stored URL. loadSuccessed is volatile because the listener
 * writes it on the JavaFX thread while callers may read it from other threads.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;

import java.awt.Component;
import java.awt.Dimension;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class ProxyReadMePane extends JPanel {

    private JFXPanel jfxPanel;
    private WebView jfxWeb;
    protected WebEngine webEngine;
    private String readmeUrl;

    private volatile boolean loadSuccessed = false;

    public ProxyReadMePane(String url) {
        setLayout(new BoxLayout(this , BoxLayout.Y_AXIS));
        setAlignmentX(Component.LEFT_ALIGNMENT);
        setPreferredSize(new Dimension(800 , 600));

        // 加载 JFXanel面板
        jfxPanel = new JFXPanel();
        createWebView(url);
    }

    /**
     * The URL is stored in a field because the page is loaded later, on the JavaFX thread, not in
     * this call.
     */
    private void createWebView(String url) {
        readmeUrl = url;

        jfxPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        jfxPanel.setVisible(true);

        StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter("loading") {
            @Override
            public void run(ProgressIndicator progressIndicator) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Turning off implicit exit keeps the JavaFX runtime alive after its last window
                // closes, so later panels can still schedule work with Platform.runLater.
                Platform.setImplicitExit(false);
                // The scene and WebView are created inside runLater because JavaFX nodes must be
                // built on the JavaFX application thread.
                Platform.runLater(() -> initJFXUI());
            }
        });
        add(jfxPanel);

    }

    private void initJFXUI() {
        Group jfxRoot = new Group();
        Scene jfxScene = new Scene(jfxRoot);
        jfxPanel.setScene(jfxScene);

        jfxWeb = new WebView();
        // The preferred size is taken once from the Swing panel's size at the moment this runs,
        // less fixed margins.
        jfxWeb.setPrefSize(getWidth() - 14, getHeight() - 7);

        webEngine = jfxWeb.getEngine();

        jfxRoot.getChildren().add(jfxWeb);

        // Every state other than SUCCEEDED clears the flag, including RUNNING, so the flag reads
        // false while a reload is in progress and after a failure.
        webEngine.getLoadWorker().stateProperty().addListener((ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) -> {
            if (newValue == Worker.State.SUCCEEDED) {
                loadSuccessed = true;
            } else {
                loadSuccessed = false;
            }
        });

        webEngine.load(readmeUrl);
    }

    public boolean isLoadSuccessed() {
        return loadSuccessed;
    }

    /**
     * Any value set here is overwritten by the next load-state change reported by the listener in
     * initJFXUI.
     */
    public void setLoadSuccessed(boolean loadSuccessed) {
        this.loadSuccessed = loadSuccessed;
    }
}
