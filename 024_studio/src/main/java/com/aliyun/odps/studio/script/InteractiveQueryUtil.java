/*
 * Helpers for an interactive SQL session that runs as a long-lived ODPS instance whose task is
 * named DEFAULT_TASK_NAME. They start, attach, reuse by id and stop sessions, submit queries with
 * doQuery, and read progress back from the task's "status" info as JSON. startSession and
 * attachSession both build an Odps client from the project access and set script submit mode.
 * assignIfAbsent keeps a static cache of assignment definitions, keyed by instance id and variable
 * name, so that a repeated identical assignment can be detected.
 */
package com.aliyun.odps.studio.script;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Session;
import com.aliyun.odps.data.SessionQueryResult;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.OdpsEx;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class InteractiveQueryUtil {

    public static final String DEFAULT_TASK_NAME = "console_sqlrt_task";
    public static final int OBJECT_STATUS_RUNNING = 2;
    public static final int OBJECT_STATUS_FAILED = 4;
    public static final String ASSIGN_SEPARATOR = ":=";
    public static final String ASSIGN_CACHE_KEY_JOINER = "|";

    private static Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private static Map<String, String> assignCache = new HashMap<>();

    /**
     * Succeeds only when the instance's DEFAULT_TASK_NAME task is RUNNING. Every failure inside
     * the try is caught and rethrown as "Use session ... failed." with the cause text. That
     * includes the not-running exception and a missing task, whose null status fails on getStatus.
     */
    public static Session useSession(Odps odps, String sessionId) throws OdpsException {
        Instance instance = odps.instances().get(sessionId);
        try {
            Instance.TaskStatus status = instance.getTaskStatus().get(DEFAULT_TASK_NAME);
            boolean isRun = (status.getStatus() == Instance.TaskStatus.Status.RUNNING);

            if (isRun) {
                //只有运行中才认为attach成功
                return new Session(odps, instance);
            } else {
                throw new OdpsException("Session " + sessionId + " is not running.");
            }
        } catch (Exception e) {
            throw new OdpsException("Use session " + sessionId + " failed. " + e.toString());
        }
    }

    /**
     * Creates the session under the project name with the worker settings merged into the start
     * config and the account's default priority.
     */
    public static Session startSession(StudioOdpsProject odpsProject, String name, long workCount, long memory, Properties properties) throws OdpsException {
        Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess(), false);
        Map<String, String> sessionConfig = getStartSessionConfig(workCount, memory, properties);
        int defaultPriority = OdpsUtil.getDefaultPriority(odps);
        return Session.create(odps, name, odpsProject.getProjectName(), sessionConfig, null, defaultPriority);
    }

    public static Session attachSession(StudioOdpsProject odpsProject, String instanceId) throws OdpsException {
        Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess(), false);
        Map<String, String> taskConfig = getAttachSessionConfig();
        return Session.attach(odps, instanceId, taskConfig, 0L);
    }

    /**
     * A null lookup result is reported as a StudioOdpsException instead of calling stop.
     */
    public static void stopSession(OdpsEx odps, String instanceId) throws StudioOdpsException {

        InstanceEx instance = odps.instances().get(instanceId);

        if (instance == null) {
            throw new StudioOdpsException("Session " + instanceId + " is not existed.");
        } else {
            instance.stop();
        }
    }

    public static SessionQueryResult doQuery(
        Session session,
        String sql,
        Map<String, String> settingMap) throws OdpsException {
        // Appends a semicolon when missing, so "select 1" is sent as "select 1;", while "select
        // 1;" is sent unchanged.
        if (!sql.endsWith(";")) {
            sql = sql + ";";
        }
        return session.run(sql, settingMap);
    }

    /**
     * Returns null when the status info is blank, otherwise that JSON parsed into a
     * SubQueryResponse. An OdpsException is rethrown as is.
     */
    public static Session.SubQueryResponse getQueryStatus(Instance instance) throws OdpsException {
        try {
            String result = instance.getTaskInfo(DEFAULT_TASK_NAME, "status");
            if (StringUtil.isNotBlank(result)) {
                return gson.fromJson(result, Session.SubQueryResponse.class);
            } else {
                return null;
            }
        } catch (OdpsException ex) {
            throw ex;
        }
    }

    /**
     * Returns the first entry, in list order, that is a prefix of userSql, or null when none
     * matches.
     */
    public static String getAssignStatement(List<String> assignSqls, String userSql) {
        for (String assignSql : assignSqls) {
            if (userSql.startsWith(assignSql)) {
                return assignSql;
            }
        }
        return null;
    }

    public static boolean assignIfAbsent(String instanceId, String assignSql) {
        String[] values = assignSql.split(ASSIGN_SEPARATOR);
        boolean thisAssignNotExist = true;
        if (values != null && values.length == 2) {
            String valueDefinition = values[1].trim();
            String defKey = instanceId + ASSIGN_CACHE_KEY_JOINER + values[0].trim();
            String previousDef = assignCache.get(defKey);
            if (previousDef != null && previousDef.equals(valueDefinition)) {
                //已存在相同的定义
                thisAssignNotExist = false;
            } else {
                //放入当前assign。
                assignCache.put(defKey, valueDefinition);
            }
        }
        return thisAssignNotExist;
    }

    /**
     * Fixed keys are written first and every string property is then copied over them. For
     * example, workCount 4 and memory 2048 become "4" and "2048" unless properties supply those
     * keys.
     */
    private static Map<String, String> getStartSessionConfig(long workCount, long memory, Properties properties) {
        Map<String, String> map = new HashMap<>();
        map.put("odps.sql.submit.mode", "script");
        map.put("odps.sql.session.enable.start.service", "true");
        map.put("odps.sql.session.worker.count", String.valueOf(workCount));
        map.put("odps.sql.session.worker.memory", String.valueOf(memory));
        /**
         * 添加额外的参数
         */
        for (String key : properties.stringPropertyNames()) {
            //注意，如果properties里面也有这些参数，就按properties的参数值
            map.put(key, properties.getProperty(key));
        }
        return map;
    }

    /**
     * Attaching only needs script submit mode; no worker settings are sent.
     */
    private static Map<String, String> getAttachSessionConfig() {
        Map<String, String> map = new HashMap<>();
        map.put("odps.sql.submit.mode", "script");
        return map;
    }

    /**
     * Unlike useSession, a missing task (null status) passes here, as does RUNNING. Any other
     * state throws with the instance id, the state name and the task's result text.
     */
    public static void checkTaskStatus(Instance instance) throws OdpsException {
        Instance.TaskStatus status = instance.getTaskStatus().get(DEFAULT_TASK_NAME);
        if (status != null && status.getStatus() != Instance.TaskStatus.Status.RUNNING) {
            String msg = String.format("Session[%s] is %s: %s",
                instance.getId(),
                status.getStatus().toString(),
                instance.getTaskResults().get(DEFAULT_TASK_NAME));
            throw new OdpsException(msg);
        }
    }
}
