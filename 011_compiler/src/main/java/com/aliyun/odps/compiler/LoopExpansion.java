package com.aliyun.odps.compiler;

/**
 * Unrolls each loop whose bounds folded to constants into a block holding, for every value of
 * the loop variable from the lower to the upper bound, an assignment of that value to the
 * variable followed by a copy of the body. A loop whose bounds are not constant stays as it is.
 */
public class LoopExpansion extends TreeScanner<Void, Void> {

  public void expand(Script script) {
    scan(script, null);
  }

  @Override
  public Void visit(LoopStatement t, Void v) {
    Object lower = TreeExt.value(t.getLowerBound());
    Object upper = TreeExt.value(t.getUpperBound());
    // Bounds that did not fold to numbers leave the loop in place, but its children are still
    // scanned.
    if (!(lower instanceof Number) || !(upper instanceof Number)) {
      return super.visit(t, v);
    }
    SyntaxTreeNodeList<Statement> stmts = new SyntaxTreeNodeList<>();
    // Both bounds are inclusive, so 1 to 3 gives three assignment-and-body pairs; a lower bound
    // above the upper gives an empty block.
    for (long i = ((Number) lower).longValue(); i <= ((Number) upper).longValue(); i++) {
      BigintLiteral value = new BigintLiteral(t.getLowerBound().pt, i);
      TreeExt.setType(value, value.type());
      stmts.add(new AssignmentStatement(TreeExt.clone(t.getLoopVariable()), null, value));
      // The body is cloned once per iteration so that no node appears twice in the tree.
      stmts.add(TreeExt.clone(t.getBody()));
    }
    CompoundStatement unrolled = new CompoundStatement(t.pt, stmts);
    t.replaceBy(unrolled);
    // The new block is scanned so that loops inside the copies are expanded as well; the replaced
    // loop is not scanned again.
    scan(unrolled, v);
    return null;
  }
}
