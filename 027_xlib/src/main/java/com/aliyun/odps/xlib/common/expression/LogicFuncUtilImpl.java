/*
 * Parses an infix expression string into a tree of nodes and evaluates that tree against symbol
 * values. create takes the parser's token list as a flat nodesArray and links operator and
 * function nodes to their operand indices with an operator stack and an operand stack. It then
 * records the root index and checks arities and tree depth before returning. evaluate walks the
 * tree recursively from rootIdx, looks up Symbol nodes in a map with lower-cased keys, and
 * computes each operator or function from its evaluated children. Truth values come out as
 * DoubleLiteral 1.0 or 0.0. A failed type or range check on an operand gives NullLiteral; wrong
 * child counts, unbound symbols, unsupported operators and a zero substring position throw.
 */
package com.aliyun.odps.xlib.common.expression;

import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

/**
 * Holds only static methods, and they share no state. A LogicFunc is built once with create and
 * can then be passed to evaluate many times, because evaluation reads nodesArray and the children
 * lists but never assigns to them.
 */
public class LogicFuncUtilImpl {
  /**
   * Parses the expression without column names and returns each distinct symbol string found in a
   * Symbol node. For example, "a + a * b" gives two entries. The HashSet drops duplicates and
   * leaves the order of the returned array unspecified. A parse or validation failure propagates
   * from create with the expression appended to the message.
   */
  static String[] getSymbolsFromExpr(String expression) throws Exception {
    LogicFunc obj = create(expression);
    Set<String> myset = new HashSet<String>();
    // Scans every entry of nodesArray, including bracket and comma entries that are not linked
    // into the tree; only Symbol entries contribute.
    for (int i = 0; i < obj.nodesArray.size(); i++) {
      if (obj.nodesArray.get(i).nodeType.equals(LogicFuncNodeType.Symbol)) {
        myset.add(obj.nodesArray.get(i).symbol);
      }
    }
    // The array is sized from the set, so the iterator below fills each slot exactly once.
    String[] symbols = new String[myset.size()];
    int i = 0;
    for (Iterator it = myset.iterator(); it.hasNext(); ) {
      symbols[i++] = ((String) it.next());
    }
    return symbols;
  }

  /**
   * Reduces the operator or function on top of opStack into a tree node. The top operand becomes
   * the last child; a binary operator also takes the operand below it as the first child. The
   * children list is stored on the op node, and the op's index is pushed back as a new operand.
   * Example: nodes [a, b] with ops [+] end as nodes [+], where + has children [a, b]. Both stacks
   * must be non-empty when it is called.
   */
  private static void popConnectPush(LogicFunc logicFuncObj,
                                     Stack<Integer> nodeStack, Stack<Integer> opStack,
                                     ArrayList<ArrayList<Integer>> isolatedInlists) throws Exception {
    ArrayList<Integer> inlist;
    // A negative entry encodes a saved in-list: -k refers to isolatedInlists.get(k - 1), so -1
    // means the first list. That list becomes the children, and for an In operator the tested
    // value is then added in front of it.
    if (nodeStack.peek() < 0) {
      inlist = isolatedInlists.get(-nodeStack.peek() - 1);
    } else {
      // An ordinary operand index starts a fresh list with just that one child.
      inlist = new ArrayList<Integer>();
      inlist.add(0, nodeStack.peek());
    }
    nodeStack.pop();
    int opIdx = opStack.peek();
    // Only Operator nodes can take a second operand here. A Function reduced this way gets only
    // the one popped operand, and Not and the two sign operators are unary, so they also stop at
    // one child.
    if (logicFuncObj.nodesArray.get(opIdx).nodeType == LogicFuncNodeType.Operator) {
      if (logicFuncObj.nodesArray.get(opIdx).op != LogicFuncOperator.Not &&
          logicFuncObj.nodesArray.get(opIdx).op != LogicFuncOperator.SignNegative &&
          logicFuncObj.nodesArray.get(opIdx).op != LogicFuncOperator.SignPositive) {
        inlist.add(0, nodeStack.peek());
        nodeStack.pop();
      }
    }
    // The list built above replaces whatever children the op node had before.
    logicFuncObj.nodesArray.get(opIdx).children = inlist;
    opStack.pop();
    // The reduced node now stands for its whole subtree, as an operand for the operators still
    // waiting on opStack.
    nodeStack.push(opIdx);
  }

  private static int opratorPriorityCompare(LogicFuncOperator opLeft, LogicFuncOperator opRight) throws Exception {
    int priorityLeft = LogicFuncOperatorPriority.Priority(opLeft);
    int priorityRight = LogicFuncOperatorPriority.Priority(opRight);
    if (priorityLeft > priorityRight) {
      if (opLeft == LogicFuncOperator.In && (opRight == LogicFuncOperator.Is || opRight == LogicFuncOperator.IsNot)) {
        throw new Exception("Bad expression");
      }
      return 1;
    } else if (priorityLeft < priorityRight) {
      return -1;
    }
    return 0;
  }

  /**
   * Scans every entry of nodesArray, not only nodes reachable from rootIdx, and throws on the
   * first node whose type is Invalid or whose child count does not fit its operator or function.
   * It ends with the tree-depth bound. Bracket and comma tokens stay in nodesArray after linking,
   * which is why their cases below must accept exactly zero children.
   */
  private static void checkLogicFuncValidity(LogicFunc logicFuncObj) throws Exception {
    for (int i = 0; i < logicFuncObj.nodesArray.size(); i++) {
      int insize = 0;
      // A null children list counts as zero, so leaves built without a list pass the literal and
      // symbol checks.
      if (logicFuncObj.nodesArray.get(i).children != null &&
          logicFuncObj.nodesArray.get(i).children.isEmpty() == false) {
        insize = logicFuncObj.nodesArray.get(i).children.size();
      }
      if (logicFuncObj.nodesArray.get(i).nodeType == LogicFuncNodeType.Invalid) {
        throw new Exception("Bad expression: invalid logic-func-node in expression");
      } else if (logicFuncObj.nodesArray.get(i).nodeType == LogicFuncNodeType.Literal) {
        if (insize != 0) {
          throw new Exception("Bad expression: literal should not have children");
        }
      } else if (logicFuncObj.nodesArray.get(i).nodeType == LogicFuncNodeType.Symbol) {
        if (insize != 0) {
          throw new Exception("Bad expression: symbol should not have children");
        }
      } else if (logicFuncObj.nodesArray.get(i).nodeType == LogicFuncNodeType.Operator) {
        // Operator arities: binary operators need exactly 2 children and the unary ones exactly 1.
        // In needs at least 1, because its first child is the tested value and the list follows.
        switch (logicFuncObj.nodesArray.get(i).op) {
          case Add:
          case And:
          case BitAnd:
          case BitOr:
          case Div:
          case Equal:
          case GreaterOrEqual:
          case GreaterThan:
          case Is:
          case IsNot:
          case LessOrEqual:
          case LessThan:
          case Like:
          case RLike:
          case Modulo:
          case Mul:
          case NotEqual:
          case Or:
          case Pow:
          case ShiftLeft:
          case ShiftRight:
          case Sub:
            if (insize != 2) {
              throw new Exception("Bad expression: number of parameters for opeartor-" + logicFuncObj.nodesArray.get(i).op.name() + " invalid");
            }
            break;
          case SignNegative:
          case SignPositive:
          case Not:
            if (insize != 1) {
              throw new Exception("Bad expression: number of parameters for opeartor-" + logicFuncObj.nodesArray.get(i).op.name() + " invalid");
            }
            break;
          // create never gives bracket or comma nodes any children; they remain as unattached
          // entries and must stay childless to pass.
          case LeftBracket:
          case RightBracket:
          case Comma:
            if (insize != 0) {
              throw new Exception("Bad expression: number of parameters for opeartor-" + logicFuncObj.nodesArray.get(i).op.name() + " invalid");
            }
            break;
          case In:
            if (insize < 1) {
              throw new Exception("Bad expression: number of parameters for opeartor-" + logicFuncObj.nodesArray.get(i).op.name() + " invalid");
            }
            break;
          // Any operator without a case here throws, so an operator added to evaluate also needs a
          // case in this switch.
          default:
            throw new Exception("Bad expression: operator-" + logicFuncObj.nodesArray.get(i).op.name() + " not supportted now");
        }
      } else if (logicFuncObj.nodesArray.get(i).nodeType == LogicFuncNodeType.Function) {
        // Function arities, grouped by accepted child counts. A count outside the group throws
        // here, before any evaluation happens.
        switch (logicFuncObj.nodesArray.get(i).op) {
          case Abs:
          case ArcCos:
          case ArcCot:
          case ArcSin:
          case ArcTan:
          case Cos:
          case Cosh:
          case Cot:
          case GetIdcardAge:
          case GetIdcardBirthday:
          case GetIdcardSex:
          case Ceil:
          case Exp:
          case FromUnixTime:
          case Floor:
          case Lower:
          case Md5:
          case Upper:
          case Reverse:
          case Length:
          case LengthB:
          case Ln:
          case Log10:
          case IsNull:
          case Sin:
          case Sinh:
          case Sqrt:
          case Tan:
          case Tanh:
          case ToLower:
          case ToUpper:
          case Trim:
          case Chr:
          case UnixTimeStamp:
          case LastDay:
          case WeekDay:
          case WeekOfYear:
            if (insize != 1) {
              throw new Exception("Bad expression: number of parameters for function-" + logicFuncObj.nodesArray.get(i).op.name() + " invalid");
            }
            break;
          case Rand:
            if (insize != 1) {
              throw new Exception("Bad expression: number of parameters for function-" + logicFuncObj.nodesArray.get(i).op.name() + " invalid");
            }
            break;
          // These take no arguments. They are accepted only through the empty-bracket path in
          // create, which links no children to them.
          case GetDate:
          case UniqueId:
          case UuId:
            if (insize != 0) {
              throw new Exception("Bad expression: number of parameters for function-" + logicFuncObj.nodesArray.get(i).op.name() + " invalid");
            }
            break;
          case Right:
          case Cast:
          case Left:
          case Like:
          case RLike:
          case Pow:
          case Repeat:
          case CharMatchCount:
          case DateTrunc:
          case IsDate:
          case ToChar:
          case ToDate:
          case DatePart:
            if (insize != 2) {
              throw new Exception("Bad expression: number of parameters for function-" + logicFuncObj.nodesArray.get(i).op.name() + " invalid");
            }
            break;
          case DateAdd:
          case DateDiff:
          case Conv:
          case Replace:
          case IsEncoding:
            if (insize != 3) {
              throw new Exception("Bad expression: number of parameters for function-" + logicFuncObj.nodesArray.get(i).op.name() + " invalid");
            }
            break;
          // Several functions take optional trailing arguments. evaluate branches on the same
          // counts, so the two switches must be changed together.
          case RegexpReplace:
            if (insize != 3 && insize != 4) {
              throw new Exception("Bad expression: number of parameters for function-" + logicFuncObj.nodesArray.get(i).op.name() + " invalid");
            }
            break;
          case Insert:
            if (insize != 4) {
              throw new Exception("Bad expression: number of parameters for function-" + logicFuncObj.nodesArray.get(i).op.name() + " invalid");
            }
            break;
          case KeyValue:
            if (insize != 2 && insize != 4) {
              throw new Exception("Bad expression: number of parameters for function-" + logicFuncObj.nodesArray.get(i).op.name() + " invalid");
            }
            break;
          case Log:
          case Round:
          case Trunc:
            if (insize != 1 && insize != 2) {
              throw new Exception("Bad expression: number of parameters for function-" + logicFuncObj.nodesArray.get(i).op.name() + " invalid");
            }
            break;
          case RegexpCount:
          case RegexpExtract:
          case SubString:
            if (insize != 2 && insize != 3) {
              throw new Exception("Bad expression: number of parameters for function-" + logicFuncObj.nodesArray.get(i).op.name() + " invalid");
            }
            break;
          case RegexpInstr:
            if (insize != 2 && insize != 3 && insize != 4 && insize != 5) {
              throw new Exception("Bad expression: number of parameters for function-" + logicFuncObj.nodesArray.get(i).op.name() + " invalid");
            }
            break;
          case Instr:
          case RegexpSubstr:
            if (insize != 2 && insize != 3 && insize != 4) {
              throw new Exception("Bad expression: number of parameters for function-" + logicFuncObj.nodesArray.get(i).op.name() + " invalid");
            }
            break;
          case SplitPart:
            if (insize != 3 && insize != 4) {
              throw new Exception("Bad expression: number of parameters for function-" + logicFuncObj.nodesArray.get(i).op.name() + " invalid");
            }
            break;
          // Concat has no arity check here; evaluate returns NullLiteral for zero arguments
          // instead of throwing.
          case Concat:
            break;
          // CaseWhen1 and Decode need the tested value plus at least one key/result pair.
          // CaseWhen2 needs at least one condition/result pair.
          case CaseWhen1:
          case Decode:
            if (insize < 3) {
              throw new Exception("Bad expression: number of parameters for function-" + logicFuncObj.nodesArray.get(i).op.name() + " invalid");
            }
            break;
          case CaseWhen2:
            if (insize < 2) {
              throw new Exception("Bad expression: number of parameters for function-" + logicFuncObj.nodesArray.get(i).op.name() + " invalid");
            }
            break;
          // Unknown functions throw here, so such an expression is rejected when it is built, not
          // first when it is evaluated.
          default:
            throw new Exception("Bad expression: function-" + logicFuncObj.nodesArray.get(i).op.name() + " not supportted now");
        }
      }
    }
    // Depth is measured only after every node has passed its arity check.
    checkLogicFuncTreeDepth(logicFuncObj);
  }

