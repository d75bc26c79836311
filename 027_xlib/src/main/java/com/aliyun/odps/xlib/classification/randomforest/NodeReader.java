/*
 * Rebuilds one decision tree from a table whose rows are either node rows (column 0 true) or rule
 * rows (column 0 false). Read loads every row by running one reader thread per column group,
 * stitches the columns back into full rows and splits them into the two lists. It then walks the
 * node rows breadth-first from the root, taking each queued node's children as the next run of
 * node rows whose parent id matches it. A single cursor moves forward through the rule rows at the
 * same time, so both lists must be stored in the order NodeWriter emits them.
 */
package com.aliyun.odps.xlib.classification.randomforest;

import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * Read resets both cursors and reloads all rows on every call, so each call rebuilds the tree from
 * scratch.
 */
public class NodeReader {

  /**
   * Only the table name is checked before reading; a null partition is passed to the readers as
   * is.
   */
  private String mTableName;
  private String mPartitionName;

  /**
   * Full rows split by column 0, each list keeping stored order; Read depends on node rows being
   * breadth-first and rule rows being grouped by node in that same order.
   */
  private ArrayList<Object[]> mNodeRecords;
  private ArrayList<Object[]> mRuleRecords;

  /**
   * Forward-only cursors into the two lists; rows are consumed exactly once, in stored order.
   */
  private int mNodeIndex;
  private int mRuleIndex;
  /**
   * Tree id of the root; every rule row consumed, and the first node row read for each dequeued
   * node, must carry it or Read throws.
   */
  private long mTreeid;

  /**
   * Column indices fetched by each reader thread; the nine groups cover columns 0 through 22 once
   * each, and InitByCol uses the same array to put each thread's j-th value back at its column.
   */
  public int[][] selectColIndexThread = new int[][] { { 0, 1, 2, 3, 4, 5,
      7, 8, 9, 10, 11, 12, 14, 15 }, { 6 }, { 13 }, { 16, 17 }, { 18 }, {
      19 }, { 20 }, { 21 }, { 22 } };

  public NodeReader(String tableName) {
    this(tableName, null);
  }

  public NodeReader(String tableName, String partitionName) {
    mTableName = tableName;
    mPartitionName = partitionName;
    mNodeIndex = 0;
    mRuleIndex = 0;
  }

  /**
   * Accepts the table's column types when they match Utils.nodeTableType position by position from
   * the start: null or a longer array fails, a shorter one passes if every given type matches.
   */
  private boolean CheckType(Class[] types) {
    if (types == null || Utils.nodeTableType.length < types.length) {
      return false;
    }

    for (int i = 0; i < types.length; i++) {
      if (Utils.nodeTableType[i] != types[i]) {
        return false;
      }
    }
    return true;
  }

  /*
   * read col by col
   */
  private void InitByCol() throws Exception {
    // Only the table name is checked; an empty partition name is not rejected here.
    if (mTableName == null || mTableName.length() == 0) {
      throw new Exception("table name or partition name is empty");
    }

    OdpsTable ot = new OdpsTable(mTableName);
    if (!CheckType(ot.types)) {
      throw new Exception("table field type are not match!");
    }

    // One thread per column group; all are started before any join, so the groups are read
    // concurrently.
    int thread_num = selectColIndexThread.length;
    TreeReadThead trs[] = new TreeReadThead[thread_num];
    for (int i = 0; i < trs.length; i++) {
      trs[i] = new TreeReadThead(i, ot, mPartitionName,
          selectColIndexThread[i]);
      trs[i].start();
    }

    // Join every thread before looking at results so no returnRes is still being filled.
    for (TreeReadThead tr : trs) {
      tr.join();
    }

    // Every thread must report no error and the same non-zero row count; row stays -1 until the
    // first thread sets it. For example sizes 5, 5, 4 fail on the third thread, and a first size
    // of 0 fails as an empty table.
    int row = -1;
    for (TreeReadThead tr : trs) {
      if (tr.isException) {
        throw new Exception(tr.errorMsg);
      }

      if (row != -1 && row != tr.returnRes.size()) {
        throw new Exception("Read data error! and row not match");
      }
      row = tr.returnRes.size();
      if (row == 0) {
        throw new Exception("Table is empty!");
      }
    }
    mNodeRecords = new ArrayList<Object[]>();
    mRuleRecords = new ArrayList<Object[]>();

    // Rebuild row i column by column: the j-th value of thread t goes to column
    // selectColIndexThread[t][j], so thread 1's single value lands in column 6.
    for (int i = 0; i < row; i++) {

      Object[] o = new Object[Utils.nodeTableColName.length];
      for (TreeReadThead tr : trs) {

        for (int j = 0; j < selectColIndexThread[tr.id].length; j++) {
          o[selectColIndexThread[tr.id][j]] = tr.returnRes.get(i)[j];
        }

      }

      // Column 0 is the row kind: true goes to the node list, false to the rule list, keeping
      // relative order in each.
      if ((Boolean) o[0]) {
        mNodeRecords.add(o);
      } else {
        mRuleRecords.add(o);
      }
    }
  }

