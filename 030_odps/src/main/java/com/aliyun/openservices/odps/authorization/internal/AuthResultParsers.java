/*
 * Factory for the result parsers used by authorization requests. The authorization, role list and
 * user list parsers are plain JAXB parsers. The ACL and role parsers also read response headers.
 * Each call returns a new parser instance.
 */
package com.aliyun.openservices.odps.authorization.internal;

import com.aliyun.openservices.odps.common.comm.ResponseMessage;
import com.aliyun.openservices.odps.common.parser.JAXBResultParser;
import com.aliyun.openservices.odps.common.parser.ResultParseException;
import com.aliyun.openservices.odps.common.parser.ResultParser;

public class AuthResultParsers {

	public static ResultParser getAuthorizationParser() {
		return new JAXBResultParser(Authorization.class);
	}

	public static ResultParser getAclParser() {
		return new AclXmlResponseParser();
	}

	public static ResultParser getRoleListParser() {
		return new JAXBResultParser(RoleList.class);
	}

	public static ResultParser getRoleParser() {
		return new RoleXmlResponseParser();
	}

	public static ResultParser getUserListParser() {
		return new JAXBResultParser(UserList.class);
	}

	/**
	 * Wraps a JAXB parser for UserModel; it adds only the cast and reads no headers.
	 */
	public static ResultParser getUserParser() {
		return new ResultParser() {

			@Override
			public Object getObject(ResponseMessage response)
					throws ResultParseException {
				UserModel user = (UserModel) new JAXBResultParser(
						UserModel.class).getObject(response);
				return user;
			}
		};
	}
}
