/*
 * Builds a logview link for an ODPS instance. The link combines a console host chosen from the
 * session endpoint, the endpoint, the project, the instance id and a bearer token. The token comes
 * from the project's SecurityManager and grants only read access to that instance.
 */
package com.aliyun.odps.xlib.util;

import com.aliyun.odps.xlib.session.OdpsSession;

public class LogViewUtil {

	/**
	 * 获得logview的url地址
	 */
	public static String getLogView(String instanceId) throws Exception {

		// Stays empty if getting the token or the session details throws, since the exception is
		// caught and dropped.
		String logviewUrl = "";
		try {
			// 24 * 7 gives a token lifetime of 168 hours.
			String token = getToken4Logview(OdpsSession.getProject().getName(), instanceId, 24 * 7);
			logviewUrl = getOdpsLogViewUrl() + "/logview/?h=" + OdpsSession.getOdps().getEndpoint() + "&p=" + OdpsSession
					.getProject().getName() + "&i=" + instanceId + "&token=" + token;
		} catch (Exception e) {
		}

		return logviewUrl;

	}
	
	
	/**
	 * Uses the default console host unless the trimmed session endpoint equals the public cloud
	 * API endpoint.
	 */
	private static String getOdpsLogViewUrl() {
		String url = "";
		// 设置 HOST
		url = "http://webconsole.odps.corp.example:8080";
		// 公共云
		if (OdpsSession.getOdps().getEndpoint().trim().equals("http://service.odps.aliyun.com/api")) {
			url = "http://webconsole.odps.aliyun.com:8080";
		}
		return url;
	}

	/**
	 * 账户 Token
	 * 
	 * @throws Exception
	 * 
	 */
	private static String getToken4Logview(String projectName, String instanceID, int hours) throws Exception {
		String tooken = "";
		// Grants odps:Read only on this project's single instance resource, expiring after the
		// given number of hours.
		String policy = "{\n" + "    \"expires_in_hours\": " + String.valueOf(hours) + ",\n" + "    \"policy\": "
				+ "{\n" + "        \"Statement\": [{\n" + "            \"Action\": [\"odps:Read\"],\n"
				+ "            \"Effect\": \"Allow\",\n" + "            \"Resource\": \"acs:odps:*:projects/"
				+ projectName + "/instances/" + instanceID + "\"\n" + "        }],\n" + "        \"Version\": \"1\"\n"
				+ "    }\n" + "}";

		com.aliyun.odps.security.SecurityManager sm = OdpsSession.getOdps().projects().get().getSecurityManager();
		tooken = sm.generateAuthorizationToken(policy, "bearer");
		return tooken;
	}
}
