/*
 * Flattens one decision tree into rows of the shared node table layout and writes them to a table.
 * Node ids are first renumbered in depth-first preorder under a single tree id, then rows are
 * emitted breadth-first with each node row followed directly by its rule rows, the order
 * NodeReader expects. The template path can overwrite the target through a temporary table and
 * then stores the raw table name in the target's metadata. CheckTemplate separately validates
 * template trees, which may contain no leaf nodes.
 */
package com.aliyun.odps.xlib.classification.randomforest;

import com.aliyun.odps.xlib.common.io.OdpsTableWriter;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.ArrayList;

/**
 * mRecords and the numbering counters are shared by all calls on one instance and reset by each
 * write.
 */
public class NodeWriter {

  private ArrayList<Object[]> mRecords;
  private String mTableName;

  /**
   * 打印
   */
  public static void printRecords(ArrayList<Object[]> records) {
    if (records == null) {
      return;
    }

    for (int i = 0; i < records.size(); i++) {

      Object[] o = records.get(i);
      if (o == null) {
        return;
      }
      System.out.print(i + "\t");
      for (int j = 0; j < o.length; j++) {
        System.out.print(o[j] + "   ");
      }
      System.out.println();
    }

  }

  /**
   * @param tableName
   *            写入的表名
   */
  public NodeWriter(String tableName) {
    mTableName = tableName;
  }

  /**
   * 将Node树写入到表中
   * 
   * @param root
   *            Node树的根节点
   * @throws Exception
   */
  public void Write(Node root) throws Exception {

    if (root == null) {
      throw new Exception("root is null!");
    }
    encodeNodeIDWithDFS(root);

    mRecords = new ArrayList<Object[]>();
    WriteToRecord(root);
    MTable mt = new MTable(Utils.nodeTableColName, Utils.nodeTableType,
        mRecords);
    boolean res = OdpsTableWriter.write(mTableName, mt);
    if (!res) {
      throw new Exception("write table error!");
    }

  }

  public void OverwriteTemplate(Node root, String rawTableName)
      throws Exception {
    WriteTemplate(root, rawTableName, true);
  }

  public void WriteTemplate(Node root, String rawTableName) throws Exception {
    WriteTemplate(root, rawTableName, false);
  }

  /**
   * 写入带有类和列的值的树结构
   * 
   * @param root
   * @throws Exception
   */
  private void WriteTemplate(Node root, String rawTableName, boolean isOverwrite)
      throws Exception {

    if (root == null) {
      throw new Exception("root is null!");
    }

    encodeNodeIDWithDFS(root);
    mRecords = new ArrayList<Object[]>();
    WriteToRecord(root);

    MTable mt = new MTable(Utils.nodeTableColName, Utils.nodeTableType,
        mRecords);
    boolean res = false;
    // The temporary table is written first and the target is dropped and replaced only after that
    // write succeeds, so a failed write leaves the target untouched.
    if (isOverwrite) {
      String tempTableName = XLibSession.getTempTableName();
      res = OdpsTableWriter.write(tempTableName, mt);
      if (res) {
        OdpsTable.drop(mTableName);
        OdpsTable.rename(tempTableName, mTableName);
      }
    } else {
      res = OdpsTableWriter.write(mTableName, mt);
    }
    if (!res) {
      throw new Exception("write table error!");
    }

    // The metadata JSON records the raw table name under rawTableName; it is printed and then
    // stored on the target table.
    XLibMetaNode xmeta = new XLibMetaNode();
    xmeta.model = new XLibMetaModelNode();
    xmeta.model.para.put("rawTableName", rawTableName);
    String json = XLibConstant.GSON.toJson(xmeta);
    System.out.println(json);
    XLibMeta.setXlibMeta(mTableName, json);
  }

  /**
   * 检查模板树是否合法
   * 
   * @param node
   *            模板树根节点
   * @throws Exception
   */
  public static void CheckTemplate(Node node) throws Exception {
    // Accepts a null node. A node without a parent must name its split attribute; checkNode then
    // rejects any leaf anywhere below, any non-root node without a parent link, and any node with
    // edges but no attribute name.
    if (node == null) {
      return;
    }
    if (node.mParentNode == null) {
      if (node.mAttribute == null || node.mAttribute.mName == null
          || node.mAttribute.mName.length() <= 0) {
        throw new Exception("node is empty!");
      }
      checkNode(node, true);
    } else {
      checkNode(node, false);
    }
  }

  private static void checkNode(Node node, boolean isParent) throws Exception {
    if (node.mIsLeaf == true) {
      throw new Exception("the template has no leaf node");
    }

    if (isParent == false && node.mParentNode == null) {
      throw new Exception("the parent node should not be null");
    }

    if (node.mEdges != null && node.mEdges.size() > 0) {
      if (node.mAttribute == null || node.mAttribute.mName == null
          || node.mAttribute.mName.length() <= 0) {
        throw new Exception(
            "if the node has edges, the attribute of the node should be empty!");
      }
    }

    for (int i = 0; node.mEdges != null && i < node.mEdges.size(); i++) {
      Edge e = node.mEdges.get(i);
      checkNode(e.mChild, false);
    }
  }

  private void encodeNodeIDWithDFS(Node root) {
    // Preorder numbering: the root gets 0 and each subtree is finished before the next sibling; a
    // negative root tree id becomes 0 and is copied to every node. Example: root with children A
    // (children C, D) and B gives root 0, A 1, C 2, D 3, B 4.
    nodeIndex = 0;
    treeIndex = root.mTreeID;
    if (treeIndex < 0) {
      treeIndex = 0;
    }
    encodeNodeIDDFS(root);
  }

