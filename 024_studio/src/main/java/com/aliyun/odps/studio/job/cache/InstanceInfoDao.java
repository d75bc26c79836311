/*
 * Persists job instance metadata in a local INSTANCE_INFO table reached through DerbyDBUtil. A
 * single eagerly created object makes sure the table and its instance_id index exist when the
 * class loads. Rows are matched by the triple of instance id, endpoint and project name, and
 * insertOrUpdate looks that triple up before delegating to insert or update. Every method opens
 * its own connection, logs any failure through the studio logger instead of throwing, and closes
 * its resources in finally.
 */
package com.aliyun.odps.studio.job.cache;

import com.aliyun.odps.studio.account.UserInfoBuilder;
import com.aliyun.odps.studio.common.StudioOdpsInfo;
import com.aliyun.odps.studio.common.UserInfo;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.DerbyDBUtil;
import com.aliyun.odps.studio.job.info.InstanceInfo;
import com.aliyun.odps.studio.project.odps.Endpoint;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;

public class InstanceInfoDao {

    /**
     * Created during class initialization, so the constructor's table check runs once, before any
     * caller can use the DAO.
     */
    private static InstanceInfoDao instance = new InstanceInfoDao();

    private static final String TABLE_NAME = "INSTANCE_INFO";
    /**
     * The identity id is generated by the database and never returned. Lookups use instance_id,
     * endpoint and project_name, and none of these columns is declared unique.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
            "(id INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), " +
            "instance_id VARCHAR(128) NOT NULL, " +
            "endpoint VARCHAR(2000) NOT NULL, " +
            "project_name VARCHAR(128) NOT NULL, " +
            "name VARCHAR(128), " +
            "type VARCHAR(64), " +
            "priority INTEGER, " +
            "status VARCHAR(64), " +
            "submitter VARCHAR(256), " +
            "submit_time TIMESTAMP, " +
            "end_time TIMESTAMP)";
    /**
     * Speeds up lookups on instance_id, the first column every query filters on.
     */
    private static final String CREATE_INDEX = "CREATE INDEX infoInstIdIndex ON " + TABLE_NAME + "(instance_id)";
    private static final String QUERY_TABLE = "SELECT id, instance_id, endpoint, project_name, name, type, priority, status, submitter, submit_time, end_time FROM " + TABLE_NAME + " WHERE instance_id = ? AND endpoint = ? AND project_name = ?";
    private static final String QUERY_INSTANCE_EXISTS = "SELECT id FROM " + TABLE_NAME + " WHERE instance_id = ? AND endpoint = ? AND project_name = ? ";
    private static final String INSERT_TABLE = "INSERT INTO " + TABLE_NAME + "(instance_id, endpoint, project_name, name, type, priority, status, submitter, submit_time, end_time) VALUES(?,?,?,?,?,?,?,?,?,?)";
    private static final String UPDATE_TABLE = "UPDATE " + TABLE_NAME + " SET name = ?, type = ?, priority = ?, status = ?, submitter = ?, submit_time = ?, end_time = ? WHERE instance_id = ? AND endpoint = ? AND project_name = ? ";

    private InstanceInfoDao() {
        DerbyDBUtil.guaranteeTableExists(TABLE_NAME, CREATE_TABLE, CREATE_INDEX);
    }

    public static InstanceInfoDao getInstance() {
        return instance;
    }

