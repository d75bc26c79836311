// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.popup.JBPopupFactory (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.util.Condition;
import com.intellij.ui.awt.RelativePoint;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Creates popups: a component in a popup window, or an action group as a menu.
 */
public class JBPopupFactory {
    private static final JBPopupFactory INSTANCE = new JBPopupFactory();

    public enum ActionSelectionAid {
        NUMBERING, ALPHA_NUMBERING, SPEEDSEARCH, MNEMONICS
    }

    public static JBPopupFactory getInstance() {
        return INSTANCE;
    }

    /** Builds a popup of a component. */
    public class ComponentPopupBuilder {
        private final JComponent content;
        private Runnable callback;

        ComponentPopupBuilder(JComponent content) {
            this.content = content;
        }

        /**
         * The title, resizable, movable and focus settings are all ignored in this stub, while
         * IntelliJ's builder applies them to the popup.
         */
        public ComponentPopupBuilder setTitle(String title) {
            return this;
        }

        public ComponentPopupBuilder setResizable(boolean resizable) {
            return this;
        }

        public ComponentPopupBuilder setMovable(boolean movable) {
            return this;
        }

        public ComponentPopupBuilder setRequestFocus(boolean requestFocus) {
            return this;
        }

        public ComponentPopupBuilder setItemChoosenCallback(Runnable callback) {
            this.callback = callback;
            return this;
        }

        public JBPopup createPopup() {
            return new MenuPopup(content, callback);
        }
    }

    public ComponentPopupBuilder createComponentPopupBuilder(JComponent content, JComponent preferableFocus) {
        return new ComponentPopupBuilder(content);
    }

    /** A list whose chosen item runs the callback. */
    public ComponentPopupBuilder createListPopupBuilder(JList<?> list) {
        // Any mouse click on the list runs the callback, and Enter does nothing, while IntelliJ
        // also chooses the item on Enter.
        ComponentPopupBuilder builder = new ComponentPopupBuilder(list);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (builder.callback != null) {
                    builder.callback.run();
                }
            }
        });
        return builder;
    }

    /** The group's actions as menu items, each performed with the data context when chosen. */
    public ListPopup createActionGroupPopup(String title, ActionGroup group, DataContext context,
                                            ActionSelectionAid aid, boolean showDisabled) {
        JPanel items = new JPanel(new BorderLayout());
        JPopupMenu menu = new JPopupMenu(title);
        // Only the group's direct children become items, and aid is ignored. A nested group is one
        // plain item, not expanded as IntelliJ does.
        for (AnAction action : group.getChildren(null)) {
            if (action instanceof Separator) {
                menu.addSeparator();
                continue;
            }
            Presentation presentation = action.getTemplatePresentation().clone();
            AnActionEvent event = new AnActionEvent(null, context, "Popup", presentation,
                    com.intellij.openapi.actionSystem.ActionManager.getInstance(), 0);
            action.update(event);
            if (!presentation.isVisible() || (!presentation.isEnabled() && !showDisabled)) {
                continue;
            }
            JMenuItem item = new JMenuItem(presentation.getText(), presentation.getIcon());
            item.setEnabled(presentation.isEnabled());
            item.addActionListener(e -> action.actionPerformed(event));
            menu.add(item);
        }
        return new MenuPopup(items, null, menu);
    }

    public ListPopup createActionGroupPopup(String title, ActionGroup group, DataContext context, boolean showNumbers,
                                            boolean showDisabledActions, boolean honorActionMnemonics,
                                            Runnable disposeCallback, int maxRowCount,
                                            Condition<AnAction> preselectActionCondition) {
        // Numbering, mnemonics, the dispose callback, the row limit and preselection are all
        // dropped here.
        return createActionGroupPopup(title, group, context, ActionSelectionAid.NUMBERING, showDisabledActions);
    }

    private static class MenuPopup implements ListPopup {
        private final JComponent content;
        private final Runnable callback;
        private final JPopupMenu menu;
        private final java.util.List<JBPopupListener> listeners = new java.util.ArrayList<>();

        MenuPopup(JComponent content, Runnable callback) {
            this(content, callback, new JPopupMenu());
            menu.add(content);
        }

        MenuPopup(JComponent content, Runnable callback, JPopupMenu menu) {
            this.content = content;
            this.callback = callback;
            this.menu = menu;
        }

        @Override
        public JComponent getContent() {
            return menu;
        }

        @Override
        public void show(RelativePoint point) {
            Point p = point.getPoint();
            menu.show(point.getComponent(), p.x, p.y);
        }

        @Override
        public void showUnderneathOf(Component component) {
            menu.show(component, 0, component.getHeight());
        }

        @Override
        public void showInCenterOf(Component component) {
            menu.show(component, component.getWidth() / 2, component.getHeight() / 2);
        }

        /**
         * Listeners hear only cancel and closeOk. A menu dismissed by choosing an item or by
         * clicking outside notifies no one, unlike IntelliJ, which reports every close.
         */
        private void closed(boolean ok) {
            menu.setVisible(false);
            for (JBPopupListener listener : listeners) {
                listener.onClosed(new LightweightWindowEvent(this, ok));
            }
        }

        @Override
        public void cancel() {
            closed(false);
        }

        @Override
        public void closeOk(InputEvent event) {
            closed(true);
            if (callback != null) {
                callback.run();
            }
        }

        @Override
        public void addListener(JBPopupListener listener) {
            listeners.add(listener);
        }

        @Override
        public boolean isVisible() {
            return menu.isVisible();
        }
    }
}
