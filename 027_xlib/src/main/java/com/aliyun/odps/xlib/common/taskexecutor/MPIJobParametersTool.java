package com.aliyun.odps.xlib.common.taskexecutor;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class MPIJobParametersTool {
	//specifically for base64 encoding of the plain text
	private Map parameterKeyValuePairs = new HashMap();
	private static Gson gson = new Gson();
	public void put(String key, String value)
	{
		parameterKeyValuePairs.put(key, value);
	}
	public String toJson()
	{
		return gson.toJson(parameterKeyValuePairs);
	}

	/**
	 * compute the current input xlib style sentence
	 * @return string of the current input xlib style sentence
	 */
	public String toKVPairString()
	{
		// With no pairs the result is an empty string, which then encodes to an empty Base64
		// string.
		if (parameterKeyValuePairs.isEmpty()) //if no input
			return "";

		StringBuilder sbd = new StringBuilder();
		//get each of the K/V pair and append them together
		Iterator iterator = parameterKeyValuePairs.entrySet().iterator();
		if(iterator.hasNext()) //first of all, no space
		{
			Map.Entry entry = (Map.Entry)iterator.next();
			String key = (String)entry.getKey();
			String value = (String)entry.getValue();
			// Pairs are written as key|value separated by single spaces, in HashMap order, so the
			// order is not fixed.
			sbd.append(key + "|" + value);
		}
		while (iterator.hasNext())
		{
			Map.Entry entry = (Map.Entry)iterator.next();
			String key = (String)entry.getKey();
			String value = (String)entry.getValue();
			sbd.append(" ");
			sbd.append(key + "|" + value);
		}
		return sbd.toString();
	}

	/**
	 * Encode the xlib style input with BASE64
	 * @return the encoded K/V pair string
	 */
	public String toBase64KVPairString()
	{

		//encoding with Base64:
		return myBase64Encoding(toKVPairString());
	}
	public static String myBase64Encoding(String str)
	{
		// Uses the platform default charset; line breaks are removed so the result stays on one
		// line.
		return Base64.encodeBase64String(str.getBytes()).trim().replaceAll("\r\n", "");
	}
}
