/* Stand-in for the service SDK's result of a query run in an interactive session. */
package com.aliyun.odps.data;

import java.util.Iterator;

import com.aliyun.odps.Session;

public class SessionQueryResult {

  private final Iterator<Session.SubQueryResponse> responses;

  public SessionQueryResult(Iterator<Session.SubQueryResponse> responses) {
    this.responses = responses;
  }

  public Iterator<Session.SubQueryResponse> getResultIterator() {
    return responses;
  }
}