  /**
   * Counters used by encodeNodeIDDFS; reset at the start of each numbering.
   */
  public int nodeIndex = 0;
  public int treeIndex = 0;

  private void encodeNodeIDDFS(Node root) {
    if (root != null) {
      root.mNodeID = nodeIndex++;
      root.mTreeID = treeIndex;
    }
    for (int i = 0; root.mEdges != null && i < root.mEdges.size(); i++) {
      Edge e = root.mEdges.get(i);
      if (e != null) {
        encodeNodeIDDFS(e.mChild);
      }
    }
  }

  /**
   * 将Node树写入traindata中
   * 
   * @param root
   *            Node树的根节点
   * @throws Exception
   */
  public void WriteToRecord(Node root) throws Exception {

    // 写入根节点
    WriteNodeToTable(root);

    if (root.mIsLeaf) {
      // 写入属性的集合
      WriteRuleToTable(root.mClassValue, root.mTreeID, root.mNodeID,
          root.mClassAttribute.mIsNumeric, true);
    } else {

      // 若有边的时候
      // wirte children node
      ArrayList<Edge> list = new ArrayList<Edge>();
      for (int i = 0; root.mEdges != null && i < root.mEdges.size(); i++) {
        list.add(root.mEdges.get(i));
      }

      while (!list.isEmpty()) {
        Edge tmp = list.remove(0);
        WriteEdge(tmp);

        if (tmp.mChild.mIsLeaf == false) {
          for (int i = 0; tmp.mChild.mEdges != null
              && i < tmp.mChild.mEdges.size(); i++) {
            list.add(tmp.mChild.mEdges.get(i));
          }
        }

      }
    }
  }

  /**
   * 将Edge写入表中
   * 
   * @param edge
   *            边对象
   * @throws Exception
   */
  private void WriteEdge(Edge edge) throws Exception {

    // Writes the child's node row, its edge rule typed by the parent's attribute, and for a leaf
    // child its class value, so all rule rows of a node follow its node row.
    if (edge == null) {
      throw new Exception("edge is null!");
    }

    WriteNodeToTable(edge.mChild);

    WriteRuleToTable(edge.mRule, edge.mChild.mTreeID, edge.mChild.mNodeID,
        edge.mChild.mParentNode.mAttribute.mIsNumeric, false);

    if (edge.mChild.mIsLeaf) {
      // 写入属性的集合(可能是1个,或者是多个);每个属性的值也可是多个
      WriteRuleToTable(edge.mChild.mClassValue, edge.mChild.mTreeID,
          edge.mChild.mNodeID,
          edge.mChild.mClassAttribute.mIsNumeric, true);
    }
  }

  private Object[] ResetRecord() {
    // Every column starts null; columns a row kind never sets, such as 6 and 16 to 22, stay null.
    Object[] o = new Object[Utils.nodeTableColName.length];
    for (int i = 0; i < o.length; i++) {
      o[i] = null;
    }
    return o;
  }

  /**
   * 将Node写入到表中
   * 
   * @param node
   *            节点对象
   */
  private void WriteNodeToTable(Node node) {

    Object[] o = ResetRecord();
    o[0] = true;
    o[1] = node.mTreeID;
    o[2] = node.mNodeID;
    o[5] = node.mIsLeaf;
    if (node.mIsLeaf) {
      o[3] = node.mClassAttribute.mName;
      o[4] = node.mClassAttribute.mIsNumeric;
    } else {
      o[3] = node.mAttribute.mName;
      o[4] = node.mAttribute.mIsNumeric;
    }

    // parent id
    if (node.mParentNode != null) {
      o[7] = node.mParentNode.mNodeID;
    } else {
      // -1 marks the root; NodeReader requires the first node row to carry it.
      o[7] = -1;
    }

    mRecords.add(o);
  }

  /**
   * 将Rule写入到表中
   * 
   * @param rule
   *            Rule条件集对象
   * @param treeId
   *            树号
   * @param nodeId
   *            结点号
   * @param isNumeric
   *            属性是否为数值型
   * @param isClass
   *            是否为类的值
   * @throws Exception
   */
  private void WriteRuleToTable(Rule rule, int treeId, int nodeId,
                                boolean isNumeric, boolean isClass) throws Exception {

    // A numeric rule yields one row with 11 in column 10 and the value in column 11. A nominal
    // rule yields one row per stored record: the value is taken from that record at mAttrIndex,
    // Utils.valueIndex picks the target column, and that column number goes into column 10. A null
    // or empty record list writes nothing.
    if (isNumeric) {
      Object[] o = ResetRecord();
      o[0] = false;
      o[1] = treeId;
      o[2] = nodeId;
      o[8] = isClass;
      o[9] = rule.mSymbol.value();
      o[10] = 11;
      o[11] = rule.mNumericValue;

      mRecords.add(o);
    } else {
      ArrayList<Object[]> as = rule.mNominalValue.mRecords;

      if (as == null || as.size() <= 0) {
        return;
      }

      for (int i = 0; i < as.size(); i++) {
        Object[] o = ResetRecord();
        o[0] = false;
        o[1] = treeId;
        o[2] = nodeId;
        o[8] = isClass;
        o[9] = rule.mSymbol.value();

        Object ot = as.get(i)[rule.mNominalValue.mAttrIndex];
        int index = Utils.valueIndex(ot);
        // A negative index means the value's type has no column; the message names its class.
        if (index < 0) {
          throw new Exception(ot.getClass().toString()
              + "type not exists!");
        }

        o[10] = index;
        o[index] = ot;

        mRecords.add(o);
      }
    }
  }

}
