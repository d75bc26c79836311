/*
 * Changes the root logback logger level at runtime, and sets system properties that route JavaCPP
 * logging through SLF4J with debug output.
 */
package com.alibaba.proxima2.ce.utils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerUtil {

  private final static Logger log = LoggerFactory.getLogger(LoggerUtil.class);

  /**
   * 动态修改日志级别，支持ERROR、WARN、INFO、DEBUG。
   * @param logLevel 日志级别
   * @return 返回修改日志成功或失败
   */
  public static String changeLogLevel(String logLevel){
    try{
      // The level name is matched ignoring case, so debug and DEBUG are both accepted. Anything
      // else returns a message without touching the logger.
      if(!StringUtils.equalsAnyIgnoreCase(logLevel, "ERROR", "WARN", "INFO", "DEBUG")){
        return "logLevel String not matching";
      }
      LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
      loggerContext.getLogger("root").setLevel(Level.valueOf(logLevel));
      // 修改日志级别后，输出日志，检验是否修改成功。
      log.error("changeLogLevel test print error log");
      log.warn("changeLogLevel test print warn log");
      log.info("changeLogLevel test print info log");
      log.debug("changeLogLevel test print debug log");
      return "success change logger level to " + logLevel;
    }catch (Exception e){
      log.error("动态修改日志级别出错", e);
      // Any exception from the cast or the level change is logged and reported as the string fail
      // instead of being thrown.
      return "fail";
    }
  }

  public static String changeLogLevelToDebug(){
    return changeLogLevel("DEBUG");
  }

  public static void enableJavacppDebug(){
    System.setProperty("org.bytedeco.javacpp.logger", "slf4j");
    System.setProperty("org.bytedeco.javacpp.logger.debug", "true");
  }
}
