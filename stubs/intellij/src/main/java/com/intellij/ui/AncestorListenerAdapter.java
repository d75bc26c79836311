// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.AncestorListenerAdapter (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * An ancestor listener whose methods do nothing unless overridden.
 */
public abstract class AncestorListenerAdapter implements AncestorListener {
    @Override
    public void ancestorAdded(AncestorEvent event) {
    }

    @Override
    public void ancestorRemoved(AncestorEvent event) {
    }

    @Override
    public void ancestorMoved(AncestorEvent event) {
    }
}
