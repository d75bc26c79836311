/*
 * Defines shared flag constants grouped by area in nested holder classes. Some carry preset
 * values; the others are keys only, with no value.
 */
package com.aliyun.odps.studio.common;

public class OdpsFlags {

    /**
     * Both constants have the same name with different values; adding either to an OdpsFlagSet
     * through add replaces the other.
     */
    public final static OdpsFlag ODPS_SCRIPT_MODE_FLAG = OdpsFlag.set("odps.sql.submit.mode").as("script");
    public final static OdpsFlag ODPS_STATEMENT_MODE_FLAG = OdpsFlag.set("odps.sql.submit.mode").as("statement");

    public static class Studio {
        public final static OdpsFlag USER_AGENT = OdpsFlag.set("odps.idata.useragent").as("Studio");
        /**
         * Has no value, so OdpsFlagSet leaves it out of toSql, the map and the Properties until a
         * value is set.
         */
        public final static OdpsFlag USER_ENV = OdpsFlag.set("odps.idata.userenv");
    }

    public static class Sql {
        /**
         * Every flag in this group has a name only. Giving one a value with as() changes the
         * shared constant, so a new flag built with set() keeps the value local.
         */
        public final static OdpsFlag ODPS_SQL_SUBMIT_MODE = OdpsFlag.set("odps.sql.submit.mode");
        public final static OdpsFlag ODPS_TYPE_SYSTEM_ODPS2 = OdpsFlag.set("odps.sql.type.system.odps2");
        public final static OdpsFlag ODPS_SQL_HIVE_COMPATIBLE = OdpsFlag.set("odps.sql.hive.compatible");
        public final static OdpsFlag ODPS_SQL_VARIABLE_SUBST = OdpsFlag.set("odps.sql.subst.variables");
        public final static OdpsFlag ODPS_SQL_SCRIPT_NAME = OdpsFlag.set("odps.sql.script.filepath");
        public final static OdpsFlag ODPS_SERVICE_MODE = OdpsFlag.set("odps.service.mode");
        public final static OdpsFlag ODPS_SQL_RUN_TYPE = OdpsFlag.set("odps.sql.run.server");
        public final static OdpsFlag ODPS_SQL_TIMEZONE = OdpsFlag.set("odps.sql.timezone");
    }

    public static class Compiler {
        /**
         * Comes with a preset value and can be exported as it stands.
         */
        public final static OdpsFlag ODPS_COMPILER_RUNMODE_STUDIO = OdpsFlag.set("odps.compiler.runmode").as("Studio");
        public final static OdpsFlag ODPS_COMPILER_MACRO_JSON = OdpsFlag.set("odps.sql.compiler.macros.json");
        public final static OdpsFlag ODPS_COMPILER_SESSION_RESOURCES = OdpsFlag.set("odps.sql.session.resources");
    }

    public static class Job {
        public final static OdpsFlag ODPS_INSTANCE_PRIORITY = OdpsFlag.set("odps.instance.priority");
        public final static OdpsFlag ODPS_RUNNING_CLUSTER = OdpsFlag.set("odps.running.cluster");
        /**
         * Unlike the dotted keys around it, this key is the bare name biz_id.
         */
        public final static OdpsFlag ODPS_BIZ_ID = OdpsFlag.set("biz_id");
    }

    public static class Flighting {
        public final static OdpsFlag ODPS_TASK_MAJOR_VERSION = OdpsFlag.set("odps.task.major.version");
    }
}
