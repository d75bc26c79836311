/*
 * Represents one node of a classification tree. Interior nodes hold the split Attribute and a list
 * of Edges, each pairing a Rule with a child Node. Leaves hold the class attribute and the
 * predicted value in mClassValue. The private toString(level) walks the edges depth-first,
 * printing one indented line per edge and recursing into each child. readNominalValue renders a
 * NominalType's values for both split rules and leaf labels, and leaf text also draws on mInfo's
 * recordSize and distribution.
 */
package com.aliyun.odps.xlib.classification.randomforest;

import java.util.List;

/**
 * The type Node.
 */
public class Node {
    public static enum NodeType {
        ALL, ATTRIBUTE, NONE
    }

    /**
     * The M node id.
     */
    public int mNodeID;
    /**
     * The M tree id.
     */
    public int mTreeID;
    /**
     * The M attribute.
     */
    public Attribute mAttribute = null;
    /**
     * The M edges.
     */
    public List<Edge> mEdges = null;

    /**
     * The M is leaf.
     */
    public boolean mIsLeaf;
    /**
     * The M class attribute.
     */
    public Attribute mClassAttribute = null;
    /**
     * The M class value.
     */
    public Rule mClassValue = null;

    /**
     * The M parent node.
     */
    public Node mParentNode = null;

    /**
     * The M node type.
     */
    public NodeType mNodeType = null;

    /**
     * The Gnode.
     */
    public GraphicNode gnode = new GraphicNode();
    /**
     * The M info.
     */
    public Info mInfo = new Info();
    /**
     * The M show info.
     */
    public ShowInfo mShowInfo = new ShowInfo();


    /**
     * Renders the whole subtree starting at indentation level 0.
     */
    @Override
    public String toString() {
        toString(0);
        return toString(0);
    }

    /**
     * To string string.
     *
     * @param level the level
     * @return string
     */
    private String toString(int level) {
        // Leaves print ': ' plus the predicted value. For a nominal class, the mInfo.distribution
        // entry picked by Utils.maxIndex scales recordSize into the correct weight, and the
        // remainder is the wrong weight; recordSize 8 with entry 0.75 prints (6.0 / 2.0).
        StringBuilder text = new StringBuilder();
        if (mIsLeaf) {
            if (mClassAttribute == null) {
                text.append(":null");
            } else if (mClassAttribute.mIsNumeric) {
                text.append(": ");
                text.append(mClassValue.mNumericValue);
            } else {
                double totalWeight = mInfo.recordSize;
                double leafWeight = totalWeight * mInfo.distribution.get(Utils.maxIndex(mInfo.distribution));
                double wrongWeight = totalWeight - leafWeight;

                text.append(": ");
                text.append(readNominalValue(mClassValue.mNominalValue));
                text.append("(").append(leafWeight).append(" / ").append(wrongWeight).append(")");
            }
        } else {
            // Each edge starts a new line indented by one '|  ' per level. It shows the split
            // attribute by name, or by index when unnamed, then the distribution entry at the
            // edge's position if one exists (else empty parentheses), then the rule, then the
            // child's text one level deeper.
            for (int i = 0; mEdges != null && i < mEdges.size(); i++) {
                text.append("\n");
                for (int j = 0; j < level; j++) {
                    text.append("|  ");
                }
                if (mAttribute.mName == null) {
                    text.append(mAttribute.mIndex);
                } else {
                    text.append(mAttribute.mName);
                }

                text.append("(");
                if (mInfo.distribution == null || i >= mInfo.distribution.size()) {
                    // Do nothing
                } else {
                    text.append(mInfo.distribution.get(i)).append(" ");
                }
                text.append(")");

                if (mAttribute.mIsNumeric) {
                    text.append(mEdges.get(i).mRule.mSymbol);
                    text.append(mEdges.get(i).mRule.mNumericValue);
                } else {
                    text.append(mEdges.get(i).mRule.mSymbol);
                    NominalType nv = mEdges.get(i).mRule.mNominalValue;
                    text.append(Node.readNominalValue(nv));
                }
                text.append(mEdges.get(i).mChild.toString(level + 1));
            }
        }
        return text.toString();
    }

    /**
     * Read nominal value string.
     *
     * @param nominalValue the nominal value
     * @return string
     */
    public static String readNominalValue(NominalType nominalValue) {
        // Joins the mAttrIndex column of every record in order, comma-separated; a null value
        // gives an empty string.
        StringBuilder text = new StringBuilder();
        if (nominalValue == null) return text.toString();
        for (int j = 0; j < nominalValue.mRecords.size(); j++) {
            text.append(nominalValue.mRecords.get(j)[nominalValue.mAttrIndex]);

            if (j != nominalValue.mRecords.size() - 1) {
                text.append(",");
            }
        }
        return text.toString();
    }
}
