package com.aliyun.odps.studio.compiler;

import com.aliyun.odps.compiler.log.Logger;

/**
 * used to output logger to ODPS Studio
 *
 */
public interface StudioOdpsCompilerLogger extends Logger {

}
