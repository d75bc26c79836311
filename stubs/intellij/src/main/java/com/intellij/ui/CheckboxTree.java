// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.CheckboxTree (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A tree of checked nodes: a click on a node's check box checks or unchecks it.
 */
public class CheckboxTree extends JTree {
    /**
     * Only the node is toggled here, by a click anywhere on its row. IntelliJ's tree toggles on a
     * click on the box or on the space key, and can also carry the change to children and parents.
     */
    public CheckboxTree(CheckboxTreeCellRenderer renderer, CheckedTreeNode root) {
        super(new DefaultTreeModel(root));
        setCellRenderer(renderer);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                if (path != null && path.getLastPathComponent() instanceof CheckedTreeNode) {
                    CheckedTreeNode node = (CheckedTreeNode) path.getLastPathComponent();
                    if (node.isEnabled()) {
                        node.setChecked(!node.isChecked());
                        repaint();
                    }
                }
            }
        });
    }

    /** Draws a node as its check box and the text its customizeRenderer appends. */
    public static class CheckboxTreeCellRenderer extends JPanel implements TreeCellRenderer {
        private final JCheckBox checkbox = new JCheckBox();
        private final TextRenderer textRenderer = new TextRenderer();

        public CheckboxTreeCellRenderer() {
            super(new BorderLayout());
            setOpaque(false);
            checkbox.setOpaque(false);
            add(checkbox, BorderLayout.WEST);
            add(textRenderer, BorderLayout.CENTER);
        }

        public TextRenderer getTextRenderer() {
            return textRenderer;
        }

        public JCheckBox getCheckbox() {
            return checkbox;
        }

        public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
                                      int row, boolean hasFocus) {
        }

        /**
         * Shows the box only for CheckedTreeNode values, then lets customizeRenderer fill the
         * text.
         */
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            textRenderer.clear();
            boolean checkable = value instanceof CheckedTreeNode;
            checkbox.setVisible(checkable);
            if (checkable) {
                checkbox.setSelected(((CheckedTreeNode) value).isChecked());
                checkbox.setEnabled(((CheckedTreeNode) value).isEnabled());
            }
            customizeRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
            return this;
        }
    }

    /** The text of a node, appended in fragments. */
    public static class TextRenderer extends JLabel {
        private final StringBuilder text = new StringBuilder();

        public void clear() {
            text.setLength(0);
            setText("");
        }

        public void append(String fragment) {
            text.append(fragment);
            setText(text.toString());
        }

        /**
         * The color is set on the whole label, so the last non-null color wins for every fragment.
         * IntelliJ's renderer colors each fragment on its own.
         */
        public void append(String fragment, SimpleTextAttributes attributes) {
            append(fragment);
            if (attributes.getFgColor() != null) {
                setForeground(attributes.getFgColor());
            }
        }
    }

    /** The user objects of the checked nodes that are of the type given and that the filter accepts (if any). */
    @SuppressWarnings("unchecked")
    public <T> T[] getCheckedNodes(Class<T> nodeType, com.intellij.ui.treeStructure.Tree.NodeFilter<T> filter) {
        java.util.List<T> result = new java.util.ArrayList<>();
        java.util.Enumeration<?> nodes = ((CheckedTreeNode) getModel().getRoot()).depthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            Object node = nodes.nextElement();
            if (node instanceof CheckedTreeNode && ((CheckedTreeNode) node).isChecked()) {
                Object userObject = ((CheckedTreeNode) node).getUserObject();
                if (nodeType.isInstance(userObject) && (filter == null || filter.accept((T) userObject))) {
                    result.add((T) userObject);
                }
            }
        }
        return result.toArray((T[]) java.lang.reflect.Array.newInstance(nodeType, result.size()));
    }
}
