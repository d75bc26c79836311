/*
 * Hides tree nodes whose user object's text lacks the filter string, while keeping visible the
 * path to every match and the whole subtree under it. The three JTree query methods ask filter for
 * a FiltrationData per node; filter computes it depth-first and memoizes it in cache. While cache
 * is null, these methods fall through to DefaultTreeModel and the whole tree shows. A node passes
 * if it or any descendant matches. A node that matched itself, or has a matching ancestor, lists
 * all its children; any other node lists only its passing children, in their original order.
 */
package com.aliyun.odps.studio.component.model;

import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * 可过滤的树模型，文件树，文件夹树过滤时可以使用此方法，具体过滤逻辑请重写`filter`方法
 *
 */
public class FilterableTreeModel extends DefaultTreeModel {

    /**
     * 过滤条件，为null的话则全部数据都会显示出来
     */
    private String filtering = null;

    /**
     * 过滤结果缓存，使用TreeNode做key，树路径应该是唯一不变的
     */
    private HashMap<TreeNode, FiltrationData> cache = null;

    public FilterableTreeModel(TreeNode root) {
        super(root);
    }

    @Override
    public int getChildCount(Object parent) {
        // A null cache means filtering is off, so the plain child count is used.
        if (cache == null) {
            return super.getChildCount(parent);
        }
        FilterableTreeModel.FiltrationData data = filter((TreeNode) parent);
        if (data.isShowAllChildren()) {// 有自身或者任意上级通过过滤条件，则展开展示所有子节点
            return super.getChildCount(parent);
        } else {
            return data.childrensPassedFilter;
        }
    }

    @Override
    public Object getChild(Object parent, int index) {
        if (cache == null || filter((TreeNode) parent).isShowAllChildren()) {
            return super.getChild(parent, index);
        }
        // Walks the children in order and skips those that fail. The pre-decrement reaches -1 at
        // the index-th passing child. Example: children A (fails), B and C (pass) with index 1: B
        // takes index to 0, C takes it to -1 and C is returned. An index past the last passing
        // child returns null.
        Enumeration children = ((TreeNode) parent).children();
        while (children.hasMoreElements()) {
            TreeNode child = (TreeNode) children.nextElement();
            if (filter(child).isPassedFilter() && --index < 0) {
                return child;
            }
        }
        return null;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (cache == null || filter((TreeNode) parent).isShowAllChildren()) {
            return super.getIndexOfChild(parent, child);
        }
        // The index counts only passing children, so it matches the positions getChild uses; a
        // child that fails or is absent gives -1.
        Enumeration children = ((TreeNode) parent).children();
        int index = 0;
        while (children.hasMoreElements()) {
            TreeNode node = (TreeNode) children.nextElement();
            if (filter(node).isPassedFilter()) {
                if (child.equals(node)) {
                    return index;
                } else {
                    index++;
                }
            }
        }
        return -1;
    }

    /**
     * Starts with no ancestor match, so the root's descendants get their ancestor flag only
     * through this recursive walk.
     */
    public FilterableTreeModel.FiltrationData filter(TreeNode node) {
        return filter(node, null, false);
    }

    /**
     * 树节点过滤逻辑，根据`toString()`方法返回值进行关键字匹配
     *
     * @return 过滤结果
     */
    private FilterableTreeModel.FiltrationData filter(TreeNode node, HashMap<TreeNode, FilterableTreeModel.FiltrationData> findInResult, boolean ancestors) {
        if (cache.get(node) != null) {
            return cache.get(node);
        }
        FilterableTreeModel.FiltrationData result = new FilterableTreeModel.FiltrationData();
        result.ancestorsPassedFilter = ancestors;
        // The result is cached before the children are visited, so a later call for the same node
        // returns this object, which is still being filled in.
        cache.put(node, result);
        // 缓存结果中，两者都未通过过滤，自身也不需要过滤，直接返回过滤结果
        if (findInResult != null && !findInResult.get(node).isPassedFilter()) {
            return result;
        }
        result.ancestorsPassedFilter = ancestors;
        if (node instanceof DefaultMutableTreeNode) {
            Object userObject = ((DefaultMutableTreeNode) node).getUserObject();
            // Matching is a case-sensitive substring test on toString(). A node that is not a
            // DefaultMutableTreeNode never matches itself and can pass only through its children.
            if (userObject != null && userObject.toString().contains(filtering)) {
                result.mePassedFilter = true;
            }
        }
        boolean ancestorsForChildren = result.mePassedFilter || ancestors;
        if (!node.isLeaf()) {
            Enumeration children = node.children();
            while (children.hasMoreElements()) {
                TreeNode child = (TreeNode) children.nextElement();
                // Each child is filtered recursively, so the first call on a node fills the cache
                // for its whole subtree, and only passing children add to the count.
                if (filter(child, findInResult, ancestorsForChildren).isPassedFilter()) {
                    result.childrensPassedFilter++;
                }
            }
        }
        return result;
    }

    /**
     * Inner class, so each instance is tied to the model that created it; its flags are set only
     * by filter.
     */
    public class FiltrationData {
        /**
         * 标记上级是否通过过滤
         */
        boolean ancestorsPassedFilter = false;

        /**
         * 标记自身是否通过过滤
         */
        boolean mePassedFilter = false;

        /**
         * 子节点有多少个通过了过滤，只要有一个就生效了
         */
        int childrensPassedFilter = 0;

        /**
         * @return 是否直接显示自身所有的子节点，包含隐藏的
         */
        public boolean isShowAllChildren() {
            return ancestorsPassedFilter || mePassedFilter;
        }

        /**
         * @return 是否通过过滤，自身或任意一个子节点通过即算通过
         */
        public boolean isPassedFilter() {
            return mePassedFilter || childrensPassedFilter > 0;
        }

        /**
         * @return 是否在过滤结果中显示
         */
        public boolean isShown() {
            return isPassedFilter() || ancestorsPassedFilter;
        }
    }
}
