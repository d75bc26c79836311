// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.actionSystem.impl.ActionManagerImpl (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.TimerListener;
import com.intellij.openapi.actionSystem.ex.AnActionListener;
import com.intellij.openapi.actionSystem.ex.CustomComponentAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.util.ActionCallback;
import org.jdom.Element;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * The host's action manager: the actions and groups of plugin.xml by id, created on first use, and
 * toolbars and popup menus whose items perform their action with the data context of the component
 * they act on (the data providers among it and its parents).
 */
public class ActionManagerImpl extends ActionManager {
    private final Map<String, AnAction> actions = new LinkedHashMap<>();
    private final Map<String, String> actionClasses = new LinkedHashMap<>();
    private final Map<String, List<String>> groupChildren = new LinkedHashMap<>();
    private final Map<String, Element> groupElements = new LinkedHashMap<>();
    private final List<AnActionListener> listeners = new ArrayList<>();
    private ClassLoader loader = ActionManagerImpl.class.getClassLoader();

    /** Reads the actions and groups of a plugin.xml's actions elements (or of their children). */
    public void loadActions(List<Element> actionsElements, ClassLoader classLoader) {
        loader = classLoader;
        for (Element element : actionsElements) {
            if ("actions".equals(element.getName())) {
                for (Element child : element.getChildren()) {
                    load(child, null);
                }
            } else {
                load(element, null);
            }
        }
    }

    private void load(Element element, String parentGroup) {
        String id = element.getAttributeValue("id");
        if ("action".equals(element.getName())) {
            actionClasses.put(id, element.getAttributeValue("class"));
        } else if ("group".equals(element.getName())) {
            groupElements.put(id, element);
            groupChildren.computeIfAbsent(id, key -> new ArrayList<>());
            for (Element child : element.getChildren()) {
                load(child, id);
            }
        } else if ("reference".equals(element.getName())) {
            id = element.getAttributeValue("ref");
        } else if ("separator".equals(element.getName())) {
            id = null;
        } else {
            return;
        }
        if (parentGroup != null && !"add-to-group".equals(element.getName())) {
            groupChildren.get(parentGroup).add(id);
        }
        for (Element addTo : element.getChildren("add-to-group")) {
            // Appended at the end of the target group here; the anchor and relative-to-action
            // attributes of add-to-group, which the IntelliJ Platform uses to place the action
            // first or beside another, are ignored.
            groupChildren.computeIfAbsent(addTo.getAttributeValue("group-id"), key -> new ArrayList<>()).add(id);
        }
    }

    @Override
    public synchronized AnAction getAction(String id) {
        AnAction action = actions.get(id);
        if (action == null && actionClasses.containsKey(id)) {
            action = create(actionClasses.get(id));
            if (action != null) {
                actions.put(id, action);
            }
        } else if (action == null && groupChildren.containsKey(id)) {
            Element element = groupElements.get(id);
            // Every group becomes a DefaultActionGroup here, ignoring any class attribute on the
            // group element, which the platform instantiates instead.
            DefaultActionGroup group = new DefaultActionGroup();
            if (element != null) {
                group.getTemplatePresentation().setText(element.getAttributeValue("text"));
                group.setPopup(Boolean.parseBoolean(element.getAttributeValue("popup")));
            }
            actions.put(id, group);
            for (String childId : groupChildren.get(id)) {
                group.add(childId == null ? Separator.getInstance() : getAction(childId));
            }
            action = group;
        }
        return action;
    }

    /** The action of the class, or null (the error logged, as the IDE does) when its class cannot be loaded. */
    private AnAction create(String className) {
        try {
            return (AnAction) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            Logger.getInstance(ActionManagerImpl.class).error("Cannot create action " + className, e);
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create action " + className, e);
        }
    }

