/*
 * JAXB root element Roles, holding repeated Role elements.
 */
package com.aliyun.openservices.odps.authorization.internal;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Roles")
public class RoleList {
	/**
	 * Starts empty; User.loadRoles also replaces a null list after parsing.
	 */
	@XmlElement(name = "Role")
	public List<RoleModel> roles = new LinkedList<RoleModel>();
}
