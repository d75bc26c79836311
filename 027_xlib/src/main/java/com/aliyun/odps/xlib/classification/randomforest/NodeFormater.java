/*
 * Turns a trained tree into source text. toRules validates the NodeFormatHelper settings, picks
 * JAVA or SQL operator spellings, and collects every root-to-leaf path as a TreePath through a
 * depth-first walk that keeps the current conditions on a stack. Each path becomes one rule whose
 * condition ANDs its edge conditions and whose result is either the leaf's label or a probability
 * for goodValue. JAVA output is an if/else chain assigning to label or probability; SQL output is
 * a CASE expression of WHEN ... then lines. VFS output can thin the paths to topN per leaf vote.
 */
package com.aliyun.odps.xlib.classification.randomforest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Stack;

/**
 * Formats a decision tree as JAVA or SQL rules.
 */
public class NodeFormater {
    /**
     * Separator placed between keywords, operators and operands in every generated rule.
     */
    public static final String BLANK = " ";
    /**
     * Variable names assigned to in JAVA rules: probability in PROBABILITY mode, label in LABEL
     * mode.
     */
    private static final String PROP_COL = "probability";
    private static final String LABEL_COL = "label";

    /**
     * The type Node format help.
     */
    public static class NodeFormatHelper {
        /**
         * The enum syntax format.
         */
        public static enum SyntaxFormat {
            /**
             * The JAVA.
             */
            JAVA, /**
             * The SQL.
             */
            SQL
        }

        /**
         * The enum output format.
         */
        public static enum OutputFormat {
            /**
             * The Dfs.
             */
            DFS, /**
             * The Vfs.
             */
            VFS
        }

        /**
         * The enum label format.
         */
        public static enum LabelFormat {
            /**
             * The LABEL.
             */
            LABEL,
            /**
             * The PROBABILITY.
             */
            PROBABILITY
        }

        /**
         * The Syntax format.
         */
        public SyntaxFormat syntaxFormat = null;
        /**
         * The Label format.
         */
        public LabelFormat labelFormat = null;
        /**
         * The Output format.
         */
        public OutputFormat outputFormat = null;
        /**
         * The Good value.
         */
        public String goodValue = null;

        /**
         * The Top n.
         */
        public double topN = -1;
    }

    /**
     * Holds the conjunction, disjunction and equality operator text for one output syntax;
     * getEdge, getNominalValue and getRuleFromTreePath read it.
     */
    private static class SymbolFormat {
        /**
         * The And.
         */
        String and;
        /**
         * The Or.
         */
        String or;
        /**
         * The Equal.
         */
        String equal;

        /**
         * Instantiates a new Symbol format.
         *
         * @param and   the and
         * @param or    the or
         * @param equal the equal
         */
        SymbolFormat(String and, String or, String equal) {
            this.and = and;
            this.or = or;
            this.equal = equal;
        }
    }

