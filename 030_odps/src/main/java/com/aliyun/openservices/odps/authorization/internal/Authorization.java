/*
 * JAXB-bound result of an authorization request, read from an Authorization root element.
 */
package com.aliyun.openservices.odps.authorization.internal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Authorization")
public class Authorization {
	private String command;
	private String result;
	private String responseInJsonFormat;

	public String getCommand() {
		return command;
	}

	/**
	 * The mapping annotations sit on the setters, so the Query element fills command, Result fills
	 * result, and ResponseInJsonFormat fills responseInJsonFormat.
	 */
	@XmlElement(name = "Query")
	public void setCommand(String command) {
		this.command = command;
	}

	@XmlElement(name = "ResponseInJsonFormat")
	public void setResponseInJsonFormat(String responseInJsonFormat) {
		this.responseInJsonFormat = responseInJsonFormat;
	}

	public String getResponseInJsonFormat() {
		return responseInJsonFormat;
	}

	public String getResult() {
		return result;
	}

	@XmlElement(name = "Result")
	public void setResult(String result) {
		this.result = result;
	}

}
