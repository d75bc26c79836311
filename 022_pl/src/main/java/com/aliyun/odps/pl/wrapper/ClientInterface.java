/*
 * Runs queries and reads whole tables as rows of string columns, reporting every failure as
 * WrapperException.
 */
package com.aliyun.odps.pl.wrapper;

import com.aliyun.odps.pl.common.WrapperException;

import java.util.List;

public interface ClientInterface {
  public void executeQuery(String query) throws WrapperException;

  public void executeQuery(String query, boolean returnOutput) throws WrapperException;

  public List<String[]> readTable(String tableName) throws WrapperException;
}
