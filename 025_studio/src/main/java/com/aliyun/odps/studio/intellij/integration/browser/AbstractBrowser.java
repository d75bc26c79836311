/*
 * Defines a Swing panel base for embedded browsers: subclasses supply URL loading, script
 * execution, sizing and disposal, and place their browser view in the border layout.
 */
package com.aliyun.odps.studio.intellij.integration.browser;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public abstract class AbstractBrowser extends JPanel {

    private static final long serialVersionUID = 627365071291013849L;

    public AbstractBrowser() {
        super(new BorderLayout());
    }

    public abstract void executeJavaScript(String script);

    public abstract void loadUrl(String url);

    public abstract void dispose();

    @Override
    public abstract void setSize(int maxWidth, int maxHeight);
}
