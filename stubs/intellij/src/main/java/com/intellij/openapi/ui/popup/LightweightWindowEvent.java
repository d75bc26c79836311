// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.popup.LightweightWindowEvent (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui.popup;

/**
 * A popup that opened or closed.
 */
public class LightweightWindowEvent {
    private final JBPopup popup;
    private final boolean ok;

    public LightweightWindowEvent(JBPopup popup, boolean ok) {
        this.popup = popup;
        this.ok = ok;
    }

    public JBPopup asPopup() {
        return popup;
    }

    public boolean isOk() {
        return ok;
    }
}
