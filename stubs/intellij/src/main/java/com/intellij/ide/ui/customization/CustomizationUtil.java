// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.ui.customization.CustomizationUtil (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.ui.customization;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Installs the popup menu of an action group on a component.
 */
public class CustomizationUtil {
    public static void installPopupHandler(JComponent component, String groupId, String place) {
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                show(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                show(e);
            }

            private void show(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    // This stub skips the user's menu customizations, which IntelliJ applies.
                    ActionGroup group = (ActionGroup) ActionManager.getInstance().getAction(groupId);
                    ActionManager.getInstance().createActionPopupMenu(place, group).getComponent()
                            .show(component, e.getX(), e.getY());
                }
            }
        });
    }
}
