package com.alibaba.ververica.connectors.odps;

import java.io.Serializable;

/** Connection settings of an ODPS project: account, service endpoint and tunnel endpoint. */
public class OdpsConf implements Serializable {

	/**
	 * This travels inside source and lookup functions, which are serialized. Keep the fields
	 * serializable.
	 */
	private static final long serialVersionUID = 1L;

	private final String accessId;
	private final String accessKey;
	private final String endpoint;
	private final String project;
	private final String tunnelEndpoint;

	/**
	 * No argument is checked. The tunnel endpoint may be null.
	 */
	public OdpsConf(String accessId, String accessKey, String endpoint, String project, String tunnelEndpoint) {
		this.accessId = accessId;
		this.accessKey = accessKey;
		this.endpoint = endpoint;
		this.project = project;
		this.tunnelEndpoint = tunnelEndpoint;
	}

	public String getAccessId() {
		return accessId;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public String getProject() {
		return project;
	}

	/** May be null: the tunnel endpoint is then found from the service endpoint. */
	public String getTunnelEndpoint() {
		return tunnelEndpoint;
	}
}