    /**
     * To rules string.
     *
     * @param root the root
     * @param nfh  the nfh
     * @return the string
     * @throws Exception the exception
     */
    public static String toRules(Node root, NodeFormatHelper nfh) throws Exception {
        StringBuilder sb = new StringBuilder();

        // All three formats must be set before anything is built; a missing one raises an
        // Exception.
        if (nfh.syntaxFormat == null) throw new Exception("syntaxFormat should be set!");
        if (nfh.labelFormat == null) throw new Exception("labelFormat should be set!");
        if (nfh.outputFormat == null) throw new Exception("outputFormat should be set!");

        // PROBABILITY mode needs a non-empty goodValue and at most two class names at the root.
        // With exactly two, goodValue must equal one of them; a single class name is not checked.
        if (nfh.labelFormat == NodeFormatHelper.LabelFormat.PROBABILITY) {
            if (nfh.goodValue == null || nfh.goodValue.isEmpty()) {
                throw new Exception("LabelFormat is PROBABILITY. should input goodValue");
            }
            if (root.mInfo.classGroupNames.size() > 2) {
                throw new Exception("PROBABILITY only only support 2 binary-class");
            }
            if (root.mInfo.classGroupNames.size() == 2) {
                if (nfh.goodValue.compareTo(root.mInfo.classGroupNames.get(0)) != 0
                        && nfh.goodValue.compareTo(root.mInfo.classGroupNames.get(1)) != 0) {
                    throw new Exception("goodValue should be " + root.mInfo.classGroupNames.get(0)
                            + "or" + root.mInfo.classGroupNames.get(1));
                }
            }
        }

        SymbolFormat symbolFormat = null;

        if (nfh.syntaxFormat == NodeFormatHelper.SyntaxFormat.JAVA) {
            symbolFormat = new SymbolFormat("&&", "||", "==");
        } else if (nfh.syntaxFormat == NodeFormatHelper.SyntaxFormat.SQL) {
            symbolFormat = new SymbolFormat("and", "or", "=");
        }

        // A tree whose walk yields no leaf paths is rejected.
        List<TreePath> treePaths = getTreePaths(root, symbolFormat);
        if (treePaths.isEmpty()) throw new Exception("tree path is empty!");

        List<Integer> pathIndexList = new ArrayList<Integer>();

        // pathIndexList lists which TreePath positions are printed, in order. DFS keeps every path
        // in tree-walk order, while VFS first sorts by TreePath's natural ordering.
        if (nfh.outputFormat == NodeFormatHelper.OutputFormat.VFS) {
            Collections.sort(treePaths);

            // keep at most topN consecutive paths per leaf vote
            int b = 1;
            String old = treePaths.get(0).leafVote.toString();
            pathIndexList.add(0);
            // Trace with votes A, A, A, B and topN 2: index 0 is pre-added, 1 joins with b
            // becoming 2, 2 is dropped, and 3 starts a new run and resets b, so 0, 1 and 3 remain.
            // The first path of a run is added even when topN is below 1.
            if (nfh.topN != -1) {
                for (int i = 1; i < treePaths.size(); i++) {

                    if (0 == old.compareTo(treePaths.get(i).leafVote.toString())) {
                        if (b < nfh.topN) {
                            pathIndexList.add(i);
                            b++;
                        }
                    } else {
                        pathIndexList.add(i);
                        b = 1;
                        old = treePaths.get(i).leafVote.toString();
                    }
                }
            } else {
                // topN of -1 keeps every sorted path.
                for (int i = 1; i < treePaths.size(); i++) {
                    pathIndexList.add(i);
                }
            }
        } else {
            for (int i = 0; i < treePaths.size(); i++) {
                pathIndexList.add(i);
            }
        }
        // JAVA rules after the first are prefixed with else, forming one if/else-if chain with
        // each statement ended by a semicolon.
        if (nfh.syntaxFormat == NodeFormatHelper.SyntaxFormat.JAVA) {
            for (int i = 0; i < pathIndexList.size(); i++) {
                if (i != 0) {
                    sb.append("else").append(BLANK);
                }
                sb.append(getRuleFromTreePath(nfh, symbolFormat, treePaths.get(pathIndexList.get(i))))
                        .append(";\n");
            }
        } else if (nfh.syntaxFormat == NodeFormatHelper.SyntaxFormat.SQL) {
            // SQL wraps one WHEN line per path in a single CASE ... END block.
            sb.append("CASE").append("\n");
            for (int tmpIndex : pathIndexList) {
                sb.append(getRuleFromTreePath(nfh, symbolFormat, treePaths.get(tmpIndex))).append(
                        "\n");
            }
            sb.append("END").append("\n");
        }

        return sb.toString();
    }

