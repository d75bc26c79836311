/*
 * Walks a function definition's body and follows each call that resolves to a SQL-defined
 * function, keeping the chain of definitions entered so far on an explicit stack. initialize must
 * run before detect so that logger is set when a recursion is reported.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerComponent;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks if a user defined function contains recursive call.
 */
public class RecursionDetector
    extends TreeScanner<Void, List<FunctionDefinition>>
    implements CompilerComponent {
  Logger logger;

  @Override
  public void initialize(CompilerContext context) {
    logger = context.getLogger();
  }

  /**
   * Checks if the given function contains recursive calls.
   *
   * @param funDef Function to check.
   */
  void detect(FunctionDefinition funDef) {
    // Seeding the stack with the root function lets a direct self-call be found at index 0.
    List<FunctionDefinition> callStack = new ArrayList<FunctionDefinition>();
    callStack.add(funDef);
    this.scan(funDef, callStack);
  }

  @Override
  public Void visit(FunctionCall call, List<FunctionDefinition> callStack) {
    // The call's own subtree is scanned first, so calls nested in its arguments are checked before
    // this call.
    super.visit(call, callStack);
    ResolvedFunctionSignature sig = TreeExt.sig(call);
    if (sig == null) return null;
    FunctionDefinition funDef = null;
    if (sig.getTarget() instanceof SqlFunction) {
      SqlFunction sqlfunction = (SqlFunction) sig.getTarget();
      funDef = sqlfunction.def;
    }
    if (funDef == null) return null;

    // A definition already on the stack closes a cycle, so it is reported and not entered again,
    // which keeps the scan from looping forever.
    int i = callStack.lastIndexOf(funDef);
    if (i >= 0) {
      logger.log(new TypeError(funDef.pt, "function.recursive", getCallPath(callStack, i)));
    } else {
      callStack.add(funDef);
      try {
        this.scan(funDef, callStack);
      } finally {
        // Popping in finally keeps the stack matching the current path even if scanning throws.
        callStack.remove(callStack.size() - 1);
      }
    }

    return null;
  }

  /**
   * Prints the cycle from index i to the top of the stack, then repeats the target; for the stack
   * [f, g, h] and i = 1 it returns g->h->g.
   */
  static String getCallPath(List<FunctionDefinition> callStack, int i) {
    FunctionDefinition target = callStack.get(i);
    StringBuilder buf = new StringBuilder();

    while (i < callStack.size()) {
      buf.append(callStack.get(i).getName());
      buf.append("->");
      ++i;
    }

    buf.append(target.getName());
    return buf.toString();
  }

}
