package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.common.Container;
import com.aliyun.odps.pl.common.DEPLException;
import com.aliyun.odps.pl.common.StatementResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The DECLARE section. The walker records each declaration here; running the section registers
 * them in the container in source order, where a repeated or too long name fails.
 */
public class DeclareSectionNode extends DEPLNode {
  private Container cont;
  /**
   * {identifier, type} pairs in declaration order.
   */
  private List<String[]> declarations = new ArrayList<String[]>();

  public DeclareSectionNode(Container cont) {
    this.cont = cont;
  }

  public void register(String identifier, String type) {
    // Nothing is checked here. Duplicates and long names are only caught when the section runs.
    declarations.add(new String[] {identifier, type});
  }

  public StatementResult process() throws DEPLException {
    for (String[] declaration : declarations) {
      // Registration stops at the first failing declaration, and the ones before it stay
      // registered.
      cont.register(declaration[0], declaration[1]);
    }
    return StatementResult.NORMAL;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("declare\n");
    for (String[] declaration : declarations) {
      // Names print upper case, types as written.
      sb.append(declaration[0].toUpperCase()).append(' ').append(declaration[1]).append(";\n");
    }
    return sb.toString();
  }
}
