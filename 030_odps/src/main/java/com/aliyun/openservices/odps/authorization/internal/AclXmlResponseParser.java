/*
 * Turns an ACL response into an AccessControlList. JAXB unmarshals the XML body, then the creation
 * time, last-modified time and owner are filled in from the response headers.
 */
package com.aliyun.openservices.odps.authorization.internal;

import com.aliyun.openservices.odps.authorization.AccessControlList;
import com.aliyun.openservices.odps.authorization.RoleGrantee;
import com.aliyun.openservices.odps.authorization.UserGrantee;
import com.aliyun.openservices.odps.common.comm.ResponseMessage;
import com.aliyun.openservices.odps.common.parser.JAXBResultParser;
import com.aliyun.openservices.odps.common.parser.ResultParseException;
import com.aliyun.openservices.odps.common.parser.ResultParser;
import com.aliyun.openservices.odps.internal.ParserUtils;

public class AclXmlResponseParser implements ResultParser {

	/**
	 * All three classes are registered with JAXB so that grantee elements in the body can bind to
	 * UserGrantee or RoleGrantee.
	 */
	public static final Class<?>[] granteeClasses = new Class<?>[] {
			AccessControlList.class, UserGrantee.class, RoleGrantee.class };

	@Override
	public Object getObject(ResponseMessage response)
			throws ResultParseException {
		AccessControlList acl = (AccessControlList) new JAXBResultParser(
				granteeClasses).getObject(response);
		// Each header value goes straight to convertDate or setOwner, so what happens when a
		// header is absent is decided by ParserUtils.
		String creationTimeHeader = ParserUtils.tryGetValue(
				response.getHeaders(), "x-odps-creation-time");
		String lastModifiedHeader = ParserUtils.tryGetValue(
				response.getHeaders(), "Last-Modified");
		acl.setCreationTime(ParserUtils.convertDate(creationTimeHeader));
		acl.setLastModified(ParserUtils.convertDate(lastModifiedHeader));
		acl.setOwner(ParserUtils.tryGetValue(response.getHeaders(),
				"x-odps-owner"));
		return acl;
	}

}
