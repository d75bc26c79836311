package com.aliyun.openservices.odps.internal;

import com.aliyun.openservices.odps.common.comm.ResponseMessage;
import com.aliyun.openservices.odps.common.parser.JAXBResultParser;
import com.aliyun.openservices.odps.common.parser.ResultParseException;
import com.aliyun.openservices.odps.common.parser.ResultParser;
import com.aliyun.openservices.odps.internal.model.ProjectListing;
import com.aliyun.openservices.odps.internal.model.ProjectModel;

/**
 * Factories for response parsers of project calls. The single-project parser reads the XML body
 * into a ProjectModel and then fills in creation time, last-modified time and owner from the
 * response headers. The list parser only reads the body.
 */
public class ResponseParsers {

  public static ResultParser getProjectResponseParser() {
    return new ResultParser() {
      @Override
      public Object getObject(ResponseMessage response)
        throws ResultParseException {
        // Checked only with assertions enabled. The JAXB parse below then faces a null body
        // unguarded.
        assert (response != null && response.getContent() != null);

        ProjectModel model =
          (ProjectModel) new JAXBResultParser(ProjectModel.class).getObject(response);

        String creationTimeHeader =
          ParserUtils.tryGetValue(response.getHeaders(),
                                  ODPSConstants.HEADER_ODPS_CREATION_TIME);
        String lastModifiedHeader =
          ParserUtils.tryGetValue(response.getHeaders(), "Last-Modified");
        // A missing or blank header leaves the field null. A malformed one throws
        // ResultParseException.
        model.creationTime = ParserUtils.convertDate(creationTimeHeader);
        model.lastModified = ParserUtils.convertDate(lastModifiedHeader);
        model.owner = ParserUtils.tryGetValue(response.getHeaders(),
                                              ODPSConstants.HEADER_ODPS_OWNER);

        return model;
      }
    };
  }

  public static ResultParser getProjectListResponseParser() {
    return new JAXBResultParser(ProjectListing.class);
  }

}
