/*
 * Adapts the StudioLogger interface to log4j. Each call resolves a per-class log4j Logger through
 * getInstance and logs the message after prefixing it with a bundle text. The first lookup for a
 * class copies its parent's appenders, except any named DIALOG, onto the new logger and caches it
 * in loggerMap.
 */
package com.aliyun.odps.studio.intellij.ide;

import com.aliyun.odps.studio.ide.StudioLogger;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class IntellijLogger implements StudioLogger {
    /**
     * Keyed by the calling class, so each class's logger is configured only once per
     * IntellijLogger instance.
     */
    private Map<Class, Logger> loggerMap = new HashMap<>();

    @Override
    public void info(Class clazz, String msg) {
        getInstance(clazz).info(wrapMsg(msg));
    }

    @Override
    public void warn(Class clazz, String msg) {
        warn(clazz, msg, null);
    }

    @Override
    public void warn(Class clazz, String msg, Throwable t) {
        if(t != null){
            t.printStackTrace();
        }
        getInstance(clazz).warn(wrapMsg(msg), t);
    }

    @Override
    public void error(Class clazz, String msg) {
        error(clazz, msg, null);
    }

    @Override
    public void error(Class clazz, String msg, Throwable t) {
        String readableMsg = wrapMsg(msg);
        getInstance(clazz).error(readableMsg, t);
    }

    public Logger getInstance(Class clazz) {
        Logger logger = loggerMap.get(clazz);
        if (logger == null) {
            logger = LogManager.getLogger(clazz);
            // Only the immediate parent's appenders are copied, and only at first lookup;
            // appenders added to the parent later never reach a cached logger.
            Enumeration enu = logger.getParent().getAllAppenders();
            Appender ap;
            while (enu.hasMoreElements()) {
                ap = (Appender)enu.nextElement();
                //限制调用日志只能调用外围的日志渠道，不能打印到弹窗
                if (!"DIALOG".equalsIgnoreCase(ap.getName())) {
                    logger.addAppender(ap);
                }
            }
            // Additivity is off so events stop flowing up to the parent; otherwise the copied
            // appenders would write each event twice and the excluded DIALOG appender would still
            // receive it.
            logger.setAdditivity(false);
            loggerMap.put(clazz, logger);
        }
        return logger;
    }

    private String wrapMsg(String msg) {
        return IntelliJStudioBundle.get("studio.common.logger.prefix") + msg;
    }
}
