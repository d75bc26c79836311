/*
 * scan pushes each non-null node before descending and pops it in a finally block, so path stays
 * in step with the recursion even when a visit throws.
 */
package com.aliyun.odps.compiler;

import java.util.LinkedList;

/**
 * A TreeScanner that maintains the current path to the root.
 */
class TreePathScanner<R, P> extends TreeScanner<R, P> {
  LinkedList<SyntaxTreeNode> path = new LinkedList<SyntaxTreeNode>();

  /**
   * Index 0 is the node being scanned and index 1 its parent; null at the root.
   */
  SyntaxTreeNode parent() {
    return path.size() > 1 ? path.get(1) : null;
  }

  @Override
  protected R scan(SyntaxTreeNode t, P p) {
    if (t != null)
      path.addFirst(t);
    try {
      return super.scan(t, p);
    } finally {
      if (t != null)
        path.removeFirst();
    }
  }

}