    @Override
    public synchronized String getId(AnAction action) {
        for (Map.Entry<String, AnAction> entry : actions.entrySet()) {
            if (entry.getValue() == action) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public synchronized void registerAction(String id, AnAction action) {
        actions.put(id, action);
    }

    @Override
    public void registerAction(String id, AnAction action, PluginId pluginId) {
        registerAction(id, action);
    }

    @Override
    public synchronized void unregisterAction(String id) {
        actions.remove(id);
        actionClasses.remove(id);
    }

    @Override
    public synchronized String[] getActionIds(String idPrefix) {
        List<String> ids = new ArrayList<>();
        for (String id : allIds()) {
            if (id.startsWith(idPrefix)) {
                ids.add(id);
            }
        }
        return ids.toArray(new String[0]);
    }

    private List<String> allIds() {
        List<String> ids = new ArrayList<>(actions.keySet());
        for (String id : actionClasses.keySet()) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        for (String id : groupChildren.keySet()) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    @Override
    public boolean isGroup(String id) {
        return getAction(id) instanceof ActionGroup;
    }

    @Override
    public AnAction getActionOrStub(String id) {
        // Loads the action's class at once; the platform can hand back a stub that defers loading
        // the class.
        return getAction(id);
    }

    /** The data context of a component: what it or its nearest parent that provides data gives. */
    public static DataContext getDataContext(Component component) {
        return dataId -> {
            for (Component c = component; c != null; c = c.getParent()) {
                if (c instanceof DataProvider) {
                    Object data = ((DataProvider) c).getData(dataId);
                    if (data != null) {
                        return data;
                    }
                }
            }
            return null;
        };
    }

    /** Updates the action's presentation for the component and performs it if enabled. */
    public boolean perform(AnAction action, InputEvent inputEvent, Component component, String place) {
        Presentation presentation = action.getTemplatePresentation().clone();
        AnActionEvent event = new AnActionEvent(inputEvent, getDataContext(component), place, presentation, this,
                inputEvent == null ? 0 : inputEvent.getModifiers());
        action.update(event);
        if (!presentation.isEnabled()) {
            return false;
        }
        for (AnActionListener listener : listeners) {
            listener.beforeActionPerformed(action, event.getDataContext(), event);
        }
        // Runs at once on the calling thread, and the listeners get no afterActionPerformed call,
        // unlike the platform, which notifies them after the action too.
        action.actionPerformed(event);
        return true;
    }

    @Override
    public ActionCallback tryToExecute(AnAction action, InputEvent inputEvent, Component contextComponent,
                                       String place, boolean now) {
        // The now flag is ignored: the action always runs synchronously, so the callback is
        // already done or rejected.
        return perform(action, inputEvent, contextComponent, place) ? ActionCallback.DONE : ActionCallback.REJECTED;
    }

    @Override
    public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
        return new Toolbar(place, group, horizontal);
    }

    @Override
    public JComponent createButtonToolbar(String place, ActionGroup group) {
        return createActionToolbar(place, group, true).getComponent();
    }

    @Override
    public ActionPopupMenu createActionPopupMenu(String place, ActionGroup group) {
        return new PopupMenu(place, group);
    }

    /**
     * Timer listeners are dropped and never called here, whereas the platform calls them
     * periodically.
     */
    @Override
    public void addTimerListener(int delay, TimerListener listener) {
    }

    @Override
    public void removeTimerListener(TimerListener listener) {
    }

    @Override
    public void addTransparentTimerListener(int delay, TimerListener listener) {
    }

    @Override
    public void removeTransparentTimerListener(TimerListener listener) {
    }

    @Override
    public void addAnActionListener(AnActionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeAnActionListener(AnActionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public KeyboardShortcut getKeyboardShortcut(String actionId) {
        // Always null here, so no action gets a keyboard shortcut, whereas the platform returns
        // the action's first keyboard shortcut.
        return null;
    }

    /** The group's actions; a missing one (an id nothing registers) is logged and left out, as the IDE does. */
    private static List<AnAction> children(ActionGroup group) {
        List<AnAction> list = new ArrayList<>();
        AnAction[] children = group.getChildren(null);
        for (int i = 0; i < children.length; i++) {
            if (children[i] == null) {
                Logger.getInstance(ActionManagerImpl.class).error("action is null: i=" + i + " group=" + group);
            } else {
                list.add(children[i]);
            }
        }
        return list;
    }

    /** A row (or column) of buttons, one per action of the group. */
    private class Toolbar implements ActionToolbar {
        private final String place;
        private final ActionGroup group;
        private final JPanel panel = new JPanel();
        private JComponent target;
        private int layoutPolicy = NOWRAP_LAYOUT_POLICY;

        Toolbar(String place, ActionGroup group, boolean horizontal) {
            this.place = place;
            this.group = group;
            if (horizontal) {
                panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            } else {
                panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            }
            // Buttons are built only here and on explicit calls of updateActionsImmediately; the
            // platform's toolbar also refreshes them on its own timer.
            updateActionsImmediately();
        }

        @Override
        public JComponent getComponent() {
            return panel;
        }

        @Override
        public int getLayoutPolicy() {
            return layoutPolicy;
        }

        @Override
        public void setLayoutPolicy(int layoutPolicy) {
            this.layoutPolicy = layoutPolicy;
        }

        @Override
        public void adjustTheSameSize(boolean value) {
        }

        @Override
        public void setMinimumButtonSize(Dimension size) {
        }

        @Override
        public void setOrientation(int orientation) {
        }

        @Override
        public int getMaxButtonHeight() {
            return panel.getPreferredSize().height;
        }

        /** Rebuilds the buttons from the actions' current presentations. */
        @Override
        public void updateActionsImmediately() {
            panel.removeAll();
            for (AnAction action : children(group)) {
                if (action instanceof Separator) {
                    // Separators are skipped, so the toolbar shows none, unlike the platform's
                    // toolbar.
                    continue;
                }
                Presentation presentation = action.getTemplatePresentation().clone();
                action.update(new AnActionEvent(null, getToolbarDataContext(), place, presentation,
                        ActionManagerImpl.this, 0));
                if (!presentation.isVisible()) {
                    continue;
                }
                // A nested group becomes one button here, whereas the platform lays out the
                // children of a non-popup group inline.
                if (action instanceof CustomComponentAction) {
                    panel.add(((CustomComponentAction) action).createCustomComponent(presentation));
                    continue;
                }
                Icon icon = presentation.getIcon();
                JButton button = icon != null ? new JButton(icon) : new JButton(presentation.getText());
                button.setToolTipText(presentation.getText());
                button.setEnabled(presentation.isEnabled());
                button.addActionListener(e -> perform(action, null, target != null ? target : panel, place));
                panel.add(button);
            }
            panel.revalidate();
        }

        @Override
        public boolean hasVisibleActions() {
            return panel.getComponentCount() > 0;
        }

        @Override
        public void setTargetComponent(JComponent component) {
            target = component;
        }

        @Override
        public void setReservePlaceAutoPopupIcon(boolean reserve) {
        }

        @Override
        public void setSecondaryActionsTooltip(String tooltip) {
        }

        @Override
        public void setSecondaryActionsIcon(Icon icon) {
        }

        @Override
        public List<AnAction> getActions() {
            return children(group);
        }

        @Override
        public void setMiniMode(boolean minimalMode) {
        }

        @Override
        public DataContext getToolbarDataContext() {
            return getDataContext(target != null ? target : panel);
        }
    }

    /** A popup menu of the group's actions. */
    private class PopupMenu implements ActionPopupMenu {
        private final String place;
        private final ActionGroup group;
        private final JPopupMenu menu = new JPopupMenu();
        private JComponent target;

        PopupMenu(String place, ActionGroup group) {
            this.place = place;
            this.group = group;
            for (AnAction action : children(group)) {
                if (action instanceof Separator) {
                    menu.addSeparator();
                    continue;
                }
                // Items take the template text without update, and nested groups become single
                // items, unlike the platform's popup menu, which updates each action and opens
                // groups as submenus.
                JMenuItem item = new JMenuItem(action.getTemplatePresentation().getText());
                item.addActionListener(e -> perform(action, null, target != null ? target : menu.getInvoker(), place));
                menu.add(item);
            }
        }

        @Override
        public JPopupMenu getComponent() {
            return menu;
        }

        @Override
        public String getPlace() {
            return place;
        }

        @Override
        public ActionGroup getActionGroup() {
            return group;
        }

        @Override
        public void setTargetComponent(JComponent component) {
            target = component;
        }
    }
}
