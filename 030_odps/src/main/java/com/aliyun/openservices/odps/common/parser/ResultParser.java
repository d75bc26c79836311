/*
 * Contract for turning a response message into a result object.
 */
package com.aliyun.openservices.odps.common.parser;

import com.aliyun.openservices.odps.common.comm.ResponseMessage;

public interface ResultParser {

  public Object getObject(ResponseMessage response) throws ResultParseException;

}
