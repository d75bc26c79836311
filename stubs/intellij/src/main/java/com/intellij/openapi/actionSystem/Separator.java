// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.actionSystem.Separator (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.actionSystem;

/**
 * A separator between the actions of a group, with an optional label; it does nothing itself.
 */
public final class Separator extends AnAction {
    private static final Separator INSTANCE = new Separator(null);
    private final String text;

    public Separator(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public static Separator getInstance() {
        return INSTANCE;
    }

    /**
     * IntelliJ throws UnsupportedOperationException here; this does nothing.
     */
    @Override
    public void actionPerformed(AnActionEvent e) {
    }
}
