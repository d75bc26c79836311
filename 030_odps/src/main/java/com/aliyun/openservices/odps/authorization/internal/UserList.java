/*
 * JAXB root element Users; each repeated User element becomes one UserModel entry.
 */
package com.aliyun.openservices.odps.authorization.internal;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Users")
public class UserList {
	/**
	 * Has no initializer, so nothing here sets it to an empty list.
	 */
	@XmlElement(name = "User")
	public List<UserModel> users;
}
