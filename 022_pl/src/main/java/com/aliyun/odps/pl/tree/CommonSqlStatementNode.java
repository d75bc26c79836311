package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.wrapper.ClientFactory;
import com.aliyun.odps.pl.wrapper.ClientInterface;
import com.aliyun.odps.pl.wrapper.ClientOption;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An embedded SQL statement: its pieces (SQL text atoms and variable references) in source order,
 * and the client that runs it.
 */
public abstract class CommonSqlStatementNode extends DEPLNode {
  /**
   * The logger name is fixed, so every subclass logs under the same name.
   */
  protected static Log LOG = LogFactory.getLog("SqlStatementNode");

  protected List<DEPLNode> querySlices = new ArrayList<DEPLNode>();
  protected ClientInterface client;

  public CommonSqlStatementNode(ClientOption option) {
    // The client is chosen once, when the node is built, and is not chosen again on each run.
    client = ClientFactory.get(option);
  }

  /**
   * The order of these calls is the order of the pieces in the statement.
   */
  public void addNode(DEPLNode node) {
    querySlices.add(node);
  }
}