  private void Init() throws Exception {

    if (mTableName == null || mTableName.length() == 0) {
      throw new Exception("table name or partition name is empty");
    }

    OdpsTable ot = new OdpsTable(mTableName);
    OdpsTableInputStream otis = new OdpsTableInputStream(ot, mPartitionName);
    if (!CheckType(otis.getTypes())) {
      throw new Exception("table field type are not match!");
    }

    mNodeRecords = new ArrayList<Object[]>();
    mRuleRecords = new ArrayList<Object[]>();

    ArrayList rec = otis.getRecordTemplate();
    int count = 0;
    while (count < 10000 && otis.read(rec)) {
      count++;
      Object[] o = rec.toArray();
      if ((Boolean) o[0]) {
        mNodeRecords.add(o);
      } else {
        mRuleRecords.add(o);
      }
    }
    otis.close();
  }

  /**
   * Returns null when there are no node rows; throws when the first node row is not a root or when
   * tree ids disagree.
   */
  public Node Read() throws Exception {

    // Reload the rows and restart both cursors so every call reads from the top.
    InitByCol();
    mNodeIndex = 0;
    mRuleIndex = 0;

    if (mNodeRecords.isEmpty()) {
      return null;
    }

    // Column 7 is the parent id; the writer stores -1 for the root, so the first node row must be
    // the root.
    int parentid = ((Long) mNodeRecords.get(mNodeIndex)[7]).intValue();
    if (parentid != -1) {
      throw new Exception(
          "the first node is not root node that parentid is -1");
    }

    Node root = ReadNodeFromTable(null, mNodeIndex++);
    mTreeid = root.mTreeID;

    // A leaf root has no edges; its class value comes from the leading run of rule rows whose node
    // id equals the root's.
    if (root.mIsLeaf) {
      int begin = mRuleIndex;
      int end = -1;
      // Advance over consecutive rule rows of this node and stop at the first row of another node,
      // throwing if a row belongs to another tree.
      while (mRuleIndex < mRuleRecords.size()) {
        int treeID = ((Long) mRuleRecords.get(mRuleIndex)[1]).intValue();
        int nodeID = ((Long) mRuleRecords.get(mRuleIndex)[2]).intValue();
        if (treeID != mTreeid) {
          throw new Exception("the data are not the same tree id!");
        }

        if (nodeID == root.mNodeID) {
          mRuleIndex++;
        } else {
          break;
        }
      }

      end = mRuleIndex;
      root.mClassValue = ReadRuleFromTable(begin, end,
          root.mClassAttribute.mIsNumeric, true);

      return root;
    }

    // Breadth-first queue of non-leaf nodes awaiting children. Example: node rows with ids 0, 1,
    // 4, 2, 3 and parent ids -1, 0, 0, 1, 1, node 4 a leaf, give root 0 the children 1 and 4, then
    // after 1 is dequeued its children 2 and 3.
    List<Node> list = new ArrayList<Node>();
    list.add(root);

    while (list != null && !list.isEmpty()) {
      Node tmp = list.remove(0);
      // Every dequeued node gets an edge list, left empty when the following rows do not name it
      // as parent.
      tmp.mEdges = new ArrayList<Edge>();
      if (mNodeIndex < mNodeRecords.size()) {
        int treeid = ((Long) mNodeRecords.get(mNodeIndex)[1]).intValue();
        if (treeid != mTreeid) {
          throw new Exception("the tree id are not the same in mNodeRecord!");
        }

        // children of tmp follow it directly in the node records
        while (mNodeIndex < mNodeRecords.size()
            && ((Long) mNodeRecords.get(mNodeIndex)[7]).intValue() == tmp.mNodeID) {
          // Each child becomes an edge; leaf children are complete after ReadEdge, non-leaf ones
          // are queued so their children are read in the same breadth-first order.
          Edge tmpe = ReadEdge(tmp, mNodeIndex++);
          tmp.mEdges.add(tmpe);
          if (!tmpe.mChild.mIsLeaf) {
            list.add(tmpe.mChild);
          }
        }
      }

    }

    return root;
  }

