/*
 * Reads a JSON document from a stream as UTF-8 and takes a machine-readable summary and a
 * human-readable summary from its mapReduce object. When that object is absent, the result keeps
 * its defaults, "{}" and an empty string. toString returns the readable summary.
 */
package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.odps.common.parser.ResultParseException;
import com.aliyun.openservices.odps.common.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskSummary {

	private String jsonSummary = "{}";

	private String friendlySummary = "";

	public String getJsonSummary() {
		return jsonSummary;
	}

	public static TaskSummary parseJson(InputStream json) throws ResultParseException {
		TaskSummary taskSummary = new TaskSummary();
		String jsonString;
		try {
			jsonString = IOUtils.readStreamAsString(json, "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
			throw new ResultParseException(e);
		}

		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// Both keys must exist inside mapReduce. If either is missing, getString throws
			// JSONException, which is rethrown as ResultParseException.
			if (jsonObject.has("mapReduce")) {
				JSONObject mapReduce = jsonObject.getJSONObject("mapReduce");
				taskSummary.jsonSummary = mapReduce.getString("jsonSummary");
				taskSummary.friendlySummary = mapReduce.getString("summary");
			}

		} catch (JSONException e) {
			throw new ResultParseException(e);
		}
		return taskSummary;
	}

	@Override
	public String toString() {
		return friendlySummary;
	}
}