    /**
     * Builds one rule from the opening keyword, the edge conditions joined by the syntax's and,
     * and then the assigned result. A path with no edges, as when the root itself is a leaf,
     * yields an empty string.
     */
    private static String getRuleFromTreePath(NodeFormatHelper nfh, SymbolFormat symbolFormat,
                                              TreePath tp) {
        StringBuilder sb = new StringBuilder();
        if (tp.edges != null && tp.edges.length > 0) {

            if (nfh.syntaxFormat == NodeFormatHelper.SyntaxFormat.JAVA) {
                sb.append("if").append(BLANK).append("(");
            } else if (nfh.syntaxFormat == NodeFormatHelper.SyntaxFormat.SQL) {
                sb.append("WHEN").append(BLANK);
            }

            for (int i = 0; i < tp.edges.length; i++) {
                if (i != 0) sb.append(BLANK).append(symbolFormat.and).append(BLANK);
                sb.append(tp.edges[i]);
            }

            if (nfh.labelFormat == NodeFormatHelper.LabelFormat.LABEL) {
                if (nfh.syntaxFormat == NodeFormatHelper.SyntaxFormat.JAVA) {
                    sb.append(")").append(BLANK);
                    sb.append(LABEL_COL).append(BLANK).append("=").append(BLANK);
                } else if (nfh.syntaxFormat == NodeFormatHelper.SyntaxFormat.SQL) {
                    sb.append(BLANK).append("then").append(BLANK);
                }

                // Numeric and boolean leaf votes print bare and Date and String votes are
                // double-quoted; a vote of any other class adds nothing after the assignment.
                if (tp.leafVote.getClass() == Double.class || tp.leafVote.getClass() == Long.class
                        || tp.leafVote.getClass() == Boolean.class) {
                    sb.append(tp.leafVote);
                } else if (tp.leafVote.getClass() == Date.class
                        || tp.leafVote.getClass() == String.class) {
                    sb.append("\"").append(tp.leafVote).append("\"");
                }
            } else if (nfh.labelFormat == NodeFormatHelper.LabelFormat.PROBABILITY) {
                if (nfh.syntaxFormat == NodeFormatHelper.SyntaxFormat.JAVA) {
                    sb.append(")").append(BLANK);
                    sb.append(PROP_COL).append(BLANK).append("=").append(BLANK);
                } else if (nfh.syntaxFormat == NodeFormatHelper.SyntaxFormat.SQL) {
                    sb.append(BLANK).append("then").append(BLANK);
                }

                // The leaf's vote share is reported as the goodValue probability when the leaf
                // votes goodValue, and as its complement otherwise; a leaf voting bad with share
                // 0.75 and goodValue good prints 0.25.
                if (nfh.goodValue.compareTo(tp.leafVote.toString()) == 0) {
                    sb.append(tp.leafVoteProp);
                } else {
                    sb.append(1 - tp.leafVoteProp);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Starts the depth-first walk with an empty condition stack and collects leaves in the order
     * their edges are visited.
     */
    private static List<TreePath> getTreePaths(Node node, SymbolFormat symbolFormat) throws Exception {
        Stack<String> stack = new Stack<String>();
        List<TreePath> treePaths = new ArrayList<TreePath>();
        getTreePath(node, symbolFormat, stack, treePaths);
        return treePaths;
    }

    /**
     * stack holds the conditions of the edges from the root down to node. Each leaf snapshots it
     * into a TreePath together with its vote, record size and vote share.
     */
    private static void getTreePath(Node node, SymbolFormat symbolFormat, Stack<String> stack,
                                    List<TreePath> treePaths) throws Exception {
        if (node.mIsLeaf) {
            if (node.mClassAttribute == null) throw new Exception("Model is error!");

            TreePath tr = new TreePath();
            tr.leafVote = getLeafVote(node);
            tr.leafRecordSize = getLeafRecordSize(node);
            tr.leafVoteProp = getLeafVoteProp(node);
            tr.edges = new String[stack.size()];
            stack.toArray(tr.edges);
            treePaths.add(tr);
        } else {
            // Push before descending and pop after, so each sibling subtree sees only its own
            // ancestors' conditions; an unnamed split attribute aborts because rules need column
            // names.
            for (int i = 0; node.mEdges != null && i < node.mEdges.size(); i++) {
                if (node.mAttribute.mName == null) throw new Exception("model is destoryed");
                stack.push(getEdge(node.mAttribute, node.mEdges.get(i), symbolFormat));
                getTreePath(node.mEdges.get(i).mChild, symbolFormat, stack, treePaths);
                stack.pop();
            }
        }
    }

    /**
     * Numeric classes vote their numeric value; nominal ones vote the mAttrIndex column of the
     * first record in the NominalType.
     */
    private static Object getLeafVote(Node leaf) throws Exception {
        if (leaf.mIsLeaf) {
            if (leaf.mClassAttribute.mIsNumeric) {
                return leaf.mClassValue.mNumericValue;
            } else {
                return leaf.mClassValue.mNominalValue.mRecords
                        .get(0)[leaf.mClassValue.mNominalValue.mAttrIndex];
            }
        } else {
            throw new Exception("Node is not leaf node");
        }
    }

    /**
     * Returns the distribution entry at the position Utils.maxIndex picks, which is the same entry
     * Node.toString uses for a leaf's correct weight.
     */
    private static double getLeafVoteProp(Node leaf) throws Exception {
        double maxProp = 0;

        if (leaf.mIsLeaf) {
            maxProp = leaf.mInfo.distribution.get(Utils.maxIndex(leaf.mInfo.distribution));
            return maxProp;
        } else {
            throw new Exception("Node is not leaf node");
        }

    }

    /**
     * Copied into TreePath.leafRecordSize; non-leaf input throws.
     */
    private static double getLeafRecordSize(Node leaf) throws Exception {
        double recordSize = 0;

        if (leaf.mIsLeaf) {
            recordSize = leaf.mInfo.recordSize;
            return recordSize;
        } else {
            throw new Exception("Node is not leaf node");
        }
    }

    /**
     * Wraps one edge's condition in parentheses so that OR-joined nominal alternatives stay
     * grouped when ANDed with other edges. Numeric edges print name, rule symbol and threshold
     * with no spaces between them.
     */
    private static String getEdge(Attribute attribute, Edge edge, SymbolFormat symbolFormat)
            throws Exception {
        StringBuilder sb = new StringBuilder();
        if (attribute.mName == null) throw new Exception("model is destoryed");

        sb.append("(");
        if (attribute.mIsNumeric) {
            sb.append(attribute.mName);
            sb.append(edge.mRule.mSymbol);
            sb.append(edge.mRule.mNumericValue);
        } else {
            sb.append(getNominalValue(attribute, edge, symbolFormat));
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Only EQUAL and UNEQUAL rules are accepted. EQUAL lists each value as name, equality
     * operator, value, joined by or; UNEQUAL uses the rule symbol's text and joins by and. For
     * values a and b in SQL, EQUAL gives x = "a" or x = "b".
     */
    private static String getNominalValue(Attribute attribute, Edge edge,
                                          SymbolFormat symbolFormat) throws Exception {
        StringBuilder text = new StringBuilder();

        if (edge.mRule.mNominalValue == null) throw new Exception("model is destoryed");

        if (edge.mRule.mSymbol != Rule.Symbol.EQUAL && edge.mRule.mSymbol != Rule.Symbol.UNEQUAL) {
            throw new Exception("model is destoryed!");
        }

        for (int j = 0; j < edge.mRule.mNominalValue.mRecords.size(); j++) {
            if (j != 0) {
                if (edge.mRule.mSymbol == Rule.Symbol.EQUAL) {
                    text.append(BLANK).append(symbolFormat.or).append(BLANK);
                } else {
                    text.append(BLANK).append(symbolFormat.and).append(BLANK);
                }
            }

            text.append(attribute.mName);
            if (edge.mRule.mSymbol == Rule.Symbol.EQUAL) {
                text.append(BLANK).append(symbolFormat.equal).append(BLANK);
            } else {
                text.append(edge.mRule.mSymbol);
            }
            // The value is read from the mAttrIndex column of the j-th record, quoted only for
            // Date and String, and skipped for other classes.
            Object o = edge.mRule.mNominalValue.mRecords
                    .get(j)[edge.mRule.mNominalValue.mAttrIndex];
            if (o.getClass() == Double.class || o.getClass() == Long.class
                    || o.getClass() == Boolean.class) {
                text.append(o);
            } else if (o.getClass() == Date.class || o.getClass() == String.class) {
                text.append("\"").append(o).append("\"");
            }

        }
        return text.toString();
    }

}
