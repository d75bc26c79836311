/*
 * Turns a JComboBox into a picker whose drop-down shows a JTree over a BaseTreeModel instead of a
 * list. The constructor builds a single-selection tree and passes it to setTree. setTree selects
 * the tree's current path, installs a renderer, registers an expansion hook and swaps in a combo
 * UI whose createPopup returns a TreePopup. The selected item is a TreePath. The renderer asks the
 * BaseTreeLister for the text to display, and tree expansions are sent to the same listener.
 */
package com.aliyun.odps.studio.component.ui;

import com.aliyun.odps.studio.integration.base.entity.BaseTreeModel;
import com.sun.java.swing.plaf.motif.MotifComboBoxUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * @Description JTree下拉框
 */
@SuppressWarnings({"rawtypes", "unchecked", "restriction", "serial"})
public class JTreeComboBox extends JComboBox {
    private JTree tree;
    private BaseTreeModel treeModel;
    // Shared by the expansion hook, the renderer and each UI variant. It may be null; then no
    // expansions are reported and paths show their default text.
    private BaseTreeLister listener;

    public JTreeComboBox(BaseTreeModel treeModel, BaseTreeLister listener) {
        super();
        this.treeModel = treeModel;
        this.listener = listener;
        // 创建树
        tree = new JTree(treeModel);
        // 控制树的显示样式
        tree.setShowsRootHandles(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new BaseTreeCellRender());
        // 将JTree作为我们自定义JComboBox的下拉显示！
        setTree(tree);
    }

    /**
     * 接受一颗Tree
     *
     * @param theTree theTree
     */
    public void setTree(JTree theTree) {
        // A null tree skips the selection, renderer and listener steps but still replaces the UI.
        // The expansion hook is added to the tree built by the constructor, and each call adds
        // another hook, so repeated calls report each expansion more than once.
        if (theTree != null) {
            // 将tree中选中的节点路径设置为选择项
            setSelectedItem(theTree.getSelectionPath());
            // 设置显示效果
            setRenderer(new JTreeComboBoxRenderer());
            addTreeListener();
        }
        myUpdateUI();
    }

    /**
     * 获取当前的tree数据模型
     *
     * @return treeModel
     */
    public BaseTreeModel getTreeModel() {
        return treeModel;
    }

    /**
     * 获取tree
     *
     * @return tree
     */
    public JTree getTree() {
        return tree;
    }

    /**
     * 展开树节点时通知监听器
     */
    public void addTreeListener() {
        if (listener != null) {
            tree.addTreeExpansionListener(new TreeExpansionListener() {
                @Override
                public void treeExpanded(TreeExpansionEvent event) {
                    TreePath path = event.getPath();
                    // The cast requires every expanded node in the model to be a
                    // DefaultMutableTreeNode.
                    DefaultMutableTreeNode expandNode = (DefaultMutableTreeNode) path.getLastPathComponent();
                    listener.expandTree(expandNode);
                }

                @Override
                public void treeCollapsed(TreeExpansionEvent event) {
                }
            });
        }
    }

    @Override
    public void setSelectedItem(Object o) {
        // Null is ignored, so the previous value stays. The value goes straight to the model,
        // skipping JComboBox's own check, which in a non-editable combo accepts only items already
        // in the list. This lets a TreePath that is never a list item become the selection.
        if (o == null) {
            return;
        }
        getModel().setSelectedItem(o);
    }

    /**
     * 重新更新UI策略，接管combo的UI渲染策略
     */
    public void myUpdateUI() {
        // A tree-popup subclass is chosen to match the current look-and-feel UI. Any UI that is
        // neither Metal nor Motif falls back to the basic variant.
        ComboBoxUI cui = (ComboBoxUI) UIManager.getUI(this);
        // UIManager.getUI creates a throwaway UI instance, used only to test which look-and-feel
        // family is active.
        Object o = null;
        if (cui instanceof MetalComboBoxUI) {
            o = new MetalJTreeComboBoxUI(listener);
        } else if (cui instanceof MotifComboBoxUI) {
            o = new MotifJTreeComboBoxUI(listener);
        } else {
            o = new WindowsJTreeComboBoxUI(listener);
        }
        // JComboBox.updateUI is not overridden, so a later look-and-feel refresh of this component
        // puts back the standard list popup until this method is called again.
        setUI((ComboBoxUI) o);
    }

    /**
     * Metal风格的ComboBoxUI
     */
    class MetalJTreeComboBoxUI extends MetalComboBoxUI {
        private BaseTreeLister treeLister;

        public MetalJTreeComboBoxUI(BaseTreeLister treeListener) {
            this.treeLister = treeListener;
        }