  /**
   * Builds the edge to the node row at nodeIndex and consumes that child's run of rule rows. One
   * range serves both the edge rule (rows with column 8 false, typed by the parent's attribute)
   * and, for a leaf child, its class value (rows with column 8 true, typed by the child's class
   * attribute).
   */
  private Edge ReadEdge(Node parentNode, int nodeIndex) throws Exception {
    Edge edge = new Edge();
    edge.mChild = ReadNodeFromTable(parentNode, nodeIndex);

    int begin = mRuleIndex;
    int end = -1;

    while (mRuleIndex < mRuleRecords.size()) {
      int treeID = ((Long) mRuleRecords.get(mRuleIndex)[1]).intValue();
      int nodeID = ((Long) mRuleRecords.get(mRuleIndex)[2]).intValue();
      if (treeID != mTreeid) {
        throw new Exception("the data are not the same tree id!");
      }

      if (nodeID == edge.mChild.mNodeID) {
        mRuleIndex++;
      } else {
        break;
      }
    }
    end = mRuleIndex;

    edge.mRule = ReadRuleFromTable(begin, end,
        parentNode.mAttribute.mIsNumeric, false);

    if (edge.mChild.mIsLeaf) {
      edge.mChild.mClassValue = ReadRuleFromTable(begin, end,
          edge.mChild.mClassAttribute.mIsNumeric, true);
    }

    return edge;
  }

  /**
   * Maps one node row to a Node: column 1 tree id, 2 node id, 5 leaf flag, 6 optional info JSON, 3
   * attribute name, which must not be null, and 4 numeric flag. A leaf fills mClassAttribute and a
   * split fills mAttribute; the other stays unset.
   */
  private Node ReadNodeFromTable(Node parentNode, int index) throws Exception {
    Node node = new Node();

    node.mTreeID = ((Long) mNodeRecords.get(index)[1]).intValue();

    node.mNodeID = ((Long) mNodeRecords.get(index)[2]).intValue();
    node.mIsLeaf = (Boolean) mNodeRecords.get(index)[5];

    String infojson = (String) mNodeRecords.get(index)[6];
    // Info is parsed only from a non-empty string, and a parse giving null is replaced by an empty
    // Info.
    if (infojson != null && !infojson.isEmpty()) {
      node.mInfo = XLibConstant.GSON.fromJson(infojson, Info.class);
      if (node.mInfo == null) {
        node.mInfo = new Info();
      }
    }

    // Group names come from columns 16 and 17 only for the root, which has no parent; columns 18
    // to 22 are copied as strings for every node.
    if (mNodeRecords.get(index).length > 22) {// 在json段后面新增部分用于softgroup的信息
      if (parentNode == null) {
        String a = (String) mNodeRecords.get(index)[16];
        String b = (String) mNodeRecords.get(index)[17];
        if (a != null) {
          Info tmp = XLibConstant.GSON.fromJson(a, Info.class);
          if (tmp != null) {
            node.mInfo.attributeGroupNames = tmp.attributeGroupNames;
          }
        }
        if (b != null) {
          Info tmp = XLibConstant.GSON.fromJson(b, Info.class);
          if (tmp != null) {
            node.mInfo.classGroupNames = tmp.classGroupNames;
          }
        }
      }
      node.mInfo.classGroupDist = (String) mNodeRecords.get(index)[18];
      node.mInfo.classErrorRate = (String) mNodeRecords.get(index)[19];
      node.mInfo.validClassGroupDist = (String) mNodeRecords.get(index)[20];
      node.mInfo.validClassErrorRate = (String) mNodeRecords.get(index)[21];
      node.mInfo.infoGain = (String) mNodeRecords.get(index)[22];
    }

    if (node.mIsLeaf) {
      node.mClassAttribute = new Attribute();
      if (mNodeRecords.get(index)[3] == null) {
        throw new Exception(
            "ReadNodeFromTable: colname can not be missingvalue!");
      }
      node.mClassAttribute.mName = (String) mNodeRecords.get(index)[3];

      node.mClassAttribute.mIsNumeric = (Boolean) mNodeRecords.get(index)[4];

    } else {
      node.mAttribute = new Attribute();

      if (mNodeRecords.get(index)[3] == null) {
        throw new Exception(
            "ReadNodeFromTable: colname can not be missingvalue!");
      }

      node.mAttribute.mName = (String) mNodeRecords.get(index)[3];
      node.mAttribute.mIsNumeric = (Boolean) mNodeRecords.get(index)[4];

    }

    // The root receives null here.
    node.mParentNode = parentNode;
    return node;
  }

