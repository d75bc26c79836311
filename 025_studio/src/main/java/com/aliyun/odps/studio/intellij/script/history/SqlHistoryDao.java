/*
 * Stores and reads the run history of SQL jobs in the SQL_HISTORY table reached through
 * DerbyDBUtil, through one shared instance. Building that instance creates the table and its
 * instance_id index when they are missing, and adds the endpoint column to tables that lack it.
 * Each public method opens its own connection, logs any Throwable instead of throwing it, and
 * closes its resources in finally. insertOrUpdate keys a row by instance id, endpoint and project
 * name. getSqlHistories reads one page chosen by a SqlHistoryFilter and writes the page's row
 * count back into that filter.
 */
package com.aliyun.odps.studio.intellij.script.history;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.DerbyDBUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.job.submit.StudioJobNode;
import com.aliyun.odps.studio.project.odps.ServiceProject;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SqlHistoryDao {
    /**
     * Created eagerly when the class loads, so the table setup in the constructor runs once,
     * before any caller can use the instance.
     */
    private static SqlHistoryDao instance = new SqlHistoryDao();

    private static final String TABLE_NAME = "SQL_HISTORY";

    /**
     * id is generated in ascending order, and the page query sorts on it to list the newest runs
     * first; sql_text is a CLOB of up to 2 M.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE SQL_HISTORY"
                    + "(id INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), "
                    + "instance_id VARCHAR(128) NOT NULL, "
                    + "endpoint VARCHAR(2000), "
                    + "project_name VARCHAR(128), "
                    + "file_name VARCHAR(128), "
                    + "start_time TIMESTAMP, "
                    + "end_time TIMESTAMP, "
                    + "status VARCHAR(24), "
                    + "sql_text CLOB(2 M))";
    private static final String CREATE_INDEX = "CREATE INDEX instanceIdIndex ON SQL_HISTORY(instance_id)";
    private static final String INSERT_TABLE =
            "INSERT INTO SQL_HISTORY"
                    + "(instance_id, endpoint, project_name, start_time, end_time, status, sql_text, file_name)"
                    + " VALUES(?,?,?,?,?,?,?,?)";
    private static final String UPDATE_TABLE =
            "UPDATE SQL_HISTORY "
                    + "SET start_time = ? , end_time = ? , status = ? , sql_text = ? , file_name = ?"
                    + " WHERE instance_id = ? AND endpoint = ? AND project_name = ? ";
    private static final String QUERY_TABLE =
            "SELECT id, instance_id, endpoint, project_name, start_time, end_time, status, sql_text, file_name"
                    + " FROM SQL_HISTORY WHERE 1 = 1";
    private static final String QUERY_INSTANCE_EXISTS =
            "SELECT id FROM SQL_HISTORY WHERE instance_id = ? AND endpoint = ? AND project_name = ? ";

    /**
     * Rows written before this column existed keep a null endpoint, which the project clause in
     * buildQueryPreparedStatement still accepts.
     */
    private static final String ADD_ENDPOINT_COLUMN =
            "ALTER TABLE SQL_HISTORY ADD COLUMN endpoint VARCHAR(2000)";

    private SqlHistoryDao() {
        // The table is ensured first, so the column check then runs against a table that exists.
        DerbyDBUtil.guaranteeTableExists(TABLE_NAME, new String[]{CREATE_TABLE, CREATE_INDEX});
        DerbyDBUtil.guaranteeColumnExists(TABLE_NAME, "ENDPOINT", new String[]{ADD_ENDPOINT_COLUMN});
    }

    public static SqlHistoryDao getInstance() {
        return instance;
    }

    /**
     * Returns at most ONE_PAGE_SIZE rows, newest first. If a failure occurs, it returns the rows
     * read so far and leaves the filter's record count unchanged.
     */
    public List<SqlHistory> getSqlHistories(SqlHistoryFilter filter) {
        List<SqlHistory> result = new LinkedList<>();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = DerbyDBUtil.getConnection();
            stmt = buildQueryPreparedStatement(conn, filter);
            rs = stmt.executeQuery();
            while (rs.next()) {
                SqlHistory sqlHistory = new SqlHistory();
                sqlHistory.setId(rs.getLong("id"));
                sqlHistory.setInstanceId(rs.getString("instance_id"));
                sqlHistory.setEndpoint(rs.getString("endpoint"));
                sqlHistory.setProjectName(rs.getString("project_name"));
                sqlHistory.setStartTime(rs.getTimestamp("start_time"));
                sqlHistory.setEndTime(rs.getTimestamp("end_time"));
                Clob clob = rs.getClob("sql_text");
                // Clob positions start at 1; the column's 2 M limit keeps the length within int
                // range for the cast.
                sqlHistory.setSql(clob.getSubString(1, (int) clob.length()));
                sqlHistory.setStatus(rs.getString("status"));
                sqlHistory.setFileName(rs.getString("file_name"));
                result.add(sqlHistory);
            }
            // The filter uses this count for paging: a full page of 10 rows makes hasNextPage
            // true, and any smaller count ends paging.
            filter.setCurPageRecordNum(result.size());
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger().error(SqlHistoryDao.class,
                    "getSqlHistories fail", t);
        } finally {
            DerbyDBUtil.close(rs);
            DerbyDBUtil.close(stmt);
            DerbyDBUtil.close(conn);
        }

        return result;
    }

    /**
     * If a row already matches the instance id, endpoint and project name, it is updated;
     * otherwise a new row is inserted. insert and update each open a second connection while this
     * one is still open.
     */
    public void insertOrUpdate(StudioJobNode node) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = DerbyDBUtil.getConnection();
            stmt = conn.prepareStatement(QUERY_INSTANCE_EXISTS);
            stmt.setString(1, node.getInstanceEx().getId());
            stmt.setString(2, node.getEndpoint());
            stmt.setString(3, node.getProjectName());
            rs = stmt.executeQuery();
            if (rs.next()) {
                update(node);
            } else {
                insert(node);
            }
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger().error(SqlHistoryDao.class,
                    "getSqlHistories fail", t);
        } finally {
            DerbyDBUtil.close(rs);
            DerbyDBUtil.close(stmt);
            DerbyDBUtil.close(conn);
        }
    }

    /**
     * Start time is the current clock time, end time starts as NULL, and status is stored as the
     * enum constant's name.
     */
    public void insert(StudioJobNode jobNode) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DerbyDBUtil.getConnection();
            stmt = conn.prepareStatement(INSERT_TABLE);
            stmt.setString(1, jobNode.getInstanceEx().getId());
            stmt.setString(2, jobNode.getEndpoint());
            stmt.setString(3, jobNode.getProjectName());
            stmt.setTimestamp(4, new Timestamp(new Date().getTime()));
            stmt.setTimestamp(5, null);
            stmt.setString(6, jobNode.getJobNodeStatus().name());
            stmt.setString(7, jobNode.getScript());
            stmt.setString(8, jobNode.getFileName());
            stmt.executeUpdate();
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger().error(SqlHistoryDao.class,
                    "insert jobNode fail", t);
        } finally {
            DerbyDBUtil.close(stmt);
            DerbyDBUtil.close(conn);
        }
    }

    /**
     * Overwrites the times, status, script and file name of the row keyed by instance id, endpoint
     * and project name; a null time on the node is stored as NULL. When no row matches, the
     * statement changes nothing and raises no error.
     */
    public void update(StudioJobNode jobNode) {
        Connection conn = null;
        PreparedStatement psUpdate = null;

        try {
            conn = DerbyDBUtil.getConnection();

            psUpdate = conn.prepareStatement(UPDATE_TABLE);

            Timestamp startTime = jobNode.getStartTime() == null
                    ? null
                    : new Timestamp(jobNode.getStartTime().getTime());
            psUpdate.setTimestamp(1, startTime);

            Timestamp endTime = jobNode.getEndTime() == null
                    ? null
                    : new Timestamp(jobNode.getEndTime().getTime());
            psUpdate.setTimestamp(2, endTime);

            psUpdate.setString(3, jobNode.getJobNodeStatus().name());
            psUpdate.setString(4, jobNode.getScript());
            psUpdate.setString(5, jobNode.getFileName());
            psUpdate.setString(6, jobNode.getInstanceEx().getId());
            psUpdate.setString(7, jobNode.getEndpoint());
            psUpdate.setString(8, jobNode.getProjectName());
            psUpdate.executeUpdate();
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger().error(SqlHistoryDao.class,
                    "update jobNode fail", t);
        } finally {
            DerbyDBUtil.close(psUpdate);
            DerbyDBUtil.close(conn);
        }
    }

    /**
     * Each active filter appends an AND clause here and later binds its value in the same order,
     * so clauses and bind indexes must stay in step. Offset and page size are concatenated into
     * the SQL as integers rather than bound. Example: with a project and the snippet join set at
     * curPageNo 2, the query ends with ORDER BY id DESC OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY;
     * endpoint binds to 1, project name to 2 and %join% to 3.
     */
    private PreparedStatement buildQueryPreparedStatement(Connection conn, SqlHistoryFilter filter)
            throws SQLException {
        String condition = "";

        ServiceProject serviceProject = filter.getServiceProject();
        if (serviceProject != null) {
            // A row with a null endpoint matches any endpoint, so history stored before the
            // endpoint column existed still shows under its project name.
            condition = condition + " AND (endpoint = ? OR endpoint IS NULL) AND project_name = ?";
        }
        if (StringUtil.isNotBlank(filter.getFileName())) {
            condition = condition + " AND file_name = ?";
        }
        if (StringUtil.isNotBlank(filter.getSqlSnippet())) {
            // Wrapping the snippet in % matches it anywhere in the SQL text; a % or _ typed in the
            // snippet also acts as a wildcard.
            condition = condition + " AND sql_text like ?";
        }
        String queryUrl = QUERY_TABLE
                + condition
                + " ORDER BY id DESC OFFSET "
                + filter.getCurrentOffset()
                + " ROWS FETCH NEXT "
                + SqlHistoryFilter.ONE_PAGE_SIZE
                + " ROWS ONLY";
        PreparedStatement stmt = conn.prepareStatement(queryUrl);

        // Bind indexes start at 1 and grow only for the filters that added a clause above.
        int conditionNo = 1;
        if (serviceProject != null) {
            stmt.setString(conditionNo++, serviceProject.getEndpoint());
            stmt.setString(conditionNo++, serviceProject.getProjectName());
        }
        if (StringUtil.isNotBlank(filter.getFileName())) {
            stmt.setString(conditionNo++, filter.getFileName());
        }
        if (StringUtil.isNotBlank(filter.getSqlSnippet())) {
            stmt.setString(conditionNo++, "%" + filter.getSqlSnippet() + "%");
        }
        return stmt;
    }
}
