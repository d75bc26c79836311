/*
 * JAXB binding for a User element with ID, DisplayName and Comment, used for single-user reads and
 * for the entries of UserList.
 */
package com.aliyun.openservices.odps.authorization.internal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "User")
public class UserModel {
	@XmlElement(name = "ID")
	public String id;

	@XmlElement(name = "DisplayName")
	public String displayName;

	@XmlElement(name = "Comment")
	public String comment;
}
