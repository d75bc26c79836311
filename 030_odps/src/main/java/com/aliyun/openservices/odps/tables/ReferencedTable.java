/*
 * Both requests go to the table's own URI with the query that dupParameters builds. The requester,
 * fixed at construction, and any partition set beforehand therefore scope both the query and the
 * push. queryDupInfo parses the reply body into a DupInfo through JAXB. pushDup marshals a Dup
 * object as the body and discards the reply. setPartition must run before a request for that
 * request to target one partition; while it is null, no partition parameter is sent.
 */
package com.aliyun.openservices.odps.tables;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.HttpMethod;
import com.aliyun.openservices.odps.ODPSException;
import com.aliyun.openservices.odps.common.comm.ResponseMessage;
import com.aliyun.openservices.odps.common.parser.JAXBResultParser;
import com.aliyun.openservices.odps.common.utils.CodingUtils;
import com.aliyun.openservices.odps.internal.ODPSUtils;
import com.aliyun.openservices.odps.internal.ObjectMarshaller;
import com.aliyun.openservices.odps.tables.internal.Dup;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A table (or one partition of it) that a job of another project reads. When its data is not yet
 * replicated to the reader's cluster, a dup task copies it; this class asks for that task's state
 * (GET ?dup) and pushes it on (PUT ?dup with the requesting project).
 */
public class ReferencedTable {

  public enum DupStatus {
    NONE("None"), DUPING("Duping"), FINISH("Finish");

    private String strVal;

    DupStatus(String strVal) {
      this.strVal = strVal;
    }

    /**
     * Matches case-insensitively, so "duping" and "DUPING" both give DUPING. A null or
     * unrecognised status falls back to NONE rather than throwing.
     */
    static DupStatus fromString(String value) {
      for (DupStatus status : values()) {
        if (status.strVal.equalsIgnoreCase(value)) {
          return status;
        }
      }
      return NONE;
    }

    @Override
    public String toString() {
      return strVal;
    }
  }

  /**
   * Reply body of a GET with the dup parameter. Only the Status text is kept, and getDupStatus
   * converts it on each call.
   */
  @XmlRootElement(name = "DupInfo")
  public static class DupInfo {

    @XmlElement(name = "Status")
    private String status;

    public DupStatus getDupStatus() {
      return DupStatus.fromString(status);
    }
  }

  private Table table;
  private String requester;
  private String partition;

  public ReferencedTable(Table table, String requester) {
    CodingUtils.assertParameterNotNull(table, "table");
    CodingUtils.assertParameterNotNull(requester, "requester");
    this.table = table;
    this.requester = requester;
  }

  public void setPartition(String partition) {
    this.partition = partition;
  }

  public DupInfo queryDupInfo() throws ODPSException, ClientException {
    return (DupInfo) table.getProject().getConnection().request(
        table.getUriPath(), HttpMethod.GET, null, dupParameters(), null, 0,
        new JAXBResultParser(DupInfo.class));
  }

  public void pushDup() throws ODPSException, ClientException {
    Dup dup = new Dup();
    // The requester goes out twice: in this body and again in the query string from dupParameters.
    dup.requester = requester;
    ObjectMarshaller.MarshalledResult content = ODPSUtils.getMarshalledResult(dup);
    ResponseMessage response = table.getProject().getConnection().request(
        table.getUriPath(), HttpMethod.PUT, null, dupParameters(), content.getInput(),
        content.getLength());
    // The reply body is not read, so the response is closed right away.
    ODPSUtils.closeResponseSilently(response);
  }

  private Map<String, String> dupParameters() {
    Map<String, String> parameters = new HashMap<String, String>();
    // The dup key carries no value; it names the operation, while requester and, when set,
    // partition qualify it.
    parameters.put("dup", null);
    parameters.put("requester", requester);
    if (partition != null) {
      parameters.put("partition", partition);
    }
    return parameters;
  }
}
