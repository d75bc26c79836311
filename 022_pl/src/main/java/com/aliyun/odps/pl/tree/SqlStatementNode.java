/*
 * Runs a SQL statement built from the inherited querySlices, whose evaluated texts form the SQL. A
 * plain statement is rebuilt from the slices and sent to the client on every call. When the first
 * slice is SELECT and some slice is INTO, process splits the slices into a select list, target
 * variables and a FROM clause. It stages the single result row through a temporary table that it
 * creates, fills and reads, copies each column into its variable in the Container, and finally
 * drops the table. toString renders the form that was last processed.
 */
package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.common.Container;
import com.aliyun.odps.pl.common.DEPLException;
import com.aliyun.odps.pl.common.DEPLValue;
import com.aliyun.odps.pl.common.StatementResult;
import com.aliyun.odps.pl.common.Utils;
import com.aliyun.odps.pl.common.WrapperException;
import com.aliyun.odps.pl.wrapper.ClientOption;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class SqlStatementNode extends CommonSqlStatementNode {
  private Container cont;
  private ClientOption option;

  private String query;
  /**
   * Set by process when the slices form a SELECT INTO; toString uses it to choose its rendering.
   */
  private boolean isSelectInto;

  /**
   * Hold the slices between SELECT and INTO, the target variable names, and the slices from FROM
   * to the end. All three are cleared and refilled on each SELECT INTO run.
   */
  List<DEPLNode> selectList;
  List<String> idList;
  List<DEPLNode> fromClause;

  /**
   * Positions of the INTO and FROM keywords among the slices, found by process.
   */
  int kwIntoIdx;
  int kwFromIdx;

  public SqlStatementNode(ClientOption option, Container cont) {
    super(option);

    this.query = "";
    this.isSelectInto = false;
    this.selectList = new ArrayList<DEPLNode>();
    this.idList = new ArrayList<String>();
    this.fromClause = new ArrayList<DEPLNode>();
    this.kwIntoIdx = 0;
    this.kwFromIdx = 0;

    this.cont = cont;
    this.option = option;
  }

  @Override
  public StatementResult process() throws DEPLException {
    // Keywords are matched case-insensitively on each slice's evaluated text. For example, "Select
    // a into v from t" qualifies because slice 0 is select and slice 2 is into.
    for (int i = 0; i < querySlices.size(); ++ i) {
      if (querySlices.get(0).evaluate().toString().toLowerCase().equals("select")
              && querySlices.get(i).evaluate().toString().toLowerCase().equals("into")) {
        this.isSelectInto = true;
        break;
      }
    }

    if (isSelectInto) {
      this.selectList.clear();
      this.idList.clear();
      this.fromClause.clear();

      // The scan stops at the first FROM. If INTO appears more than once before it, the last
      // occurrence wins.
      for (int i = 0; i < querySlices.size(); ++i) {
        if (querySlices.get(i).evaluate().toString().toLowerCase().equals("into")) {
          this.kwIntoIdx = i;
        }

        if (querySlices.get(i).evaluate().toString().toLowerCase().equals("from")) {
          this.kwFromIdx = i;
          break;
        }
      }

      // Slice 0 is the SELECT keyword itself, so the select list starts at index 1.
      for (int i = 1; i < kwIntoIdx; ++ i) {
        selectList.add(querySlices.get(i));
        this.query += querySlices.get(i);
      }

      // Only variable reference nodes become targets, and any other slice in this range is
      // ignored. Their toString gives the upper-cased name that is later used to resolve and
      // assign them.
      for (int i = kwIntoIdx + 1; i < kwFromIdx; ++ i) {
        if (querySlices.get(i).getName().equals("VariableRefNode")) {
          this.idList.add(querySlices.get(i).toString());
        }
      }

      // The FROM keyword stays in fromClause, so these slices can be appended directly after the
      // select list.
      for (int i = kwFromIdx; i < this.querySlices.size(); ++ i) {
        fromClause.add(querySlices.get(i));
      }

      LOG.info("selectList:" + selectList + ", idList: " + idList + ", fromClause: " + fromClause);

      // the id list must not be empty
      assert(this.idList.size() > 0);
      // Checked explicitly because Java assertions may be disabled at run time.
      if (this.idList.size() == 0) {
        throw new DEPLException("ODPS-0220085: DEPLException from SELECT INTO statement" +
                                " - id list of statement `" + this.toString() + "` is empty");
      }

      // Each column takes the current type of its target variable. For example, two targets typed
      // bigint and string give "c0 bigint, c1 string".
      String columnList = "c0 " + cont.resolve(this.idList.get(0)).getType();
      for (int i = 1; i < idList.size(); ++ i) {
        columnList += ", c" + i + " " + cont.resolve(this.idList.get(i)).getType();
      }

      // A random UUID gives each run its own table. Its hyphens become underscores, so the name
      // holds only letters, digits and underscores.
      String uuid = UUID.randomUUID().toString();
      String tableName = "tmp_table_for_depl_" + uuid;
      tableName = tableName.replace("-", "_");

      String query = "create table " + tableName + "(" + columnList + ")";
      try {
        List<String[]> rows;
        // create table
        try {
          client.executeQuery(query, true);
          // The insert reuses the evaluated select list and FROM clause, so variable references
          // arrive as the literals their evaluate produces.
          query = "insert overwrite table " + tableName + " select ";
          for (DEPLNode slice : selectList) {
            query += slice.evaluate().toString() + " ";
          }

          for (DEPLNode slice : fromClause) {
            query += slice.evaluate().toString() + " ";
          }
          // execute insert into table
          client.executeQuery(query, true);

          // read data now
          rows = client.readTable(tableName);
        } catch (WrapperException e) {
          LOG.error("WrapperException caught in SelectIntoNode", e);
          throw new DEPLException(e.getMessage() + "\nODPS-0220085: DEPLException from" +
               " SELECT INTO statement - statement `" + this.toString() + "` failed");
        }

        // if table is empty, throw exception too
        if (rows.size() != 1) {
          // Both zero rows and more than one row fail here, because each variable needs exactly
          // one value.
          throw new DEPLException("ODPS-0220015: Data overflow - statement `" + toString() +
                  "` should return single line, but currently line count is " + rows.size());
        }
        String[] columns = rows.get(0);
        assert(this.idList.size() == columns.length);

        LOG.debug("null indicator is " + option.nullIndicator);

        String columnType = "";
        // Columns are matched to targets by position: column i goes to idList entry i and is
        // converted to that variable's current type.
        for (int i = 0; i < idList.size(); ++ i) {
          columnType = cont.resolve(this.idList.get(i)).getType();

          LOG.debug("columns[" + i + "] is " + columns[i]);
          // Read-only names, such as the counter of a running FOR loop, cannot be targets.
          if (cont.isReadOnly(idList.get(i))) {
            throw new DEPLException("ODPS-0220125: Illegal assignment - variable '" 
                    + idList.get(i).toUpperCase() + "' cannot be used as an assignment target");
          }
          // A cell equal to the client's null indicator becomes a null of the target type instead
          // of being parsed.
          if (columns[i].equals(option.nullIndicator)) {
            cont.assign(idList.get(i), Utils.castTo(columnType, new DEPLValue("void", null)));
          } else {
            cont.assign(idList.get(i), Utils.str2DEPLValue(columnType, columns[i]));
          }
        }
      } finally {
        // Runs after success and after every failure above, including a failed create, which is
        // why the drop uses if exists.
        query = "drop table if exists " + tableName;
        client.executeQuery(query, true);
      }

    } else {
      // rebuild the statement text on every run
      this.query = "";
      // Slices are joined by single spaces, so the text ends with a trailing space.
      for (DEPLNode slice : querySlices) {
        this.query += slice.evaluate().toString() + " ";
      }
      LOG.info("sql statement: " + this.query);

      try {
        client.executeQuery(this.query);
      } catch (WrapperException e) {
        LOG.error("WrapperException caught in SqlStatementNode", e);
        throw new DEPLException(e.getMessage() + "\nODPS-0220115: DEPLException from" +
              " SQL statement - statement `" + this.toString() + "` failed");
      }
    }
    return StatementResult.NORMAL;
  }

  @Override
  public String toString() {
    // For a plain statement this is the text built by the last process call, which is empty before
    // the first run.
    if (!this.isSelectInto) {
      return query;
    }

    try {
      String res = "select ";
      for (DEPLNode slice : selectList) {
        res += slice.evaluate().toString() + " ";
      }

      res += "into " + StringUtils.join(idList, ", ") + " ";

      for (DEPLNode slice : fromClause) {
        res += slice.evaluate().toString() + " ";
      }

      res = res.trim() + ";";
      return res;
    } catch (DEPLException e) {
      // toString cannot throw the checked DEPLException raised while evaluating slices, so the
      // exception is wrapped in an unchecked one.
      throw new RuntimeException("ODPS-0220009: Internal error - SelectIntoNode toString has error.", e);
    }
  }
}