    /**
     * Returns the first row matching the triple, or null when none matches or when any step
     * throws, so a null result does not distinguish a missing row from a failure.
     */
    public InstanceInfo getInstanceInfo(String endpoint, String projectName, String instanceId) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = DerbyDBUtil.getConnection();
            stmt = conn.prepareStatement(QUERY_TABLE);
            stmt.setString(1, instanceId);
            stmt.setString(2, endpoint);
            stmt.setString(3, projectName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                InstanceInfo instanceInfo = new InstanceInfo();
                instanceInfo.setId(rs.getString("instance_id"));
                instanceInfo.setEndpoint(rs.getString("endpoint"));
                instanceInfo.setProjectName(rs.getString("project_name"));
                instanceInfo.setName(rs.getString("name"));
                instanceInfo.setType(rs.getString("type"));
                // getInt yields 0 for a SQL NULL, so wasNull is checked to leave priority unset
                // instead of recording 0.
                int priority = rs.getInt("priority");
                if (!rs.wasNull()) {
                    instanceInfo.setPriority(priority);
                }
                // valueOf throws on a null or unrecognized status string; the catch below then
                // logs it and the method returns null.
                instanceInfo.setStatus(StudioOdpsInfo.Status.valueOf(rs.getString("status")));

                String account = rs.getString("submitter");
                // Only the account string is stored. When Endpoint.isAliProd accepts the endpoint,
                // the string is parsed back into a full UserInfo; otherwise it is wrapped as a
                // plain account.
                if (Endpoint.isAliProd(endpoint)) {
                    instanceInfo.setSubmitter(UserInfoBuilder.buildUserInfoByParsingString(account));
                } else {
                    instanceInfo.setSubmitter(new UserInfo(account));
                }
                // A null timestamp leaves the submit time or end time unset.
                Timestamp startTime = rs.getTimestamp("submit_time");
                if (startTime != null) {
                    instanceInfo.setSubmitTime(startTime.toInstant());
                }

                Timestamp endTime = rs.getTimestamp("end_time");
                if (endTime != null) {
                    instanceInfo.setEndTime(endTime.toInstant());
                }
                return instanceInfo;
            }
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger().error(InstanceInfoDao.class, "getInstanceInfo fail", t);
        } finally {
            DerbyDBUtil.close(rs);
            DerbyDBUtil.close(stmt);
            DerbyDBUtil.close(conn);
        }
        return null;
    }

    /**
     * Chooses update when a row with this id, endpoint and project already exists, and insert when
     * none does. Both open their own connection while this lookup's connection is still open, and
     * they log their own failures, so none surfaces here.
     */
    public void insertOrUpdate(InstanceInfo info) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = DerbyDBUtil.getConnection();
            stmt = conn.prepareStatement(QUERY_INSTANCE_EXISTS);
            stmt.setString(1, info.getId());
            stmt.setString(2, info.getEndpoint());
            stmt.setString(3, info.getProjectName());
            rs = stmt.executeQuery();
            if (rs.next()) {// 存在
                update(info);
            } else {
                insert(info);
            }
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger().error(InstanceInfoDao.class, "insertOrUpdate instance info fail", t);
        } finally {
            DerbyDBUtil.close(rs);
            DerbyDBUtil.close(stmt);
            DerbyDBUtil.close(conn);
        }
    }

    /**
     * Adds a new row without checking for an existing one, so a direct call for a triple that is
     * already stored creates a second row.
     */
    public void insert(InstanceInfo info) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DerbyDBUtil.getConnection();
            stmt = conn.prepareStatement(INSERT_TABLE);
            stmt.setString(1, info.getId());
            stmt.setString(2, info.getEndpoint());
            stmt.setString(3, info.getProjectName());
            stmt.setString(4, info.getName());
            stmt.setString(5, info.getType());
            // setInt takes a primitive, so a null priority is written with setNull instead of
            // being unboxed.
            if (info.getPriority() == null) {
                stmt.setNull(6, Types.INTEGER);
            } else {
                stmt.setInt(6, info.getPriority());
            }
            // A null status makes name() throw; the row is then not written and only the log
            // records it.
            stmt.setString(7, info.getStatus().name());
            // Only the account name is kept, and a null submitter stores SQL NULL.
            stmt.setString(8, info.getSubmitter() == null ? null : info.getSubmitter().getAccountName());
            stmt.setTimestamp(9, buildTimestamp(info.getSubmitTime()));
            stmt.setTimestamp(10, buildTimestamp(info.getEndTime()));
            stmt.executeUpdate();
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger().error(InstanceInfoDao.class, "insert instance info fail", t);
        } finally {
            DerbyDBUtil.close(stmt);
            DerbyDBUtil.close(conn);
        }
    }

    /**
     * Overwrites every non-key column, nulls included, on all rows matching the triple, and
     * changes nothing if no row matches.
     */
    public void update(InstanceInfo info) {
        Connection conn = null;
        PreparedStatement psUpdate = null;
        try {
            conn = DerbyDBUtil.getConnection();
            psUpdate = conn.prepareStatement(UPDATE_TABLE);
            // Parameters 1 to 7 fill the SET list in order and 8 to 10 fill the WHERE triple,
            // following UPDATE_TABLE's placeholder order.
            psUpdate.setString(1, info.getName());
            psUpdate.setString(2, info.getType());
            if (info.getPriority() == null) {
                psUpdate.setNull(3, Types.INTEGER);
            } else {
                psUpdate.setInt(3, info.getPriority());
            }
            psUpdate.setString(4, info.getStatus().name());
            psUpdate.setString(5, info.getSubmitter() == null ? null : info.getSubmitter().getAccountName());
            psUpdate.setTimestamp(6, buildTimestamp(info.getSubmitTime()));
            psUpdate.setTimestamp(7, buildTimestamp(info.getEndTime()));
            psUpdate.setString(8, info.getId());
            psUpdate.setString(9, info.getEndpoint());
            psUpdate.setString(10, info.getProjectName());
            psUpdate.executeUpdate();
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger().error(InstanceInfoDao.class, "update instance info fail", t);
        } finally {
            DerbyDBUtil.close(psUpdate);
            DerbyDBUtil.close(conn);
        }
    }

    /**
     * Maps a null Instant to null so that setTimestamp stores SQL NULL; Timestamp.from would throw
     * on a null Instant.
     */
    private Timestamp buildTimestamp(Instant instant) {
        if (instant != null) {
            return Timestamp.from(instant);
        } else {
            return null;
        }
    }
}
