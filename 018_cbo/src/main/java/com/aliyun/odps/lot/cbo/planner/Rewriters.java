/*
 * Builds Rewriter instances. A single dispatcher becomes a walk that calls the dispatcher on each
 * node before its inputs. Several rewriters become a chain in which each pass gets the root
 * returned by the one before.
 */
package com.aliyun.odps.lot.cbo.planner;

import org.apache.calcite.rel.RelNode;

public class Rewriters {

  public static interface Dispatcher {
    public RelNode dispatch(RelNode node, int ordinal, RelNode parent);
  }
  public static Rewriter of(Dispatcher dispatcher) {
    return new RootFirstRewriter(dispatcher);
  }

  public static Rewriter of(Rewriter ...rewriters) {
    return new MultiPassRewriter(rewriters);
  }

  private static class RootFirstRewriter implements Rewriter{
    private Dispatcher dispatcher;
    public RootFirstRewriter(Dispatcher dispatcher) {
      this.dispatcher = dispatcher;
    }

    @Override
    public RelNode rewrite(RelNode root) {
      return new InputReplacerVisitor() {
        @Override
        public void visit(RelNode node, int ordinal, RelNode parent) {
          // A different non-null result is spliced into the parent at the same ordinal, and the
          // walk continues into the replacement's inputs without dispatching the replacement
          // itself. Null ends the descent below this node.
          RelNode newNode = dispatcher.dispatch(node, ordinal, parent);
          if (newNode != node) {
            if (newNode == null) {
              return;
            } else {
              replaceInput(parent, ordinal, node, newNode);
              node = newNode;
            }
          }
          super.visit(node, ordinal, parent);
        }

        @Override
        public String getActionName() {
          return dispatcher.getClass().getSimpleName();
        }
      }.go(root);
    }
  }

  private static class MultiPassRewriter implements Rewriter {
    Rewriter[] rewriters;
    public MultiPassRewriter(Rewriter[] rewriters) {
      this.rewriters = rewriters;
    }
    @Override
    public RelNode rewrite(RelNode root) {
      RelNode r = root;
      for (Rewriter rewriter : rewriters) {
        // Null entries are skipped and leave the root unchanged for that pass.
        if (rewriter != null) {
          r = rewriter.rewrite(r);
        }
      }
      return r;
    }
  }

}