        @Override
        public void configureArrowButton() {
            super.configureArrowButton();
            // Hides the arrow so the combo shows only the selected path's text; the null check
            // covers a UI that created no button.
            if (arrowButton != null) {
                arrowButton.setVisible(false);
            }
        }

        @Override
        protected ComboPopup createPopup() {
            // Each variant hands the combo and the listener to TreePopup, which then serves as the
            // combo's drop-down in place of the usual list.
            return new TreePopup(comboBox, treeLister);
        }
    }

    /**
     * Windows风格的ComboBoxUI, on the basic UI that the Windows one extends (absent outside Windows JDKs)
     */
    class WindowsJTreeComboBoxUI extends BasicComboBoxUI {
        private BaseTreeLister treeLister;

        public WindowsJTreeComboBoxUI(BaseTreeLister treeListener) {
            this.treeLister = treeListener;
        }

        @Override
        public void configureArrowButton() {
            super.configureArrowButton();
            if (arrowButton != null) {
                arrowButton.setVisible(false);
            }
        }

        protected ComboPopup createPopup() {
            return new TreePopup(comboBox, treeLister);
        }
    }

    /**
     * Motif风格的ComboBoxUI
     */
    class MotifJTreeComboBoxUI extends MotifComboBoxUI {
        private BaseTreeLister treeLister;

        public MotifJTreeComboBoxUI(BaseTreeLister treeListener) {
            this.treeLister = treeListener;
        }

        @Override
        public void configureArrowButton() {
            super.configureArrowButton();
            if (arrowButton != null) {
                arrowButton.setVisible(false);
            }
        }

        protected ComboPopup createPopup() {
            return new TreePopup(comboBox, treeLister);
        }
    }

    // Turns a TreePath value into text by passing the last node's user object to the listener.
    // When the listener is null or answers null, the label keeps the superclass text, which for a
    // TreePath is its bracketed node list, such as "[root, child]".
    class JTreeComboBoxRenderer extends DefaultListCellRenderer {
        /**
         * 重写这个返回值，作为combo box组件的显示
         */
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // 如果不为空的话，那么就根据一定的逻辑将value设置到label的文本上。
            if (value != null) {
                // 如果这个comp是JLabel的话
                if (comp instanceof JLabel) {
                    JLabel label = (JLabel) comp;
                    // 如果value是treePath的话
                    if (value instanceof TreePath) {
                        TreePath path = (TreePath) value;
                        if (listener != null) {
                            DefaultMutableTreeNode selectedTreeNode = (DefaultMutableTreeNode) path
                                    .getLastPathComponent();
                            String comboBoxValue = listener.getTreeNodePath(selectedTreeNode.getUserObject());
                            if (comboBoxValue != null) {
                                label.setText(comboBoxValue);
                                label.setOpaque(false);
                            }
                        }
                    }
                }
            }
            return comp;
        }
    }

    // Opens a demo window with a root node, two children (the second added after the combo exists)
    // and a listener that prints each expanded node. The frame is centred by halving the free
    // screen space; on a 1920×1080 screen it is placed at (760, 380).
    public static void main(String[] args) {
        JFrame frame = new JFrame("JTreeComboBox 例子");
        frame.setSize(400, 320);
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        frame.setLocation((d.width - frame.getSize().width) / 2, (d.height - frame.getSize().height) / 2);
        frame.getContentPane().setLayout(new FlowLayout());
        // 创建一个树
        DefaultMutableTreeNode workFlow = new DefaultMutableTreeNode("工作流");
        DefaultMutableTreeNode workFolw2 = new DefaultMutableTreeNode("工作流2");
        BaseTreeModel baseTreeModel = new BaseTreeModel(workFlow);
        baseTreeModel.addNode(workFlow, new DefaultMutableTreeNode("child"), false);
        JTreeComboBox box = new JTreeComboBox(baseTreeModel, new BaseTreeLister() {
            @Override
            public void expandTree(DefaultMutableTreeNode expandItem) {
                System.out.println("click " + expandItem.getUserObject());
            }

            @Override
            public void clickTreeItem(Object clickedItem) {
            }
        });
        baseTreeModel.addNode(workFlow, workFolw2, false);
        box.setPreferredSize(new Dimension(300, 21));
        frame.getContentPane().add(box);
        frame.setVisible(true);
    }

    // Callback shared by the combo, its renderer and each UI variant. expandTree runs on every
    // tree expansion. getTreeNodePath returns null by default, which makes the renderer keep the
    // path's own text.
    public static interface BaseTreeLister {
        /**
         * 展开一个Tree结点
         */
        public void expandTree(DefaultMutableTreeNode expandItem);

        /**
         * 点击结点
         */
        public void clickTreeItem(Object clickedItem);

        /**
         * 获取结点的文本，作为combox显示的label
         */
        default public String getTreeNodePath(Object treeValue) {
            return null;
        }
    }
}