  /**
   * Frame for the iterative depth walk: node is an index into nodesArray, and idx is the position
   * of the next child to visit under that node.
   */
  private static class TreeNode {
    public int node;
    public int idx;

    TreeNode(int mynode) {
      node = mynode;
      idx = 0;
    }
  }

  /**
   * Walks the tree from rootIdx depth first with an explicit stack instead of recursion, so
   * measuring a very deep expression cannot overflow the Java call stack. depth counts the nodes
   * on the current path, with the root as 1, and the walk throws as soon as that count exceeds
   * 2048.
   */
  private static void checkLogicFuncTreeDepth(LogicFunc logicFuncObj) throws Exception {
    int depth = 0;
    Stack<TreeNode> nodes = new Stack<TreeNode>();
    nodes.push(new TreeNode(logicFuncObj.rootIdx));
    depth = 1;
    while (!nodes.empty()) {
      TreeNode mynode = nodes.peek();
      // Descends into the next unvisited child. idx advances first, so the frame resumes at the
      // following child once that subtree is finished.
      if (mynode.idx < logicFuncObj.nodesArray.get(mynode.node).children.size()) {
        nodes.push(new TreeNode(logicFuncObj.nodesArray.get(mynode.node).children.get(mynode.idx)));
        mynode.idx++;
        depth++;
        // The check runs on every push, so a path of 2049 nodes fails before anything deeper is
        // visited.
        if (depth > 2048)
          throw new Exception("logic func expression tree is too deep(" + depth + ">" + 2048 + ")");
      } else {
        // All children have been visited, so the walk leaves this node and returns to the parent's
        // frame.
        nodes.pop();
        depth--;
      }
    }
  }

  private static int checkLogicFuncTreeDepth(LogicFunc logicFuncObj, int root, int curDepth) throws Exception {
    int retDepth = curDepth;
    if (logicFuncObj.nodesArray.get(root).children.size() > 0) {
      curDepth++;
      int idx;
      int childDepth;
      int maxDepth = curDepth;
      for (int i = 0; i < logicFuncObj.nodesArray.get(root).children.size(); i++) {
        idx = logicFuncObj.nodesArray.get(root).children.get(i);
        childDepth = checkLogicFuncTreeDepth(logicFuncObj, idx, curDepth);
        if (childDepth > maxDepth) {
          maxDepth = childDepth;
        }
      }
      retDepth = maxDepth;
    }

    if (retDepth > 2048) {
      throw new Exception("logic func expression tree is too deep(" + retDepth + ">" + 2048 + ")");
    }

    return retDepth;
  }

  /**
   * Builds a tree without a column-name list, so symbols are taken from the single-argument form
   * of nodelistFromTokenlist.
   */
  static LogicFunc create(String expr) throws Exception {
    return create(expr, (ArrayList) null);
  }

  /**
   * Copies the array into a new list, so the in-place lower-casing done by the list overload never
   * touches the caller's array. A null array throws before parsing starts.
   */
  static LogicFunc create(String expr, String[] colNamesArr) throws Exception {
    ArrayList<String> colNamesArray = new ArrayList<String>();
    for (int i = 0; i < colNamesArr.length; i++) {
      colNamesArray.add(colNamesArr[i]);
    }
    return create(expr, colNamesArray);
  }

