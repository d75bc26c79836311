/*
 * Grantee for a single user, bound by JAXB field access to an XML type named User with ID and
 * DisplayName elements.
 */
package com.aliyun.openservices.odps.authorization;

import com.aliyun.openservices.odps.common.utils.CodingUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "User")
public class UserGrantee extends Grantee {
	@XmlElement(name = "ID")
	private String id;
	@XmlElement(name = "DisplayName")
	private String displayName;

	/**
	 * No-argument constructor for JAXB; id stays null until it is unmarshalled or set.
	 */
	public UserGrantee() {

	}

	public UserGrantee(String id) {
		setIdentifier(id);
	}

	@Override
	public String getIdentifier() {
		return id;
	}

	/**
	 * Rejects null, so a grantee given its ID through this setter or the one-argument constructor
	 * always has one.
	 */
	@Override
	public void setIdentifier(String id) {
		CodingUtils.assertParameterNotNull(id, "id");
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
