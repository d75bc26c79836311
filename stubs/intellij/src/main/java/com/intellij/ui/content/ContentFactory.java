// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.content.ContentFactory (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui.content;

import com.intellij.ui.content.impl.ContentImpl;

import javax.swing.JComponent;

/**
 * Creates the contents of tool windows.
 */
public interface ContentFactory {
    Content createContent(JComponent component, String displayName, boolean isLockable);

    class SERVICE {
        private static final ContentFactory INSTANCE = ContentImpl::new;

        public static ContentFactory getInstance() {
            return INSTANCE;
        }
    }
}
