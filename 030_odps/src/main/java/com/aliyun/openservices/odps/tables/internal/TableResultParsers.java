/*
 * Supplies ResultParser instances that turn HTTP responses into table objects. Three of the four
 * just wrap JAXBResultParser around a bound class. getTableParser also parses the XML body into
 * TableMeta and then fills creation time, last-modified time and owner from response headers.
 */
package com.aliyun.openservices.odps.tables.internal;

import com.aliyun.openservices.odps.common.comm.ResponseMessage;
import com.aliyun.openservices.odps.common.parser.JAXBResultParser;
import com.aliyun.openservices.odps.common.parser.ResultParseException;
import com.aliyun.openservices.odps.common.parser.ResultParser;
import com.aliyun.openservices.odps.internal.ParserUtils;

public class TableResultParsers {

  public static ResultParser getTableParser() {
    return new ResultParser() {
      @Override
      public Object getObject(ResponseMessage response) throws ResultParseException {
        // This check runs only when assertions are enabled with -ea.
        assert response != null && response.getContent() != null;

        TableMeta meta = (TableMeta) new JAXBResultParser(TableMeta.class).getObject(response);

        // The times and the owner come from the response headers. They are set after
        // unmarshalling, so they replace whatever the XML body put in those fields.
        String creationTimeHeader = ParserUtils.tryGetValue(response.getHeaders(), "x-odps-creation-time");
        String lastModifiedHeader = ParserUtils.tryGetValue(response.getHeaders(), "Last-Modified");
        meta.setCreationTime(ParserUtils.convertDate(creationTimeHeader));
        meta.setLastModified(ParserUtils.convertDate(lastModifiedHeader));
        meta.setOwner(ParserUtils.tryGetValue(response.getHeaders(), "x-odps-owner"));

        return meta;
      }
    };
  }

  public static ResultParser getPartitionsParser() {
    return new JAXBResultParser(Partitions.class);
  }

  public static ResultParser getTableMetaParser() {
    return new JAXBResultParser(TableMeta.class);
  }

  public static ResultParser getTableListResponseParser() {
    return new JAXBResultParser(TableListing.class);
  }
}