  /**
   * Turns the expression into a linked LogicFunc with a shunting-yard pass. Operands go on
   * nodeStack; operators, functions, brackets and commas go on opStack; each reduction links an op
   * to its operand indices. At the end exactly one operand must remain, and it becomes rootIdx
   * before validation. Every exception raised inside is rethrown as a new Exception whose message
   * has ", expr: " and the input appended; the original exception is not chained as a cause.
   */
  static LogicFunc create(String expr, ArrayList<String> colNamesArr) throws Exception {
    try {
      LogicFunc logicFuncObj = new LogicFunc();
      ArrayList<XToken> tokenslist = ExprParser.parse(expr);
      // Lower-cases the names in place, so a list passed by the caller is changed. An empty list
      // takes the same path as null.
      if (colNamesArr != null && !colNamesArr.isEmpty()) {
        for (int i = 0; i < colNamesArr.size(); i++) {
          colNamesArr.set(i, colNamesArr.get(i).toLowerCase());
        }
        logicFuncObj.nodesArray = LogicFuncNode.nodelistFromTokenlist(tokenslist, colNamesArr);
      } else {
        logicFuncObj.nodesArray = LogicFuncNode.nodelistFromTokenlist(tokenslist);
      }
      // Argument lists gathered for In operators. They are kept aside until the In is reduced, and
      // nodeStack refers to them through negative entries.
      ArrayList<ArrayList<Integer>> isolatedInlists = new ArrayList<ArrayList<Integer>>();
      Stack<Integer> nodeStack = new Stack<Integer>(); // holds  indexes in nodesArray
      Stack<Integer> opStack = new Stack<Integer>();   // holds indexes of operator and function nodes in nodesArray
      // True only right after a left bracket. This is how a right bracket recognises empty
      // brackets such as getdate().
      boolean isAfterLeftBracket = false;

      for (int l = 0; l < logicFuncObj.nodesArray.size(); l++) {
        ArrayList<Integer> outlist;
        switch (logicFuncObj.nodesArray.get(l).nodeType) {
          case Literal:
          case Symbol:
            // Operands go straight onto nodeStack; their index in nodesArray is their identity in
            // the tree.
            nodeStack.push(l);
            isAfterLeftBracket = false;
            break;
          case Function:
            // A function waits on opStack until the bracket that follows it closes and supplies
            // its arguments.
            opStack.push(l);
            isAfterLeftBracket = false;
            break;
          case Operator:
            if (logicFuncObj.nodesArray.get(l).op == LogicFuncOperator.LeftBracket) {
              opStack.push(l);
              isAfterLeftBracket = true;
            } else if (logicFuncObj.nodesArray.get(l).op == LogicFuncOperator.RightBracket) {
              // The left bracket is the top op and nothing has been read since it. Only the four
              // zero-argument functions may stand before such brackets, and the function is then
              // pushed as an operand with no children, e.g. uuid().
              if (logicFuncObj.nodesArray.get(opStack.peek()).op == LogicFuncOperator.LeftBracket && isAfterLeftBracket) {
                // empty brackets
                opStack.pop();
                // Empty brackets with nothing before them, such as a bare ( ), have no function to
                // belong to.
                if (opStack.empty()) {
                  throw new Exception("Bad expression: no operator before empty brackets");
                } else {
                  int opIdx = opStack.peek();
                  if (logicFuncObj.nodesArray.get(opIdx).op != LogicFuncOperator.GetDate &&
                      logicFuncObj.nodesArray.get(opIdx).op != LogicFuncOperator.UniqueId &&
                      logicFuncObj.nodesArray.get(opIdx).op != LogicFuncOperator.UuId &&
                      logicFuncObj.nodesArray.get(opIdx).op != LogicFuncOperator.Concat) {
                    throw new Exception("Bad expression: only function getdate()\u3001uuid()\u3001unique_id()\u3001concat() can follow by empty brackets");
                  }
                  // pop the function in front of the brackets
                  opStack.pop();
                  // push the function node as an operand
                  nodeStack.push(opIdx);
                  isAfterLeftBracket = false;
                }
              } else {
                // For non-empty brackets, the arguments are collected right to left. Each comma on
                // the stack marks one boundary, so the operand on top is moved to the front of
                // outlist; any other operator is first reduced into a subtree. Example: for f(a,
                // b+c), + is reduced, the comma then moves that subtree into outlist, and a is
                // left on nodeStack.
                outlist = new ArrayList<Integer>();
                // Without a matching left bracket the loop reaches an empty stack and peek throws;
                // the outer catch rethrows that with the expression appended.
                while (logicFuncObj.nodesArray.get(opStack.peek()).op != LogicFuncOperator.LeftBracket) {
                  if (logicFuncObj.nodesArray.get(opStack.peek()).op == LogicFuncOperator.Comma) {
                    outlist.add(0, nodeStack.peek());
                    nodeStack.pop();
                    opStack.pop();
                  } else {
                    popConnectPush(logicFuncObj, nodeStack, opStack, isolatedInlists);
                  }
                }
                // pop the operator-LeftBracket
                opStack.pop();
                // The element just below the bracket decides what the bracket's contents were.
                if (!opStack.empty()) {
                  // if parent node is a function, collect all parameters as its children and push it into nodeStack
                  // e.g. casewhen1(x, 1, 3, 5)
                  int opIdx = opStack.peek();
                  // f(a, b) arrives here with outlist [b], so a is moved in front to give children
                  // [a, b]. A single-argument call f(a) gives [a], and casewhen1(x, 1, 3, 5) gives
                  // [x, 1, 3, 5].
                  if (logicFuncObj.nodesArray.get(opIdx).nodeType == LogicFuncNodeType.Function) {
                    // deal with the parameters inside brackets
                    outlist.add(0, nodeStack.peek());
                    nodeStack.pop();
                    logicFuncObj.nodesArray.get(opIdx).children = outlist;
                    opStack.pop();
                    nodeStack.push(opIdx);
                  } else if (logicFuncObj.nodesArray.get(opIdx).nodeType == LogicFuncNodeType.Operator &&
                      logicFuncObj.nodesArray.get(opIdx).op == LogicFuncOperator.In) {
                    // in case of in.()-operator follows brackets, we should reserve the in-list
                    outlist.add(0, nodeStack.peek());
                    nodeStack.pop();
                    isolatedInlists.add(outlist);
                    nodeStack.push(-isolatedInlists.size());
                  }
                } else if (!outlist.isEmpty()){
                  throw new Exception("Bad expression: (a,b,c) is a invalid");
                }
                isAfterLeftBracket = false;
              }
            } else { // l is not Bracket
              // Other operators, commas included, are stacked directly when nothing is pending or
              // when the top is a left bracket or a comma, since neither of those can be reduced
              // against the new operator.
              if (opStack.empty() == true) {
                opStack.push(l);
              } else {
                if (logicFuncObj.nodesArray.get(opStack.peek()).op == LogicFuncOperator.LeftBracket) {
                  opStack.push(l);
                } else if (logicFuncObj.nodesArray.get(opStack.peek()).op == LogicFuncOperator.Comma) {
                  opStack.push(l);
                } else {
                  // A lower Priority value binds tighter. The top operator is reduced while its
                  // value is not greater than the incoming one, so operators of equal value
                  // associate to the left: a-b-c becomes (a-b)-c.
                  if (LogicFuncOperatorPriority.Priority(logicFuncObj.nodesArray.get(opStack.peek()).op) <=
                      LogicFuncOperatorPriority.Priority(logicFuncObj.nodesArray.get(l).op)) {
                    popConnectPush(logicFuncObj, nodeStack, opStack, isolatedInlists);
                    while (true) {
                      // Reduction stops at a left bracket, because its contents belong to the
                      // enclosing group. For an incoming comma it stops after a single reduction
                      // whenever operators remain, and the right-bracket loop reduces whatever is
                      // left of that argument.
                      if (!opStack.empty() && logicFuncObj.nodesArray.get(opStack.peek()).op == LogicFuncOperator.LeftBracket) break;
                      else if (!opStack.empty() && logicFuncObj.nodesArray.get(l).op == LogicFuncOperator.Comma) break;
                      // Reduction also stops once the stack is empty or the top operator binds
                      // more loosely than the incoming one.
                      if (opStack.empty() || LogicFuncOperatorPriority.Priority(logicFuncObj.nodesArray.get(opStack.peek()).op) >
                          LogicFuncOperatorPriority.Priority(logicFuncObj.nodesArray.get(l).op))
                        break;
                      popConnectPush(logicFuncObj, nodeStack, opStack, isolatedInlists);
                    }
                    // The incoming operator waits on the stack until a looser operator, a closing
                    // bracket or the end of input forces its reduction.
                    opStack.push(l);
                  } else {
                    opStack.push(l);
                  }
                }
              }
              isAfterLeftBracket = false;
            }
            break;
          // Invalid nodes are left out of the tree here. checkLogicFuncValidity later throws on
          // them anyway, because it scans every entry.
          case Invalid: // ignore
          default:
            isAfterLeftBracket = false;
            break;
        }
      }
      // Reduces every pending operator once input ends, last pushed first. For example, ops [+, *]
      // over nodes [a, b, c] first give b*c and then a + (b*c).
      while (opStack.empty() == false) {
        popConnectPush(logicFuncObj, nodeStack, opStack, isolatedInlists);
      }
      // The single remaining operand is the root. Any further operand means two operands were
      // never joined by an operator.
      logicFuncObj.rootIdx = nodeStack.peek();
      nodeStack.pop();
      if(nodeStack.empty() == false) {
        throw new Exception("Unknown bad expression");
      }
      // Validation runs on the linked result, so arity errors in function calls are reported when
      // the expression is built.
      checkLogicFuncValidity(logicFuncObj);
      return logicFuncObj;
    } catch (Exception ex) {
      throw new Exception(ex.getMessage() + ", expr: " + expr);
    }
  }

  /**
   * Binds values by position: element i is stored under the key String.valueOf(i). Only Symbol
   * nodes whose symbol text is "0", "1" and so on can resolve; any other symbol throws symbol not
   * found.
   */
  static LogicFuncLiteral evaluate (LogicFunc logicFuncObj,
                                    LogicFuncLiteral[] symbolArr) throws Exception {
    HashMap<String, LogicFuncLiteral> symbolMap = new HashMap<String, LogicFuncLiteral>();
    for (int i = 0; i < symbolArr.length; i++) {
      symbolMap.put(String.valueOf(i), symbolArr[i]);
    }
    return evaluate(logicFuncObj, symbolMap);
  }

  /**
   * Same positional binding as the array overload, taken from a list.
   */
  static LogicFuncLiteral evaluate (LogicFunc logicFuncObj,
                                    ArrayList<LogicFuncLiteral> symbolArr) throws Exception {
    HashMap<String, LogicFuncLiteral> symbolMap = new HashMap<String, LogicFuncLiteral>();
    for (int i = 0; i < symbolArr.size(); i++) {
      symbolMap.put(String.valueOf(i), symbolArr.get(i));
    }
    return evaluate(logicFuncObj, symbolMap);
  }

  /**
   * Copies the map with lower-cased keys and evaluates from rootIdx, leaving the caller's map
   * unchanged. Symbols are looked up exactly as stored in their nodes, so only lower-case symbol
   * text can match. Keys that differ only in case collapse into one entry, and the entry iterated
   * last wins.
   */
  static LogicFuncLiteral evaluate (LogicFunc logicFuncObj,
                                    HashMap<String, LogicFuncLiteral> symbolMap) throws Exception {
    HashMap<String, LogicFuncLiteral> lowercaseSymbolMap = new HashMap<String, LogicFuncLiteral>();
    for (Iterator it = symbolMap.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, LogicFuncLiteral> entry = (Map.Entry<String, LogicFuncLiteral>)it.next();
      String key = entry.getKey();
      LogicFuncLiteral val = entry.getValue();
      lowercaseSymbolMap.put(key.toLowerCase(), val);
    }
    return evaluate(logicFuncObj, (int)logicFuncObj.rootIdx, lowercaseSymbolMap);
  }

