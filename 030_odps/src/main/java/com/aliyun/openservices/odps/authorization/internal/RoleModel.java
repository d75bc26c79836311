/*
 * One role as exchanged in XML, with Name written before Comment as propOrder sets.
 */
package com.aliyun.openservices.odps.authorization.internal;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "Role")
@XmlType(propOrder = { "name", "comment" })
public class RoleModel {
	@XmlElement(name = "Name")
	public String name;
	@XmlElement(name = "Comment")
	public String comment;
	// Both times are left out of the XML and filled from response headers by
	// RoleXmlResponseParser.
	@XmlTransient
	public Date creationTime;
	@XmlTransient
	public Date lastModified;
}
