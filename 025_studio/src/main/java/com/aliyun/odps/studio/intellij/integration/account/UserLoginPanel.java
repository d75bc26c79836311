/*
 * Embeds a JavaFX web browser in a Swing panel and loads the URL given to the constructor. The
 * panel adds a JFXPanel right away, then builds the scene, WebView and engine later on the JavaFX
 * thread. The browser starts at 650x550 and afterwards follows the panel's size through a
 * component listener. When the page finishes loading, the page's window object is read through the
 * engine.
 */
package com.aliyun.odps.studio.intellij.integration.account;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JPanel;

import netscape.javascript.JSObject;

public class UserLoginPanel extends JPanel {

    private String url = null;
    /**
     * Starting preferred size of both the panel and the WebView; after the first resize event the
     * WebView takes the panel's actual size instead.
     */
    private final int width = 650, height = 550;

    public UserLoginPanel(String url) {
        setLayout(new BorderLayout());
        this.setPreferredSize(new Dimension(width, height));

        this.url = url;
        createUI();
    }

    private void createUI() {
        JFXPanel jPanel = new JFXPanel();
        jPanel.setVisible(true);
        this.add(jPanel, BorderLayout.CENTER);
        setVisible(true);
        JPanel refer = this;
        // Keeps the JavaFX runtime running after its last window closes, so it can still be used
        // for later JFXPanels in the same process.
        Platform.setImplicitExit(false);
        // JavaFX nodes must be created on the JavaFX application thread, so the scene is built
        // here while the Swing side is already in place.
        Platform.runLater(() -> {
            Group group = new Group();
            Scene scene = new Scene(group);

            jPanel.setScene(scene);

            WebView browser = new WebView();
            browser.setPrefSize(width, height);
            WebEngine engine = browser.getEngine();
            engine.load(url);
            group.getChildren().add(browser);
            // Added on the JavaFX thread, but AWT calls componentResized on the event thread, so
            // the resize is handed back to the JavaFX thread before it reaches the WebView.
            refer.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // The size is read on the AWT event thread and kept in locals, so the JavaFX
                    // task uses the size from the moment of this event.
                    int newWidth = e.getComponent().getWidth();
                    int newHeight = e.getComponent().getHeight();
                    Platform.runLater(() -> browser.setPrefSize(newWidth, newHeight));
                }
            });
            engine.getLoadWorker().stateProperty().addListener((ov, oldState, newState) ->
            {
                if (newState == Worker.State.SUCCEEDED) {
                    JSObject jsobj = (JSObject) engine.executeScript("window");
                }
            });
        });
    }
}
