package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.TokenPosition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of every syntax tree node. A node knows its source info, its parent and the slot it holds
 * there, so passes can replace it in place; tags carry what passes attach to it.
 */
public abstract class SyntaxTreeNode {

  public ParseTreeInfo pt;

  SyntaxTreeNode parent;

  /**
   * The slot of this node in its parent, as given to the parent's setChild.
   */
  int childId = -1;

  /**
   * Created on the first setTag, so a node without tags holds no map and getTags returns null.
   */
  private Map<String, Object> tags;

  protected SyntaxTreeNode(ParseTreeInfo pt) {
    this.pt = pt;
  }

  public ParseTreeInfo parseTreeInfo() {
    return pt;
  }

  public TokenPosition pos() {
    return pt.pos();
  }

  public SyntaxTreeNode getParent() {
    return parent;
  }

  /**
   * Calls the visit of v for this node's kind. Node kinds that a visitor has no visit for, such as
   * jobs, cannot be visited.
   */
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot be visited");
  }

  /**
   * Stores child into slot id. Each node type handles its own slots and hands the others up.
   */
  void setChild(int id, SyntaxTreeNode child) {
    throw new IllegalArgumentException(getClass().getSimpleName() + " has no child " + id);
  }

  /**
   * Detaches old from this node and attaches child in slot id; returns child for the field.
   */
  @SuppressWarnings("unchecked")
  <T extends SyntaxTreeNode> T replaceChild(int id, T old, SyntaxTreeNode child) {
    // Old is detached only if it still sits in this slot of this node; if it was moved elsewhere
    // meanwhile, its new links stay.
    if (old != null && old.parent == this && old.childId == id) {
      old.parent = null;
      old.childId = -1;
    }
    if (child != null) {
      // Attaching overwrites child's parent and slot; a former parent still holds its own
      // reference to it.
      child.parent = this;
      child.childId = id;
    }
    return (T) child;
  }

  /**
   * Puts node in the place this node holds in its parent.
   */
  public void replaceBy(SyntaxTreeNode node) {
    if (parent == null) {
      throw new IllegalStateException("node has no parent: " + this);
    }
    // The parent's setChild detaches this node, so after the call this node has no parent.
    parent.setChild(childId, node);
  }

  /**
   * Puts the nodes of list in the place this node holds in its parent list.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void replaceByList(List<? extends SyntaxTreeNode> list) {
    // Only a list parent can take several nodes in one slot; with any other parent, use replaceBy.
    if (!(parent instanceof SyntaxTreeNodeList)) {
      throw new IllegalStateException("node is not in a list: " + this);
    }
    ((SyntaxTreeNodeList) parent).replace(childId, list);
  }

  public Object getTag(String key) {
    return tags == null ? null : tags.get(key);
  }

  public void setTag(String key, Object value) {
    if (tags == null) {
      tags = new HashMap<String, Object>();
    }
    tags.put(key, value);
  }

  public Map<String, Object> getTags() {
    return tags;
  }

  /**
   * Takes a copy of the tags, so a clone's tags change apart from the original's.
   */
  public void setTags(Map<String, Object> tags) {
    // The map is copied, but its values stay shared with the source map.
    this.tags = tags == null ? null : new HashMap<String, Object>(tags);
  }

  /**
   * Appends this node's text to buf. Nodes that print in parts override it; the others print
   * their toString.
   */
  StringBuilder toString(StringBuilder buf) {
    return buf.append(toString());
  }

  static StringBuilder appendList(StringBuilder buf, List<?> list, String separator) {
    for (int i = 0; i < list.size(); i++) {
      if (i > 0) {
        buf.append(separator);
      }
      // Elements print through toString, not toString(StringBuilder); a null element prints as
      // "null".
      buf.append(list.get(i));
    }
    return buf;
  }

  static String list2Str(List<?> list, String separator) {
    return appendList(new StringBuilder(), list, separator).toString();
  }
}