  /**
   * Turns rule rows from begin up to end (exclusive) into one Rule, using only rows whose column 8
   * equals isClass; column 9 holds the symbol code and column 10 the column holding the value.
   * Numeric rules and class values accept at most one such row; only an edge rule on a nominal
   * attribute may take several. With no matching row the rule keeps a null symbol.
   */
  private Rule ReadRuleFromTable(int begin, int end, boolean isNumeric,
                                 boolean isClass) throws Exception {

    Rule rule = new Rule();
    // numeric data only has one rule
    if (isClass) {
      if (isNumeric) {
        boolean isFirst = true;
        for (int i = begin; i < end; i++) {
          if ((Boolean) mRuleRecords.get(i)[8] == isClass) {
            if (isFirst) {
              // Symbol codes outside 1 to 6 map to null and are rejected.
              int s = ((Long) mRuleRecords.get(i)[9]).intValue();
              rule.mSymbol = Rule.Symbol.valueOf(s);
              if (rule.mSymbol == null) {
                throw new Exception("symbol is out of bound!");
              }

              int valueindex = ((Long) mRuleRecords.get(i)[10])
                  .intValue();
              // A numeric value is always read as a Double from column 11.
              if (valueindex != 11) {
                throw new Exception(
                    "ReadRule: numeric but valueindex is not doubleindex");
              }
              rule.mNumericValue = (Double) mRuleRecords.get(i)[valueindex];
              isFirst = false;
            } else {
              throw new Exception(
                  "ReadRule: numeric can only has one record!");
            }
          }
        }
      } else {
        rule.mNominalValue = new NominalType();
        rule.mNominalValue.mRecords = new ArrayList<Object[]>();
        int count = 0;
        for (int i = begin; i < end; i++) {
          if ((Boolean) mRuleRecords.get(i)[8] == isClass) {
            if (count == 0) {
              int s = ((Long) mRuleRecords.get(i)[9]).intValue();
              rule.mSymbol = Rule.Symbol.valueOf(s);
              if (rule.mSymbol == null) {
                throw new Exception("symbol is out of bound!");
              }

              int valueindex = ((Long) mRuleRecords.get(i)[10])
                  .intValue();
              // Nominal values may sit in any of columns 11 to 15; the whole row is kept and
              // mAttrIndex records which column to read, which is how NodeWriter takes the value
              // back out.
              if (valueindex < 11
                  || valueindex > 15) {
                throw new Exception(
                    "ReadRule: valueindex is outof bound");
              }

              rule.mNominalValue.mAttrIndex = valueindex;
              rule.mNominalValue.mRecords.add(mRuleRecords.get(i));
              count += 1;
            } else {
              throw new Exception(
                  "ReadRule: class rule has more than one class value!");
            }
          }
        }
      }
    } else {
      if (isNumeric) {
        boolean isFirst = true;
        for (int i = begin; i < end; i++) {
          if ((Boolean) mRuleRecords.get(i)[8] == isClass) {
            if (isFirst) {
              int s = ((Long) mRuleRecords.get(i)[9]).intValue();
              rule.mSymbol = Rule.Symbol.valueOf(s);
              if (rule.mSymbol == null) {
                throw new Exception("symbol is out of bound!");
              }

              int valueindex = ((Long) mRuleRecords.get(i)[10])
                  .intValue();
              if (valueindex != 11) {
                throw new Exception(
                    "ReadRule: numeric but valueindex is not doubleindex");
              }
              rule.mNumericValue = (Double) mRuleRecords.get(i)[valueindex];
              isFirst = false;
            } else {
              throw new Exception(
                  "ReadRule: numeric can only has one record!");
            }
          }
        }
      } else {
        // Example: two rows with symbol 1 and value column 12 are both kept; a later row with
        // symbol 4 or value column 13 throws.
        rule.mNominalValue = new NominalType();
        rule.mNominalValue.mRecords = new ArrayList<Object[]>();

        boolean isFirst = true;
        for (int i = begin; i < end; i++) {
          if ((Boolean) mRuleRecords.get(i)[8] == isClass) {
            if (isFirst) {
              int s = ((Long) mRuleRecords.get(i)[9]).intValue();
              rule.mSymbol = Rule.Symbol.valueOf(s);
              if (rule.mSymbol == null) {
                throw new Exception("symbol is out of bound!");
              }

              int valueindex = ((Long) mRuleRecords.get(i)[10])
                  .intValue();
              if (valueindex < 11
                  || valueindex > 15) {
                throw new Exception(
                    "ReadRule: valueindex is outof bound");
              }

              rule.mNominalValue.mAttrIndex = valueindex;
              rule.mNominalValue.mRecords.add(mRuleRecords.get(i));
              isFirst = false;

            } else {
              int s = ((Long) mRuleRecords.get(i)[9]).intValue();

              if (rule.mSymbol != Rule.Symbol.valueOf(s)) {
                throw new Exception(
                    "readrule: rule than has multivalue should has the same symbol!");
              }

              if (rule.mNominalValue.mAttrIndex != ((Long) mRuleRecords
                  .get(i)[10]).intValue()) {
                throw new Exception(
                    "ReadRule: Rule than has multivalue should has the same value type!!");
              }
              rule.mNominalValue.mRecords.add(mRuleRecords.get(i));
            }
          }
        }
      }
    }
    return rule;

  }
}
