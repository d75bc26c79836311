// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.HyperlinkAdapter (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A hyperlink listener told only when a link is followed.
 */
public abstract class HyperlinkAdapter implements HyperlinkListener {
    @Override
    public final void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            hyperlinkActivated(e);
        }
    }

    protected abstract void hyperlinkActivated(HyperlinkEvent e);
}
