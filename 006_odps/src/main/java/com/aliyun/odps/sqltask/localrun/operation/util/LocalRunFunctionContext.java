/*
 * Supplies a fixed function execution context for local runs. It reports Hive compatibility,
 * non-legacy types and legacy decimal, and takes its time zone from LocalRunConfigs. The Odps
 * handle, the logger and the query timestamp are null, and typeConversion is never assigned here,
 * so it is null as well.
 */
package com.aliyun.odps.sqltask.localrun.operation.util;

import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;

import java.sql.Timestamp;
import java.util.Properties;
import java.util.TimeZone;

public class LocalRunFunctionContext implements FunctionExecutionContext {

    private TypeConversion typeConversion;

    private Properties properties;

    public LocalRunFunctionContext() {
        // System.getProperties returns the JVM's live property set, so the strict-mode flag put
        // here stays set for the whole process and is visible to every other context.
        properties = System.getProperties();
        properties.put("odps.sql.udf.strict.mode", "true");
    }

    public TypeConversion getTypeConversion() {
        return typeConversion;
    }

    public Odps getOdps() {
        return null;
    }

    public Properties getProperties() {
        return properties;
    }

    public Logger getLogger() {
        return null;
    }

    public boolean isHiveCompatible() {
        return true;
    }

    public boolean usingLegacyTypes() {
        return false;
    }

    public boolean usingLegacyDecimal() {
        return true;
    }

    public Timestamp getQueryTimestamp() {
        return null;
    }

    public TimeZone getProjectTimeZone() {
        return LocalRunConfigs.getTimeZone();
    }

}
