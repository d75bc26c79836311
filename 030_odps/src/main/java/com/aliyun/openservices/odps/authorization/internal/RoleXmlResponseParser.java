/*
 * Parses a single role response. JAXB turns the body into a RoleModel, then the
 * x-odps-creation-time and Last-Modified headers are converted to dates and stored on that model.
 */
package com.aliyun.openservices.odps.authorization.internal;

import com.aliyun.openservices.odps.common.comm.ResponseMessage;
import com.aliyun.openservices.odps.common.parser.JAXBResultParser;
import com.aliyun.openservices.odps.common.parser.ResultParseException;
import com.aliyun.openservices.odps.common.parser.ResultParser;
import com.aliyun.openservices.odps.internal.ParserUtils;

public class RoleXmlResponseParser implements ResultParser {

	@Override
	public Object getObject(ResponseMessage response)
			throws ResultParseException {

		RoleModel role = (RoleModel) new JAXBResultParser(RoleModel.class)
				.getObject(response);

		String creationTimeHeader = ParserUtils.tryGetValue(
				response.getHeaders(), "x-odps-creation-time");
		String lastModifiedHeader = ParserUtils.tryGetValue(
				response.getHeaders(), "Last-Modified");

		role.creationTime = ParserUtils.convertDate(creationTimeHeader);
		role.lastModified = ParserUtils.convertDate(lastModifiedHeader);
		return role;
	}
}