  /**
   * Evaluates the subtree at index root by recursion, with one call per child used, and returns a
   * literal. Each call starts from a fresh default literal z and sets its type and value. The
   * Literal, SignPositive and case branches instead return the node's or a child's literal object
   * itself. A wrong child count throws, while an operand of the wrong kind gives NullLiteral.
   */
  private static LogicFuncLiteral evaluate (LogicFunc logicFuncObj,
                                    int root, HashMap<String, LogicFuncLiteral> symbolMap) throws Exception {
    LogicFuncLiteral z = new LogicFuncLiteral();
    switch (logicFuncObj.nodesArray.get(root).nodeType) {
      case Invalid:
        throw new Exception("Bad expression: unknown invalid");
      case Literal:
        // The node's own literal object is returned; no new object is made.
        z = logicFuncObj.nodesArray.get(root).literal;
        break;
      case Symbol:
        // A missing key throws instead of giving null, so every symbol in the expression must be
        // bound.
        if (!symbolMap.containsKey(logicFuncObj.nodesArray.get(root).symbol)) {
          throw new Exception("Bad expression: symbol not found");
        }
        z = symbolMap.get(logicFuncObj.nodesArray.get(root).symbol);
        break;
      case Operator: {
        switch (logicFuncObj.nodesArray.get(root).op) {
          // The comparisons share one pattern. A null left side returns NullLiteral without
          // evaluating the right side, and differing literal types also give NullLiteral. Numbers
          // compare as doubles; other values compare with String.compareTo, which orders by UTF-16
          // code units. So "10" > "9" gives 0.0, because '1' sorts before '9'.
          case GreaterThan: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x.isNull()) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);

            if (x.literalType != y.literalType) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              if (x.isNumeric()) {
                z.dblLiteral = (x.doubleValueNoCheck() > y.doubleValueNoCheck())? 1.0 : 0.0;
              } else {
                z.dblLiteral = (x.stringValueNoCheck().compareTo(y.stringValueNoCheck()) > 0) ? 1.0 : 0.0;
              }
            }
            break;
          }
          // Same pattern as GreaterThan, using >=; equal strings compare as 0 and give 1.0.
          case GreaterOrEqual: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x.isNull()) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (x.literalType != y.literalType) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              if (x.isNumeric()) {
                z.dblLiteral = (x.doubleValueNoCheck() >= y.doubleValueNoCheck())? 1.0 : 0.0;
              } else {
                z.dblLiteral = (x.stringValueNoCheck().compareTo(y.stringValueNoCheck()) >= 0)? 1.0 : 0.0;
              }
            }
            break;
          }
          // Arithmetic right shift on longs. The shift count must be a long in 0..63, otherwise
          // the result is NullLiteral, so Java's masking of the count to six bits never takes
          // effect. For -8 >> 1 the sign is kept and the result is -4.0.
          case ShiftRight: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x.isLong() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (y.isLong() == false || y.longValueNoCheck() < 0 || y.longValueNoCheck() >= 64) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }

            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            // The long result is widened to double, so magnitudes above 2^53 can lose low-order
            // bits.
            z.dblLiteral = (double) (x.longValueNoCheck() >> (int) y.longValueNoCheck());
            break;
          }
          // Mirror of GreaterThan using <; mismatched types still give NullLiteral, not 0.0.
          case LessThan: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x.isNull()) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (x.literalType != y.literalType) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              if (x.isNumeric()) {
                z.dblLiteral = (x.doubleValueNoCheck() < y.doubleValueNoCheck())? 1.0 : 0.0;
              } else {
                z.dblLiteral = (x.stringValueNoCheck().compareTo(y.stringValueNoCheck()) < 0) ? 1.0 : 0.0;
              }
            }
            break;
          }
          // Mirror of GreaterOrEqual using <=.
          case LessOrEqual: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x.isNull()) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (x.literalType != y.literalType) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              if (x.isNumeric()) {
                z.dblLiteral = (x.doubleValueNoCheck() <= y.doubleValueNoCheck())? 1.0 : 0.0;
              } else {
                z.dblLiteral = (x.stringValueNoCheck().compareTo(y.stringValueNoCheck()) <= 0) ? 1.0 : 0.0;
              }
            }
            break;
          }
          // Same count range as ShiftRight. Bits shifted past bit 63 are lost: 1 << 63 is
          // Long.MIN_VALUE and converts to about -9.22e18.
          case ShiftLeft: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x.isLong() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (y.isLong() == false || y.longValueNoCheck() < 0 || y.longValueNoCheck() >= 64) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }

            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            z.dblLiteral = (double) (x.longValueNoCheck() << (int) y.longValueNoCheck());
            break;
          }
          // Numbers count as equal within an absolute 1e-14. So 0.1 + 0.2 = 0.3 gives 1.0 even
          // though the two doubles differ by about 5.6e-17. Because the tolerance is absolute, for
          // large magnitudes it acts as exact equality. Strings are compared with equals.
          case Equal: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x.isNull()) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (x.literalType != y.literalType) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              if (x.isNumeric()) {
                z.dblLiteral = (Math.abs(x.doubleValueNoCheck() - y.doubleValueNoCheck()) < 1e-14)? 1.0 : 0.0;
              } else {
                z.dblLiteral = (x.stringValueNoCheck().equals(y.stringValueNoCheck())) ? 1.0 : 0.0;
              }
            }
            break;
          }
          // For non-null operands of the same type, the exact complement of Equal. A null left
          // side or mismatched types still give NullLiteral, not 1.0.
          case NotEqual: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x.isNull()) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (x.literalType != y.literalType) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              if (x.isNumeric()) {
                z.dblLiteral = (Math.abs(x.doubleValueNoCheck() - y.doubleValueNoCheck()) < 1e-14)? 0.0 : 1.0;
              } else {
                z.dblLiteral = (x.stringValueNoCheck().equals(y.stringValueNoCheck())) ? 0.0 : 1.0;
              }
            }
            break;
          }
          // Both sides are always evaluated, and only a null right side is accepted. So x is null
          // gives 1.0 when x is null and 0.0 otherwise, while x is 5 gives NullLiteral.
          case Is: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (y.isNull() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = (x.isNull())? 1.0 : 0.0;
            }
            break;
          }
          // Complement of Is, with the same rule that only a null right side is accepted.
          case IsNot: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);

            if (y.isNull() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = (x.isNull())? 0.0 : 1.0;
            }
            break;
          }
          // Negation reads the value through doubleValueNoCheck, so the result is a DoubleLiteral
          // whatever numeric kind the operand had.
          case SignNegative: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }

            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.isNumeric() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = -y.doubleValueNoCheck();
            }
            break;
          }
          // Returns the operand as is, with no type check, so a unary plus in front of a string
          // evaluates to that string.
          case SignPositive: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }

            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            return y;
          }
          // A non-boolean operand gives NullLiteral; true maps to 0.0 and false to 1.0.
          case Not: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }

            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.isBoolean() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = y.booleanValueNoCheck()? 0.0 : 1.0;
            }
            break;
          }
          // Both operands must be longs, and the long result is widened to double: 6 & 3 = 2 gives
          // 2.0.
          case BitAnd: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }

            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x.isLong() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (y.isLong() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }

            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            z.dblLiteral = (double) (x.longValueNoCheck() & y.longValueNoCheck());
            break;
          }
          // Three-valued AND. A false operand decides 0.0 even when the other side is null or not
          // boolean, and the right side is skipped once the left is false. Only two true operands
          // give 1.0. For example, null and true gives NullLiteral, while null and false gives
          // 0.0.
          case And: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }

            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x.isBoolean() && x.booleanValueNoCheck()==false) {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = 0.0;
              return z;
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (y.isBoolean() && y.booleanValueNoCheck()==false) {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = 0.0;
              return z;
            }

            if ( (x.isBoolean() && x.booleanValueNoCheck()==true) &&
                 (y.isBoolean() && y.booleanValueNoCheck()==true) ) {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = 1.0;
              return z;
            } else {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
          }
          // Same long checks as BitAnd: 6 | 3 = 7 gives 7.0.
          case BitOr: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }

            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x.isLong() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (y.isLong() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }

            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            z.dblLiteral = (double) (x.longValueNoCheck() | y.longValueNoCheck());
            break;
          }
          // Three-valued OR, mirroring And. A true operand decides 1.0, the right side is skipped
          // after a true left side, two false operands give 0.0, and anything else gives
          // NullLiteral.
          case Or: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }

            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x.isBoolean() && x.booleanValueNoCheck()==true) {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = 1.0;
              return z;
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (y.isBoolean() && y.booleanValueNoCheck()==true) {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = 1.0;
              return z;
            }

            if ( (x.isBoolean() && x.booleanValueNoCheck()==false) &&
                 (y.isBoolean() && y.booleanValueNoCheck()==false) ) {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = 0.0;
              return z;
            } else {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
          }
          // Both sides must be strings, and the match itself is done by
          // LogicFuncEvaluateUtil.rlike. Unlike the rlike function below, an empty pattern is
          // passed through to it.
          case RLike: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }

            LogicFuncLiteral para0 = evaluate(logicFuncObj,
                                              (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (para0.isString() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            LogicFuncLiteral para1 = evaluate(logicFuncObj,
                                              (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (para1.isString() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            boolean res = LogicFuncEvaluateUtil.rlike(para0.strLiteral, para1.strLiteral);
            z.dblLiteral = res ? 1.0 : 0.0;
            break;
          }
          // The arithmetic operators require numeric operands, else NullLiteral. They compute on
          // the operands' dblLiteral fields, and the result is always a DoubleLiteral.
          case Add: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x.isNumeric() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (y.isNumeric() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            z.dblLiteral = x.dblLiteral + y.dblLiteral;
            break;
          }
          case Sub: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x.isNumeric() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (y.isNumeric() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            z.dblLiteral = x.dblLiteral - y.dblLiteral;
            break;
          }
          case Mul: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x.isNumeric() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (y.isNumeric() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            z.dblLiteral = x.dblLiteral * y.dblLiteral;
            break;
          }
          // A zero divisor gives NullLiteral instead of Infinity or NaN. The division is done in
          // doubles, so 7 / 2 gives 3.5.
          case Div: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x.isNumeric() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (y.isNumeric() == false || y.doubleValueNoCheck() == 0.0) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            z.dblLiteral = x.dblLiteral / y.dblLiteral;
            break;
          }
          // Computed as number - trunc(number / denom) * denom, with a zero divisor giving
          // NullLiteral. If trunc cuts toward zero, 7 mod 3 is 1 and -7 mod 3 is -7 - (-2 * 3) =
          // -1, so the sign follows the dividend.
          case Modulo: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x.isNumeric() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (y.isNumeric() == false || y.doubleValueNoCheck()==0.) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            double number = x.doubleValueNoCheck();
            double denom = y.doubleValueNoCheck();
            z.dblLiteral = number - LogicFuncEvaluateUtil.trunc(number/denom)*denom;
            break;
          }
          // Math.pow on doubles. pow(2, 10) gives 1024.0, and a negative base with a fractional
          // exponent gives NaN rather than NullLiteral.
          case Pow: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x.isNumeric() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (y.isNumeric() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            z.dblLiteral = Math.pow(x.dblLiteral, y.dblLiteral);
            break;
          }
          // Children are the tested value followed by the list. A null value gives NullLiteral.
          // The list is scanned in order and the first match returns 1.0, so items after a match
          // are never evaluated. An item of the wrong kind met before any match returns
          // NullLiteral. For example, 2 in (1, 2, 'a') is 1.0, but 3 in (1, 'a', 3) is
          // NullLiteral.
          case In: {
            if (logicFuncObj.nodesArray.get(root).children.size() < 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }

            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.isNull()) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }

            if (y.isNumeric()) {
              for (int i = 1; i < logicFuncObj.nodesArray.get(root).children.size(); i++) {
                LogicFuncLiteral l = evaluate(logicFuncObj,
                    (int)logicFuncObj.nodesArray.get(root).children.get(i), symbolMap);
                if (l.isNumeric() == false) {
                    z.literalType = LogicFuncLiteralType.NullLiteral;
                    return z;
                }
                // Numeric membership uses the same absolute 1e-14 tolerance as Equal.
                if (Math.abs(y.doubleValueNoCheck()-l.doubleValueNoCheck()) < 1e-14) {
                    z.literalType = LogicFuncLiteralType.DoubleLiteral;
                    z.dblLiteral = 1.0;
                    return z;
                }
              }
            } else {
              // Any non-null value that is not numeric is compared as a string, and every item up
              // to a match must be a string.
              for (int i = 1; i < logicFuncObj.nodesArray.get(root).children.size(); i++) {
                LogicFuncLiteral l = evaluate(logicFuncObj,
                    (int)logicFuncObj.nodesArray.get(root).children.get(i), symbolMap);
                if (l.isString() == false) {
                    z.literalType = LogicFuncLiteralType.NullLiteral;
                    return z;
                }

                if (y.stringValueNoCheck().equals(l.stringValueNoCheck())) {
                    z.literalType = LogicFuncLiteralType.DoubleLiteral;
                    z.dblLiteral = 1.0;
                    return z;
                }
              }
            }

            // Reached only when no item matched and none had the wrong kind.
            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            z.dblLiteral = 0.0;
            break;
          }
          default:
            // Any operator without a case above throws here at evaluation time, naming the
            // operator.
            throw new Exception("Bad expression: operator-" + logicFuncObj.nodesArray.get(root).op.name() + "  not supportted in java");
        }
      }
      break;
      // Functions follow the same convention as operators. A wrong argument count throws; a wrong
      // argument kind or an input outside the function's range gives NullLiteral; the result type
      // depends on the function.
      case Function: {
        switch (logicFuncObj.nodesArray.get(root).op) {
          // Same as the rlike operator, except that an empty pattern string gives NullLiteral.
          case RLike: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }

            LogicFuncLiteral para0 = evaluate(logicFuncObj,
                                              (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (para0.isString() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            LogicFuncLiteral para1 = evaluate(logicFuncObj,
                                              (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (para1.isString() == false || para1.stringValueNoCheck().isEmpty()) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            boolean res = LogicFuncEvaluateUtil.rlike(para0.strLiteral, para1.strLiteral);
            z.dblLiteral = res ? 1.0 : 0.0;
            break;
          }
          // Same computation as the Pow operator, reached through function-call syntax.
          case Pow: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral x = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x.isNumeric() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
            if (y.isNumeric() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            z.dblLiteral = Math.pow(x.dblLiteral, y.dblLiteral);
            break;
          }
          // A non-positive input gives NullLiteral instead of -Infinity or NaN; ln(1) gives 0.0.
          case Ln: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral x0 = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x0.isNumeric()==false || x0.doubleValueNoCheck() <= 0.) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }

            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            z.dblLiteral = Math.log(x0.doubleValueNoCheck());
            break;
          }
          // Checks literalType == DoubleLiteral rather than calling isNumeric(). Sin, Cos, ArcTan,
          // ArcCot, Ceil, Floor and the one-argument Round and Trunc use the same strict test.
          case Abs: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.literalType != LogicFuncLiteralType.DoubleLiteral) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = Math.abs(y.dblLiteral.doubleValue());
            }
            break;
          }
          // Input is in radians, as for Math.sin, so sin(π/2) gives 1.0.
          case Sin: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.literalType != LogicFuncLiteralType.DoubleLiteral) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = Math.sin(y.dblLiteral);
            }
            break;
          }
          case Cos: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.literalType != LogicFuncLiteralType.DoubleLiteral) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = Math.cos(y.dblLiteral);
            }
            break;
          }
          // Only a cosine of exactly 0.0 is refused. Math.cos(Math.PI / 2) is about 6.1e-17, not
          // 0, so tan of that input returns about 1.6e16 instead of NullLiteral.
          case Tan: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);

            if (y.isNumeric()==false || Math.cos(y.doubleValueNoCheck())==0.) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = Math.tan(y.dblLiteral);
            }
            break;
          }
          // Computed as cos / sin, refusing inputs whose Math.sin is exactly 0.0, such as 0.
          case Cot: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.isNumeric() == false || Math.sin(y.doubleValueNoCheck())==0.) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = Math.cos(y.doubleValueNoCheck())/Math.sin(y.doubleValueNoCheck());
            }
            break;
          }
          // A negative input gives NullLiteral. -0.0 passes the check, because it is not below 0,
          // and Math.sqrt returns -0.0 for it.
          case Sqrt: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.isNumeric() == false || y.doubleValueNoCheck()<0.) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = Math.sqrt(y.doubleValueNoCheck());
            }
            break;
          }
          // Inputs outside [-1, 1] give NullLiteral instead of the NaN that Math.asin would
          // return.
          case ArcSin: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.isNumeric() == false || y.doubleValueNoCheck()<-1. || y.doubleValueNoCheck()>1.) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = Math.asin(y.dblLiteral);
            }
            break;
          }
          // Same domain rule as ArcSin; results lie in [0, π].
          case ArcCos: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.isNumeric() == false || y.doubleValueNoCheck()<-1. || y.doubleValueNoCheck()>1.) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = Math.acos(y.dblLiteral);
            }
            break;
          }
          // Any DoubleLiteral is accepted, and results lie within [-π/2, π/2].
          case ArcTan: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.literalType != LogicFuncLiteralType.DoubleLiteral) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = Math.atan(y.dblLiteral);
            }
            break;
          }
          // At 0, where 1/y would be infinite, acos(0) = π/2 ≈ 1.5708 is used. Elsewhere the
          // result is atan(1/y), so negative inputs give negative results: arccot(-1) = -π/4.
          case ArcCot: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.literalType != LogicFuncLiteralType.DoubleLiteral) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              if (y.doubleValueNoCheck()==0.) {
                z.dblLiteral = Math.acos(y.doubleValueNoCheck());
              } else {
                z.dblLiteral = Math.atan(1/y.dblLiteral);
              }
            }
            break;
          }
          // The hyperbolic functions accept any numeric input. Large inputs overflow to Infinity
          // rather than NullLiteral; cosh(1000) is Infinity.
          case Cosh: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }

            LogicFuncLiteral x0 = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x0.isNumeric() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            z.dblLiteral = Math.cosh(x0.doubleValueNoCheck());
            break;
          }
          // sinh keeps the sign of its input; sinh(0) gives 0.0.
          case Sinh: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }

            LogicFuncLiteral x0 = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x0.isNumeric() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            z.dblLiteral = Math.sinh(x0.doubleValueNoCheck());
            break;
          }
          // tanh stays within [-1, 1], so unlike cosh and sinh it cannot overflow.
          case Tanh: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }

            LogicFuncLiteral x0 = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (x0.isNumeric() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            z.dblLiteral = Math.tanh(x0.doubleValueNoCheck());
            break;
          }
          // Only strings are accepted, tested with isString(). The count comes from
          // LogicFuncEvaluateUtil.length and is returned as a double.
          case Length: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.isString() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = LogicFuncEvaluateUtil.length(y.stringValueNoCheck()).doubleValue();
            }
            break;
          }
          // Tests literalType == StringLiteral directly, unlike Length, which calls isString().
          // The count from LogicFuncEvaluateUtil.lengthB is converted through intValue().
          case LengthB: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.literalType != LogicFuncLiteralType.StringLiteral) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = (double) LogicFuncEvaluateUtil.lengthB(y.strLiteral).intValue();
            }
            break;
          }
          // String.trim strips every character up to U+0020 at both ends. That includes tabs and
          // newlines, but not other Unicode spaces.
          case Trim: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.isString() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.StringLiteral;
              z.strLiteral = y.stringValueNoCheck().trim();
            }
            break;
          }
          // StringBuilder.reverse keeps surrogate pairs together, so characters outside the Basic
          // Multilingual Plane stay intact after reversal.
          case Reverse: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.isString() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.StringLiteral;
              StringBuilder tmpStr = new StringBuilder(y.stringValueNoCheck());
              z.strLiteral = tmpStr.reverse().toString();
            }
            break;
          }
          // Accepts only int codes 0..255 and returns a one-char string; 65 gives "A". Any other
          // value gives NullLiteral.
          case Chr: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.isInt() == false || y.intValueNoCheck()<0 || y.intValueNoCheck()>255) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.StringLiteral;
              z.strLiteral = String.valueOf((char)y.intValueNoCheck());
            }
            break;
          }
          // Both a non-string argument and a NoSuchAlgorithmException from the digest helper
          // become NullLiteral instead of an exception.
          case Md5: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.isString() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            try {
              z.literalType = LogicFuncLiteralType.StringLiteral;
              z.strLiteral = LogicFuncEvaluateUtil.getMD5(y.stringValueNoCheck());
            } catch(NoSuchAlgorithmException e) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            break;
          }
          // The card string must pass IdcardValidator before IdcardInfoExtractor reads it. An
          // invalid card gives NullLiteral, and so does a computed age over 100.
          case GetIdcardAge: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.isString() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            String idcard = y.stringValueNoCheck();
            IdcardValidator validator = new IdcardValidator();
            if (validator.isValidatedAllIdcard(idcard)==false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            IdcardInfoExtractor ie = new IdcardInfoExtractor(idcard);
            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            z.dblLiteral = ((double)ie.getAge());
            if (z.dblLiteral>100) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            }
            break;
          }
          case GetIdcardBirthday: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.isString() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            String idcard = y.stringValueNoCheck();
            IdcardValidator validator = new IdcardValidator();
            if (validator.isValidatedAllIdcard(idcard)==false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            IdcardInfoExtractor ie = new IdcardInfoExtractor(idcard);
            // A new SimpleDateFormat is made per call, so no formatter instance is shared between
            // calls. It uses the JVM's default time zone and locale, so the text produced can
            // differ by host.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            z.literalType = LogicFuncLiteralType.StringLiteral;
            z.strLiteral = format.format(ie.getBirthday());
            break;
          }
          // Same validation as the age function; the gender string from the extractor is returned
          // unchanged.
          case GetIdcardSex: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.isString() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            String idcard = y.stringValueNoCheck();
            IdcardValidator validator = new IdcardValidator();
            if (validator.isValidatedAllIdcard(idcard)==false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
              return z;
            }
            IdcardInfoExtractor ie = new IdcardInfoExtractor(idcard);
            z.literalType = LogicFuncLiteralType.StringLiteral;
            z.strLiteral = ie.getGender();
            break;
          }
          // ToLower and Lower are aliases. String.toLowerCase uses the JVM default locale, so
          // results can differ by host for letters such as the Turkish dotted I.
          case ToLower:
          case Lower: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.isString() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.StringLiteral;
              z.strLiteral = y.stringValueNoCheck().toLowerCase();
            }
            break;
          }
          // ToUpper and Upper are aliases, with the same default-locale dependence as the
          // lower-case pair.
          case ToUpper:
          case Upper: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.isString() == false) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.StringLiteral;
              z.strLiteral = y.stringValueNoCheck().toUpperCase();
            }
            break;
          }
          // A non-positive input gives NullLiteral; log10(1000) gives 3.0.
          case Log10: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            if (y.isNumeric() == false || y.doubleValueNoCheck() <= 0.) {
              z.literalType = LogicFuncLiteralType.NullLiteral;
            } else {
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = Math.log10(y.dblLiteral);
            }
            break;
          }
          // Never gives NullLiteral: it returns 1.0 for a null argument and 0.0 for anything else.
          case IsNull: {
            if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            LogicFuncLiteral y = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
            z.literalType = LogicFuncLiteralType.DoubleLiteral;
            if (y.isNull()) {
              z.dblLiteral = 1.0d;
            } else {
              z.dblLiteral = 0.0d;
            }
            break;
          }
          // Rounds toward positive infinity: ceil(-1.5) gives -1.0, while Floor gives -2.0 for the
          // same input.
          case Ceil: {
              if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }
              LogicFuncLiteral y = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
              if (y.literalType != LogicFuncLiteralType.DoubleLiteral) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
              } else {
                  z.literalType = LogicFuncLiteralType.DoubleLiteral;
                  z.dblLiteral = Math.ceil(y.dblLiteral);
              }
              break;
          }
          case Floor: {
              if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }
              LogicFuncLiteral y = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
              if (y.literalType != LogicFuncLiteralType.DoubleLiteral) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
              } else {
                  z.literalType = LogicFuncLiteralType.DoubleLiteral;
                  z.dblLiteral = Math.floor(y.dblLiteral);
              }
              break;
          }
          // Any numeric input is accepted; exp(1) ≈ 2.718, and inputs above about 709.78 overflow
          // to Infinity.
          case Exp: {
              if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }
              LogicFuncLiteral x0 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
              if (x0.isNumeric() == false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }

              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = Math.exp(x0.doubleValueNoCheck());
              break;
          }
          // A new Random is seeded with the argument on each call, so the same seed always gives
          // the same value in [0, 1). rand(7) is therefore constant across rows.
          case Rand: {
              if (logicFuncObj.nodesArray.get(root).children.size() != 1) {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }
              LogicFuncLiteral x0 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
              if (x0.isInt() == false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }

              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              Random r = new Random(x0.intValueNoCheck());
              z.dblLiteral = r.nextDouble();
              break;
          }
          // Both arguments must be strings; the count from LogicFuncEvaluateUtil.charMatchCount is
          // returned as a double.
          case CharMatchCount: {
              if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }
              LogicFuncLiteral x0 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
              if (x0.isString() == false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }

              LogicFuncLiteral x1 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
              if (x1.isString() == false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }

              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              String s0 = x0.stringValueNoCheck();
              String s1 = x1.stringValueNoCheck();
              z.dblLiteral = (double) LogicFuncEvaluateUtil.charMatchCount(s0, s1);
              break;
          }
          // A non-int or negative count gives NullLiteral; the prefix itself comes from
          // LogicFuncEvaluateUtil.left.
          case Left: {
              if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }
              LogicFuncLiteral para0 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
              if (para0.isString() == false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              LogicFuncLiteral para1 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
              if (para1.isInt() == false || para1.intValueNoCheck()<0) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }

              z.literalType = LogicFuncLiteralType.StringLiteral;
              z.strLiteral = LogicFuncEvaluateUtil.left(para0.strLiteral, para1.intValueNoCheck());
              break;
          }
          // Same checks as Left; the suffix comes from LogicFuncEvaluateUtil.right.
          case Right: {
              if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }
              LogicFuncLiteral para0 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
              if (para0.isString() == false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              LogicFuncLiteral para1 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
              if (para1.isInt() == false || para1.intValueNoCheck()<0) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }

              z.literalType = LogicFuncLiteralType.StringLiteral;
              z.strLiteral = LogicFuncEvaluateUtil.right(para0.strLiteral, para1.intValueNoCheck());
              break;
          }
          // Unlike Left and Right, only the int type of the count is checked here, and its value
          // is passed to LogicFuncEvaluateUtil.repeat as is.
          case Repeat: {
              if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }
              LogicFuncLiteral para0 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
              if (para0.isString() == false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              LogicFuncLiteral para1 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
              if (para1.isInt() == false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }

              z.literalType = LogicFuncLiteralType.StringLiteral;
              z.strLiteral = LogicFuncEvaluateUtil.repeat(para0.strLiteral, para1.intValueNoCheck());
              break;
          }
          case Cast: {
              if (logicFuncObj.nodesArray.get(root).children.size() != 2) {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }
              LogicFuncLiteral x0 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
              // A null source returns here, before the type name is evaluated.
              if (x0.isNull()) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              LogicFuncLiteral x1 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
              if (x1.isString() == false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }

              String toTypeStr = x1.stringValueNoCheck().toLowerCase();
              if (toTypeStr.equals("long") || toTypeStr.equals("bigint") || toTypeStr.equals("int")) {
                  z.literalType = LogicFuncLiteralType.DoubleLiteral;
                  if (x0.isLong()) {
                      z.dblLiteral = (double) LogicFuncEvaluateUtil.toBigint(x0.longValueNoCheck());
                  } else if (x0.isNumeric()) {
                      z.dblLiteral = (double) LogicFuncEvaluateUtil.toBigint(x0.doubleValueNoCheck());
                  } else {
                      z.dblLiteral = (double) LogicFuncEvaluateUtil.toBigint(x0.stringValueNoCheck());
                  }
              } else if (toTypeStr.equals("double")) {
                  z.literalType = LogicFuncLiteralType.DoubleLiteral;
                  if (x0.isLong()) {
                      z.dblLiteral = LogicFuncEvaluateUtil.toDouble(x0.longValueNoCheck());
                  } else if (x0.isNumeric()) {
                      z.dblLiteral = LogicFuncEvaluateUtil.toDouble(x0.doubleValueNoCheck());
                  } else {
                      z.dblLiteral = LogicFuncEvaluateUtil.toDouble(x0.stringValueNoCheck());
                  }
              } else if (toTypeStr.equals("string")) {
                  z.literalType = LogicFuncLiteralType.StringLiteral;
                  if (x0.isLong()) {
                      z.strLiteral = LogicFuncEvaluateUtil.toString(x0.longValueNoCheck());
                  } else if (x0.isNumeric()) {
                      z.strLiteral = LogicFuncEvaluateUtil.toString(x0.doubleValueNoCheck());
                  } else {
                      z.strLiteral = LogicFuncEvaluateUtil.toString(x0.stringValueNoCheck());
                  }
              } else {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
              }
              break;
          }
          // Children are the tested value, then key/result pairs, then an optional default; an
          // even count means the last child is the default. The value and every key compared must
          // be longs and are compared exactly. decode(2, 1, 'a', 2, 'b', 'z') has six children,
          // checks the keys at 1 and 3, and returns 'b'; only the chosen result is evaluated.
          case CaseWhen1:
          case Decode: {
              int size = logicFuncObj.nodesArray.get(root).children.size();
              if (size < 3) {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }
              LogicFuncLiteral l0 = evaluate(logicFuncObj,
                              (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
              if (l0.isLong() == false) {
                  z.literalType =LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              // With six children the pairs sit at i = 1 and 3 and the default at 5; stopping
              // before size - 1 keeps the default from being read as a key.
              if (size%2 == 0) {
                  for (int i=1; i<size-1; i+=2) {
                      LogicFuncLiteral l1 = evaluate(logicFuncObj,
                                      (int)logicFuncObj.nodesArray.get(root).children.get(i), symbolMap);
                      // A non-long key stops the search with NullLiteral, even if a later key
                      // would match.
                      if (l1.isLong() == false) {
                          z.literalType = LogicFuncLiteralType.NullLiteral;
                          return z;
                      }
                      if (l0.longValueNoCheck() == l1.longValueNoCheck()) {
                          z = evaluate(logicFuncObj,
                                       (int)logicFuncObj.nodesArray.get(root).children.get(i+1), symbolMap);
                          return z;
                      }
                  }
                  z = evaluate(logicFuncObj,
                               (int)logicFuncObj.nodesArray.get(root).children.get(size-1), symbolMap);
                  return z;
              } else {
                  // With an odd count there is no default, so pairs run to the end and an
                  // unmatched value gives NullLiteral; five children give keys at 1 and 3.
                  for (int i=1; i<size; i+=2) {
                      LogicFuncLiteral l1 = evaluate(logicFuncObj,
                                      (int)logicFuncObj.nodesArray.get(root).children.get(i), symbolMap);
                      if (l1.isLong() == false) {
                          z.literalType =LogicFuncLiteralType.NullLiteral;
                          return z;
                      }
                      if (l0.longValueNoCheck() == l1.longValueNoCheck()) {
                          z = evaluate(logicFuncObj,
                                       (int)logicFuncObj.nodesArray.get(root).children.get(i+1), symbolMap);
                          return z;
                      }
                  }
                  z.literalType =LogicFuncLiteralType.NullLiteral;
                  return z;
              }
          }
          // Children are condition/result pairs plus an optional else; an odd count means the last
          // child is the else. Conditions are tested in order, and the first true one's result is
          // evaluated and returned. casewhen2(c1, 'a', c2, 'b', 'z') returns 'z' when both
          // conditions are false.
          case CaseWhen2: {
              int size = logicFuncObj.nodesArray.get(root).children.size();
              if (size < 2) {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }

              if (size%2 > 0) {
                  for (int i=0; i<size-1; i+=2) {
                      LogicFuncLiteral l = evaluate(logicFuncObj,
                                      (int)logicFuncObj.nodesArray.get(root).children.get(i), symbolMap);
                      // A condition that is not boolean stops the search with NullLiteral, and
                      // later conditions are not evaluated.
                      if (l.isBoolean() == false) {
                          z.literalType = LogicFuncLiteralType.NullLiteral;
                          return z;
                      }

                      if (l.booleanValueNoCheck() == true) {
                          z = evaluate(logicFuncObj, (int)logicFuncObj.nodesArray.get(root).children.get(i + 1), symbolMap);
                          return z;
                      }
                  }
                  z = evaluate(logicFuncObj,
                               (int)logicFuncObj.nodesArray.get(root).children.get(size-1), symbolMap);
                  return z;
              } else {
                  // With an even count there is no else, so when no condition is true the result
                  // is NullLiteral.
                  for (int i=0; i<size; i+=2) {
                      LogicFuncLiteral l = evaluate(logicFuncObj,
                                      (int)logicFuncObj.nodesArray.get(root).children.get(i), symbolMap);
                      if (l.isBoolean() == false) {
                          z.literalType =LogicFuncLiteralType.NullLiteral;
                          return z;
                      }

                      if (l.booleanValueNoCheck() == true) {
                          z = evaluate(logicFuncObj,
                                       (int)logicFuncObj.nodesArray.get(root).children.get(i+1), symbolMap);
                          return z;
                      }
                  }
                  z.literalType =LogicFuncLiteralType.NullLiteral;
                  return z;
              }
          }
          // All three arguments must be strings, checked in order; the replacement itself is done
          // by LogicFuncEvaluateUtil.replace.
          case Replace: {
              if (logicFuncObj.nodesArray.get(root).children.size() != 3) {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }
              LogicFuncLiteral para0 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
              if (para0.isString()==false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              LogicFuncLiteral para1 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
              if (para1.isString()==false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              LogicFuncLiteral para2 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
              if (para2.isString()==false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }

              z.literalType = LogicFuncLiteralType.StringLiteral;
              z.strLiteral = LogicFuncEvaluateUtil.replace(para0.strLiteral,
                             para1.strLiteral, para2.strLiteral);
              break;
          }
          // Takes the value as text plus two long arguments, which are narrowed with an int cast
          // before LogicFuncEvaluateUtil.conv receives them.
          case Conv: {
              if (logicFuncObj.nodesArray.get(root).children.size() != 3) {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }
              LogicFuncLiteral x0 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
              if (x0.isString() == false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              LogicFuncLiteral x1 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
              if (x1.isLong() == false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }

              LogicFuncLiteral x2 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
              if (x2.isLong() == false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }

              z.literalType = LogicFuncLiteralType.StringLiteral;
              z.strLiteral = LogicFuncEvaluateUtil.conv(x0.stringValueNoCheck(),
                             (int)x1.longValueNoCheck(), (int)x2.longValueNoCheck());
              break;
          }
          // The string, the two ints and the inserted string are checked in order. The first
          // mismatch returns NullLiteral without evaluating later arguments.
          case Insert: {
              if (logicFuncObj.nodesArray.get(root).children.size() != 4) {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }
              LogicFuncLiteral para0 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
              if (para0.isString()==false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              LogicFuncLiteral para1 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
              if (para1.isInt()==false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              LogicFuncLiteral para2 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
              if (para2.isInt()==false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              LogicFuncLiteral para3 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(3), symbolMap);
              if (para3.isString()==false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }

              z.literalType = LogicFuncLiteralType.StringLiteral;
              z.strLiteral = LogicFuncEvaluateUtil.insert(para0.strLiteral,
                             para1.intValueNoCheck(), para2.intValueNoCheck(), para3.strLiteral);
              break;
          }
          // With one argument, the natural log is taken. With two, the first must be positive and
          // not 1 and the second must be positive. log(2, 8) passes both checks and goes to
          // LogicFuncEvaluateUtil.log.
          case Log: {
              if (logicFuncObj.nodesArray.get(root).children.size() == 1) {
                  LogicFuncLiteral y = evaluate(logicFuncObj,
                                                (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
                  if (y.isNumeric() == false || y.doubleValueNoCheck() <= 0.) {
                    z.literalType = LogicFuncLiteralType.NullLiteral;
                    return z;
                  }

                  z.literalType = LogicFuncLiteralType.DoubleLiteral;
                  z.dblLiteral = Math.log(y.doubleValueNoCheck());
              } else if (logicFuncObj.nodesArray.get(root).children.size() == 2) {
                  LogicFuncLiteral x0 = evaluate(logicFuncObj,
                                                (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
                  if (x0.isNumeric() == false || x0.doubleValueNoCheck() <= 0. || x0.doubleValueNoCheck() == 1.) {
                    z.literalType = LogicFuncLiteralType.NullLiteral;
                    return z;
                  }
                  LogicFuncLiteral x1 = evaluate(logicFuncObj,
                                                (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
                  if (x1.isNumeric() == false || x1.doubleValueNoCheck() <= 0.) {
                    z.literalType = LogicFuncLiteralType.NullLiteral;
                    return z;
                  }

                  z.literalType = LogicFuncLiteralType.DoubleLiteral;
                  z.dblLiteral = LogicFuncEvaluateUtil.log(x0.doubleValueNoCheck(), x1.doubleValueNoCheck());
              } else {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }
              break;
          }
          // One argument requires the exact DoubleLiteral type. Two arguments accept any numeric
          // value plus an int digit count for LogicFuncEvaluateUtil.round.
          case Round: {
              if (logicFuncObj.nodesArray.get(root).children.size() == 1) {
                  LogicFuncLiteral y = evaluate(logicFuncObj,
                                        (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
                  if (y.literalType != LogicFuncLiteralType.DoubleLiteral) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                  } else {
                      z.literalType = LogicFuncLiteralType.DoubleLiteral;
                      z.dblLiteral = LogicFuncEvaluateUtil.round(y.doubleValueNoCheck());
                  }
              } else if (logicFuncObj.nodesArray.get(root).children.size() == 2) {
                  LogicFuncLiteral l0 = evaluate(logicFuncObj,
                      (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
                  if (l0.isNumeric() == false) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }
                  LogicFuncLiteral l1 = evaluate(logicFuncObj,
                      (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
                  if (l1.isInt() == false) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }

                  z.literalType = LogicFuncLiteralType.DoubleLiteral;
                  z.dblLiteral = LogicFuncEvaluateUtil.round(l0.doubleValueNoCheck(), l1.intValueNoCheck());
              } else {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }
              break;
          }
          // Same argument rules as Round, passed to LogicFuncEvaluateUtil.trunc.
          case Trunc: {
              if (logicFuncObj.nodesArray.get(root).children.size() == 1) {
                  LogicFuncLiteral y = evaluate(logicFuncObj,
                                                (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
                  if (y.literalType != LogicFuncLiteralType.DoubleLiteral) {
                    z.literalType = LogicFuncLiteralType.NullLiteral;
                  } else {
                    z.literalType = LogicFuncLiteralType.DoubleLiteral;
                    z.dblLiteral = LogicFuncEvaluateUtil.trunc(y.doubleValueNoCheck());
                  }
              } else if (logicFuncObj.nodesArray.get(root).children.size() == 2) {
                  LogicFuncLiteral l0 = evaluate(logicFuncObj,
                      (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
                  if (l0.isNumeric() == false) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }
                  LogicFuncLiteral l1 = evaluate(logicFuncObj,
                      (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
                  if (l1.isInt() == false) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }

                  z.literalType = LogicFuncLiteralType.DoubleLiteral;
                  z.dblLiteral = LogicFuncEvaluateUtil.trunc(l0.doubleValueNoCheck(), l1.intValueNoCheck());
              } else {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }
              break;
          }
          // Takes two or four arguments, each a non-empty string; an empty one gives NullLiteral
          // without calling the helper. A null returned by LogicFuncEvaluateUtil.keyValue also
          // becomes NullLiteral.
          case KeyValue: {
              if (logicFuncObj.nodesArray.get(root).children.size() == 2) {
                  LogicFuncLiteral x0 = evaluate(logicFuncObj,
                                                (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
                  if (x0.isString() == false || x0.stringValueNoCheck().isEmpty()) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }

                  LogicFuncLiteral x1 = evaluate(logicFuncObj,
                                                (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
                  if (x1.isString() == false || x1.stringValueNoCheck().isEmpty()) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }

                  String value = LogicFuncEvaluateUtil.keyValue(x0.stringValueNoCheck(), x1.stringValueNoCheck());
                  if(value == null) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                  } else {
                      z.literalType = LogicFuncLiteralType.StringLiteral;
                      z.strLiteral = value;
                  }
              } else if (logicFuncObj.nodesArray.get(root).children.size() == 4) {
                  LogicFuncLiteral x0 = evaluate(logicFuncObj,
                                                (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
                  if (x0.isString() == false || x0.stringValueNoCheck().isEmpty()) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }

                  LogicFuncLiteral x1 = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
                  if (x1.isString() == false || x1.stringValueNoCheck().isEmpty()) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }

                  LogicFuncLiteral x2 = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
                  if (x2.isString() == false || x2.stringValueNoCheck().isEmpty()) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }

                  LogicFuncLiteral x3 = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(3), symbolMap);
                  if (x3.isString() == false || x3.stringValueNoCheck().isEmpty()) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }

                  String value = LogicFuncEvaluateUtil.keyValue(x0.stringValueNoCheck(), x1.stringValueNoCheck(),
                                                                x2.stringValueNoCheck(), x3.stringValueNoCheck());
                  if(value == null) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                  } else {
                      z.literalType = LogicFuncLiteralType.StringLiteral;
                      z.strLiteral = value;
                  }
              } else {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }
              break;
          }
          // Positive positions are 1-based and are shifted to 0-based before the helper, so
          // substr('abcd', 2) passes 1. Negative positions are passed as is. Position 0 throws an
          // exception instead of giving NullLiteral.
          case SubString: {
              if (logicFuncObj.nodesArray.get(root).children.size() == 2) {
                  LogicFuncLiteral para0 = evaluate(logicFuncObj,
                                                (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
                  if (para0.isString() == false) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }
                  LogicFuncLiteral para1 = evaluate(logicFuncObj,
                                                (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
                  if (para1.isInt() == false) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }

                  z.literalType = LogicFuncLiteralType.StringLiteral;

                  if (para1.intValueNoCheck() > 0) {
                      z.strLiteral = LogicFuncEvaluateUtil.substring(para0.strLiteral, para1.intValueNoCheck()-1);
                  } else if (para1.intValueNoCheck() < 0) {
                      z.strLiteral = LogicFuncEvaluateUtil.substring(para0.strLiteral, para1.intValueNoCheck());
                  } else {
                      throw new Exception("Bad expression: bad parameter pos for function substr()|substring()");
                  }
              } else if (logicFuncObj.nodesArray.get(root).children.size() == 3) {
                  LogicFuncLiteral para0 = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
                  if (para0.isString() == false) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }
                  LogicFuncLiteral para1 = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
                  if (para1.isInt() == false) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }
                  LogicFuncLiteral para2 = evaluate(logicFuncObj,
                                          (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
                  // The length must be a positive int; zero or a negative length gives
                  // NullLiteral.
                  if (para2.isInt() == false || para2.intValueNoCheck()<=0) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }

                  z.literalType = LogicFuncLiteralType.StringLiteral;
                  if (para1.intValueNoCheck() > 0) {
                      z.strLiteral = LogicFuncEvaluateUtil.substring(para0.strLiteral, para1.intValueNoCheck()-1, para2.intValueNoCheck());
                  } else if (para1.intValueNoCheck() < 0) {
                      z.strLiteral = LogicFuncEvaluateUtil.substring(para0.strLiteral, para1.intValueNoCheck(), para2.intValueNoCheck());
                  } else {
                      throw new Exception("Bad expression: bad parameters for function substr()|substring()");
                  }
              } else {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }
              break;
          }
          // Takes two, three or four arguments: two strings, then up to two ints, each required to
          // be at least 1. All are passed to the matching LogicFuncEvaluateUtil.instr overload,
          // and its int result is returned as a double.
          case Instr: {
            if (logicFuncObj.nodesArray.get(root).children.size() == 2) {
              LogicFuncLiteral para0 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
              if (para0.isString() == false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              LogicFuncLiteral para1 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
              if (para1.isString() == false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = (double) LogicFuncEvaluateUtil.instr(para0.stringValueNoCheck(), para1.stringValueNoCheck());
            } else if (logicFuncObj.nodesArray.get(root).children.size() == 3) {
              LogicFuncLiteral x0 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
              if (x0.isString() == false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              LogicFuncLiteral x1 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
              if (x1.isString() == false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              LogicFuncLiteral x2 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
              if (x2.isInt() == false || x2.intValueNoCheck() < 1) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = (double) LogicFuncEvaluateUtil.instr(x0.stringValueNoCheck(), x1.stringValueNoCheck(),
                     x2.intValueNoCheck());
            } else if (logicFuncObj.nodesArray.get(root).children.size() == 4) {
              LogicFuncLiteral x0 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
              if (x0.isString() == false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              LogicFuncLiteral x1 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
              if (x1.isString() == false) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              LogicFuncLiteral x2 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
              if (x2.isInt() == false || x2.intValueNoCheck() < 1) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              LogicFuncLiteral x3 = evaluate(logicFuncObj,
                  (int)logicFuncObj.nodesArray.get(root).children.get(3), symbolMap);
              if (x3.isInt() == false || x3.intValueNoCheck() < 1) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }
              z.literalType = LogicFuncLiteralType.DoubleLiteral;
              z.dblLiteral = (double) LogicFuncEvaluateUtil.instr(x0.stringValueNoCheck(), x1.stringValueNoCheck(),
                     x2.intValueNoCheck(), x3.intValueNoCheck());
            } else {
              throw new Exception("Bad expression: number of parameters incorrect");
            }
            break;
          }
          // Splits the first string by the second, matched literally, and returns the piece at the
          // 1-based index. An empty source or separator returns the source unchanged. String.split
          // drops trailing empty pieces, so SplitPart('a,b,,', ',', 3) gets [a, b] and yields "",
          // as does any index past the last piece. A leading separator gives a leading empty
          // piece.
          case SplitPart: {
              if (logicFuncObj.nodesArray.get(root).children.size() == 3) {
                  LogicFuncLiteral x0 = evaluate(logicFuncObj,
                                                (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
                  if (x0.isString() == false) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }
                  LogicFuncLiteral x1 = evaluate(logicFuncObj,
                                                (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
                  if (x1.isString() == false) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }
                  LogicFuncLiteral x2 = evaluate(logicFuncObj,
                                                (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
                  if (x2.isInt() == false || x2.intValueNoCheck()<1) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }
                  z.literalType = LogicFuncLiteralType.StringLiteral;
                  if (x0.stringValueNoCheck().isEmpty() || x1.stringValueNoCheck().isEmpty()) {
                      z.strLiteral = x0.stringValueNoCheck();
                  } else {
                      z.strLiteral = "";
                      String s0 = x0.stringValueNoCheck();
                      String s1 = x1.stringValueNoCheck();
                      int i = x2.intValueNoCheck();
                      // The separator is quoted before splitting, so characters such as "." or
                      // "|" match literally. Trailing empty pieces are dropped.
                      String[] ss = s0.split(Pattern.quote(s1));
                      // Index beyond the pieces: the empty string set above is kept.
                      if (ss.length < i) {
                      } else {
                          z.strLiteral = ss[i-1];
                      }
                  }
              } else if (logicFuncObj.nodesArray.get(root).children.size() == 4) {
                  LogicFuncLiteral x0 = evaluate(logicFuncObj,
                                                (int)logicFuncObj.nodesArray.get(root).children.get(0), symbolMap);
                  if (x0.isString() == false) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }
                  LogicFuncLiteral x1 = evaluate(logicFuncObj,
                                                (int)logicFuncObj.nodesArray.get(root).children.get(1), symbolMap);
                  if (x1.isString() == false) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }
                  LogicFuncLiteral x2 = evaluate(logicFuncObj,
                                                (int)logicFuncObj.nodesArray.get(root).children.get(2), symbolMap);
                  if (x2.isInt() == false || x2.intValueNoCheck()<1) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }
                  LogicFuncLiteral x3 = evaluate(logicFuncObj,
                                                  (int)logicFuncObj.nodesArray.get(root).children.get(3), symbolMap);
                  // The four-argument form joins pieces start through end with the separator. end
                  // must not be below start and is clamped to the piece count. ('a.b.c.d', '.', 2,
                  // 3) gives "b.c", and ('a.b', '.', 2, 9) gives "b".
                  if (x3.isInt() == false || x3.intValueNoCheck()<x2.intValueNoCheck()) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }
                  z.literalType = LogicFuncLiteralType.StringLiteral;
                  // In this form an empty source or separator gives the empty string.
                  if (x0.stringValueNoCheck().isEmpty() || x1.stringValueNoCheck().isEmpty()) {
                      z.strLiteral = "";
                  } else {
                      z.strLiteral = "";
                      String s0 = x0.stringValueNoCheck();
                      String s1 = x1.stringValueNoCheck();
                      int i1 = x2.intValueNoCheck();
                      int i2 = x3.intValueNoCheck();
                      String[] ss = s0.split(Pattern.quote(s1));
                      if (ss.length < i1) {
                      } else {
                          int end = Math.min(ss.length, i2);
                          z.strLiteral = ss[i1-1];
                          for (int i=i1; i<end; i++) {
                              z.strLiteral += s1;
                              z.strLiteral += ss[i];
                          }
                      }
                  }
              } else {
                  throw new Exception("Bad expression: number of parameters incorrect");
              }
              break;
          }
          // Joins any number of string arguments in order. Zero arguments, as in concat(), give
          // NullLiteral, and so does any non-string argument; arguments after a non-string one are
          // not evaluated.
          case Concat: {
              int size = logicFuncObj.nodesArray.get(root).children.size();
              if (size < 1) {
                  z.literalType = LogicFuncLiteralType.NullLiteral;
                  return z;
              }

              ArrayList<LogicFuncLiteral> para = new ArrayList<LogicFuncLiteral>();
              for (int i=0; i<size; i++) {
                  LogicFuncLiteral tmpVal = evaluate(logicFuncObj,
                                  (int)logicFuncObj.nodesArray.get(root).children.get(i), symbolMap);
                  if (tmpVal.isString()==false) {
                      z.literalType = LogicFuncLiteralType.NullLiteral;
                      return z;
                  }
                  para.add(tmpVal);
              }

              z.literalType = LogicFuncLiteralType.StringLiteral;
              z.strLiteral = new String();
              for (int i=0; i<size; i++) {
                  z.strLiteral += para.get(i).strLiteral;
              }
              break;
          }
          // Any function without a case above throws here at evaluation time, naming the function.
          default:
              throw new Exception("Bad expression: function-" + logicFuncObj.nodesArray.get(root).op.name() + " not supportted in java");
        }
        break;
      }
    }

    // Every branch that leaves the switches through break returns the literal built in z.
    return z;
  }
}
