// Stand-in for the IntelliJ Platform 183 interface com.intellij.ide.ui.UISettingsListener. The Debian jar holds it in
// a patched form (uiSettingsChanged(Object), as Debian's build leaves UISettings out); the plug-in implements the
// platform's own form, uiSettingsChanged(UISettings), and this copy comes first on the class path.
package com.intellij.ide.ui;

import java.util.EventListener;

import com.intellij.util.messages.Topic;

/**
 * Told when the appearance settings change.
 */
public interface UISettingsListener extends EventListener {
    Topic<UISettingsListener> TOPIC = new Topic<>("UI settings", UISettingsListener.class);

    void uiSettingsChanged(UISettings uiSettings);
}
