package com.aliyun.odps.compiler.explain;

import java.util.List;

/**
 * A node of an explained plan that hangs on others (its parents) and that others hang on (its
 * children).
 */
public interface Dependency<T> {

  /**
   * Either list may be empty, for a node at the start or end.
   */
  List<T> getParents();

  List<T> getChildren();
}
